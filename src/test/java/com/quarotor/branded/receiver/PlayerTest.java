/*
 * Robolectric tests for the stream and podcast player paths. The first two tests send the
 * lock-screen PLAY and STOP broadcasts to each receiver. They check which service intent the
 * receiver starts and which analytics lines the Firebase stub logs. The last two tests drive each
 * service directly through play and then stop, checking the foreground notification's action, the
 * target of its PendingIntent, and the shadow MediaPlayer's state. The podcast variants depend on
 * the selected podcast held in BrandedApplication.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The notification action broadcasts; receivers turn them into the service's
     * ACTION_PLAYER_PLAY and ACTION_PLAYER_STOP intents.
     */
    private static final String PLAY = "com.quarotor.kowb.BROADCAST_PLAYER_PLAY";
    private static final String STOP = "com.quarotor.kowb.BROADCAST_PLAYER_STOP";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setClass makes the broadcast explicit to a single receiver. getNextStartedService takes the
     * next recorded service start from the queue, or returns null when the receiver started
     * nothing.
     */
    private Intent broadcast(Class<?> receiver, String action) {
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The stub logs each event as its name, a space and the Bundle's text, so the checks below
     * search for those joined lines.
     */
    private static String logs() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void streamBroadcastsDriveStreamService() {
        Intent play = broadcast(NotificationPlayerBroadcastReceiver.class, PLAY);
        // PLAY must start StreamService itself, not PodcastService.
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.kowb.ACTION_PLAYER_PLAY", play.getAction());
        // This second broadcast takes the next queued start, so it sees the STOP mapping rather
        // than the earlier PLAY.
        assertEquals("com.quarotor.kowb.ACTION_PLAYER_STOP", broadcast(NotificationPlayerBroadcastReceiver.class, STOP).getAction());
        String logs = logs();
        assertTrue(logs.contains("streaming_player Bundle[{action=play, source=lock screen}]"));
        // A lock-screen STOP is recorded with the action pause, not stop.
        assertTrue(logs.contains("streaming_player Bundle[{action=pause, source=lock screen}]"));
    }

    @Test
    public void podcastBroadcastsDrivePodcastServiceOnlyWithSelectedPodcast() {
        // With no podcast selected, PLAY starts no service and logs no event.
        assertNull(broadcast(NotificationPodcastPlayerBroadcastReceiver.class, PLAY));
        assertEquals("", logs());
        // Setting the application's shared selection is what enables the podcast receiver and
        // gives PodcastService its URL.
        BrandedApplication.getContext().setSelectedPodcast(new Podcast("Morning Show", "http://localhost:8000/episode.mp3"));
        Intent play = broadcast(NotificationPodcastPlayerBroadcastReceiver.class, PLAY);
        assertEquals(PodcastService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.kowb.ACTION_PLAYER_PLAY", play.getAction());
        assertEquals("com.quarotor.kowb.ACTION_PLAYER_STOP", broadcast(NotificationPodcastPlayerBroadcastReceiver.class, STOP).getAction());
        String logs = logs();
        // Each podcast broadcast logs two events: a podcast event with no origin key, and a
        // podcast_player event whose action is the lowercased enum name.
        assertTrue(logs, logs.contains("podcast Bundle[{action=play, podcast=Morning Show}]"));
        assertTrue(logs, logs.contains("podcast_player Bundle[{action=audio_playback, source=lock screen, podcast=Morning Show}]"));
        assertTrue(logs, logs.contains("podcast Bundle[{action=pause, podcast=Morning Show}]"));
        assertTrue(logs, logs.contains("podcast_player Bundle[{action=audio_pause, source=lock screen, podcast=Morning Show}]"));
    }

    /**
     * Shared play-then-stop check for either service. url must equal what that service's
     * getAudioUrl returns.
     */
    private void playThenStop(ServiceController<? extends StreamService> controller, Class<?> receiver, String url) {
        // Registers a 1000 ms clip with a 0 ms preparation delay for this URL; without it the
        // shadow player cannot accept the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
        // startCommand delivers the play intent passed to buildService, with flags 0 and start id
        // 1.
        StreamService service = controller.create().startCommand(0, 1).get();
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", playing.actions[0].title);
        // The saved intent shows where a tap on Stop would go: the given receiver, carrying the
        // STOP action.
        Intent stop = shadowOf(playing.actions[0].actionIntent).getSavedIntent();
        assertEquals(receiver.getName(), stop.getComponent().getClassName());
        assertEquals(STOP, stop.getAction());
        // Idling runs the zero-delay asynchronous prepare, whose listener then starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        // The service exposes no accessor for the player, so the private field is read by
        // reflection.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // withIntent swaps in the stop action for the second command. That command releases the
        // player and calls stopForeground(false), so the stopped notification stays posted.
        controller.withIntent(new Intent("com.quarotor.kowb.ACTION_PLAYER_STOP")).startCommand(0, 2);
        // END is the state a released MediaPlayer reaches, showing the stop path released the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        Notification stopped = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(StreamService.NOTIFICATION_ID);
        // The stopped notification has replaced the playing one under the same id and now offers
        // Play.
        assertEquals("Play", stopped.actions[0].title);
    }

    @Test
    public void streamServicePlaysStreamAndStops() {
        // The stream_url resource must equal this URL, or the data source check inside
        // playThenStop fails.
        playThenStop(Robolectric.buildService(StreamService.class, new Intent("com.quarotor.kowb.ACTION_PLAYER_PLAY")),
                NotificationPlayerBroadcastReceiver.class, "http://localhost:8000/stream");
    }

    @Test
    public void podcastServicePlaysSelectedPodcast() {
        // The selected podcast's URL has to match the URL passed below, because PodcastService
        // reads it from here.
        BrandedApplication.getContext().setSelectedPodcast(new Podcast("Morning Show", "http://localhost:8000/episode.mp3"));
        playThenStop(Robolectric.buildService(PodcastService.class, new Intent("com.quarotor.kowb.ACTION_PLAYER_PLAY")),
                NotificationPodcastPlayerBroadcastReceiver.class, "http://localhost:8000/episode.mp3");
    }
}
