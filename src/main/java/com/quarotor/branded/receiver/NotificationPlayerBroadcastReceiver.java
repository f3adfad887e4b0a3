/*
 * Handles the stop and play buttons on the lock-screen stream player notification. Each button's
 * broadcast action is mapped to the matching StreamService action, the service is started in the
 * foreground, and a "pause" or "play" streaming player event is logged with the source "lock
 * screen". Intents with any other action are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kowb.BROADCAST_PLAYER_STOP")) {

                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.kowb.ACTION_PLAYER_STOP");
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService on older versions.
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);


            } else if (intent.getAction().equals("com.quarotor.kowb.BROADCAST_PLAYER_PLAY")) {
                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.kowb.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }

}
