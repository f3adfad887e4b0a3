/*
 * Handles the stop and play buttons on the lock-screen podcast player notification. Both buttons
 * act only while the application has a selected podcast; without one they are ignored. Each
 * accepted button sends the matching action to PodcastService as a foreground start, then logs two
 * analytics events for the selected podcast: a generic podcast event and a player event with the
 * source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kowb.BROADCAST_PLAYER_STOP")) {

                // Without a selected podcast neither the service is started nor anything logged,
                // since both events need that podcast.
                if (BrandedApplication.getContext().getSelectedPodcast() != null){
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.kowb.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, serviceIntent);

                    // The pause is recorded twice: once as a plain "pause" podcast event with a
                    // null third argument, and once as an AUDIO_PAUSE player event.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);

                }


            } else if (intent.getAction().equals("com.quarotor.kowb.BROADCAST_PLAYER_PLAY")) {
                // Same guard as for stop: play is ignored while no podcast is selected.
                if (BrandedApplication.getContext().getSelectedPodcast() != null){
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.kowb.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, serviceIntent);

                    // The play is recorded as a "play" podcast event and as an AUDIO_PLAYBACK
                    // player event.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);

                }
            }
        }
    }

}
