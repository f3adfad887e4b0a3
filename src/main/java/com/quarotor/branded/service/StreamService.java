/*
 * Foreground service that plays one audio URL through a MediaPlayer. Each start command first
 * drops any previous player and then posts a notification that matches the new state. On a play
 * command it builds a new player that starts itself once it is prepared. Any other command leaves
 * the foreground but keeps the notification showing. Subclasses change only the audio URL and the
 * receiver that the notification action targets.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream while in the foreground, with a player notification whose one action
 * sends the lock-screen broadcast back to the receiver: Stop while playing, Play when stopped.
 */
public class StreamService extends Service {

    /**
     * Shared by the playing and stopped notifications, so each one replaces the other in place;
     * tests look up the stopped one by this id.
     */
    public static final int NOTIFICATION_ID = 777777;

    /**
     * Non-null only between a play command and the next command or onDestroy.
     */
    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // equals is called on the constant, so a null action, a stop action or any other action
        // all count as stop.
        boolean play = "com.quarotor.kowb.ACTION_PLAYER_PLAY".equals(intent.getAction());
        // Releasing first means a repeated play never leaves an older player still sounding next
        // to the new one.
        releasePlayer();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(play));
        if (play) {
            player = new MediaPlayer();
            try {
                player.setDataSource(getAudioUrl());
                // Playback begins only after asynchronous preparation; the prepared player is
                // passed in and started.
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // false keeps the Play notification posted after the service leaves the foreground;
            // the service itself keeps running.
            stopForeground(false);
        }
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Overridden by PodcastService; the default is the stream_url resource.
     */
    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    /**
     * playing is true gives a Stop action carrying the STOP broadcast, and false gives a Play
     * action carrying PLAY. Because the two actions differ, they are distinct PendingIntents even
     * though both use request code 0.
     */
    private Notification buildNotification(boolean playing) {
        Intent action = new Intent(this, getReceiverClass());
        action.setAction(playing ? "com.quarotor.kowb.BROADCAST_PLAYER_STOP" : "com.quarotor.kowb.BROADCAST_PLAYER_PLAY");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, action, PendingIntent.FLAG_UPDATE_CURRENT);
        // This must match the channel id created in BrandedApplication.onCreate.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .addAction(0, playing ? "Stop" : "Play", pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        // Frees the native player if the service is destroyed while it is playing.
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; there is no binding interface.
        return null;
    }
}
