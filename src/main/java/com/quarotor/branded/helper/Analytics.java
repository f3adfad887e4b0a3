/*
 * Turns player and podcast actions into named Firebase Analytics events, each with a Bundle of
 * string parameters. There is one instance per process, created on first request. Podcast titles
 * and origins are shortened to at most 100 characters before they are logged.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Lazy, synchronized singleton; the first call creates the instance and later calls return
     * that same one.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        // Event name streaming_player; the lock-screen receiver sends the action as play or pause
        // and the source as lock screen.
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // Truncate to 97 plus "..." caps the value at 100: a 120-character title becomes 97
        // characters followed by three dots.
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        // With a null origin the key is left out completely, so no empty origin parameter is sent.
        if (origin != null) {
            bundle.putString("origin", Utility.truncate(origin, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // Locale.ROOT keeps AUDIO_PLAYBACK as audio_playback on every device locale, including
        // those with special casing rules for I.
        bundle.putString("action", event.name().toLowerCase(Locale.ROOT));
        bundle.putString("source", source);
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
