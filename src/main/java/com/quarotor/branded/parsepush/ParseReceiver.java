/*
 * Turns Parse push payloads into grouped Android notifications and handles taps on them.
 * onPushReceive parses the JSON held under KEY_PUSH_DATA. A chat deep link that arrives while the
 * chat screen is showing is rebroadcast as ACTION_RESP_MESSAGE instead of being shown. Any other
 * push has its title, alert and sound flags read, optionally waits for a media image, and is then
 * posted by generateNotification as a group summary plus a child notification. Tapping a
 * notification sends the "com.parse.push.intent.OPEN" broadcast with the original extras, which
 * the Parse base receiver passes to onPushOpen; that method logs the tap to Firebase Analytics and
 * launches MainActivity.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id for the group summary, so each new summary replaces the previous one while the
     * child notifications keep their own random ids.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Shared by the summary and every child so the system bundles them together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.kowb.NOTIFICATION_GROUP";
    /**
     * Action of the broadcast sent in place of a notification when a chat push arrives during
     * chat; it may carry the extra deepLinkShowName.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * Runs when a notification built by generateNotification is tapped, because its PendingIntent
     * carries the original push extras, including KEY_PUSH_DATA. Without push data nothing is
     * launched. A payload that fails to parse only prints a stack trace and also launches nothing.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent){

        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {

            try {
                JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                String url = json.optString("url");
                String message = json.optString("alert");
                String alertId = json.optString("pushStatusId");

                if (url != null && message != null) {
                    // Builds the push_notification_tap analytics event, with message and url
                    // passed through Utility.truncate with a limit of 97 before they are logged.
                    Bundle bundle = new Bundle();
                    bundle.putString("message", Utility.truncate(message, 97));
                    bundle.putString("url", Utility.truncate(url, 97));
                    bundle.putString("source", "push_notification");
                    // optString gives an empty string for a missing key, so alert_id is attached
                    // only when the payload really has a pushStatusId.
                    if (alertId != null && !alertId.isEmpty()){
                        bundle.putString("alert_id", alertId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

                    // A tap on a chat deep link also counts as a live-chat entry and is logged as
                    // a second event.
                    if (url.startsWith("app://chat")) {
                        Bundle chatBundle = new Bundle();
                        chatBundle.putString("action", "entry");
                        chatBundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatBundle);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // MainActivity receives every original extra, so the push JSON and its url reach
                // it unchanged.
                Intent i = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null) {
                    i.putExtras(intent.getExtras());
                }
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
                // reuses an existing MainActivity and removes the activities above it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the Parse default display and decides between a chat rebroadcast and a posted
     * notification. Payloads without KEY_PUSH_DATA are ignored.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {

            try {
                JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

                System.out.println("PUSH RECEIVED");

                // Application-level flag telling whether the chat screen is currently visible.
                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
                String title;
                String alert;
                boolean hasSound, defaultSound;

                String url = json.optString("url");

                // Do not show message notification if on chat screen and received a chat message
                if (url != null && url.startsWith("app://chat") && isOnChatScreen) {

                    Intent chatIntent = new Intent();
                    chatIntent.setAction(ACTION_RESP_MESSAGE);
                    chatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String parsedString = url.split("app://")[1];
                    String[] urlArray = parsedString.split("/");
                    if (urlArray.length > 1 && !urlArray[1].isEmpty()) {
                        try {
                            String value = URLDecoder.decode(urlArray[1], "UTF-8");
                            chatIntent.putExtra("deepLinkShowName", value);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Implicit broadcast picked up by any receiver registered for
                    // ACTION_RESP_MESSAGE; no notification is posted in this branch.
                    context.sendBroadcast(chatIntent);

                } else {
                    // A missing title is passed on as null, and generateNotification then uses the
                    // app name.
                    title = json.has("title") ? json.getString("title") : null;

                    alert = json.has("alert") ? json.getString("alert") : null;

                    // No "sound" key means vibration only. The value "push-sound.wav" selects the
                    // bundled raw sound. Any other value selects the system default sound, lights
                    // and vibration.
                    hasSound = false;
                    defaultSound = true;
                    if (json.has("sound")) {
                        hasSound = true;
                        String sound = json.getString("sound");
                        if (sound != null && sound.equals("push-sound.wav")) {
                            defaultSound = false;
                        }
                    }


                    // With a media URL, posting waits for the image loader callback and so happens
                    // after onPushReceive has returned.
                    if (json.has("media-url")) {
                        // Full ARGB_8888 bitmaps, cached on disk, so the same image URL is not
                        // downloaded again.
                        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();
                        String mediaUrl = json.getString("media-url");
                        final boolean finalHasSound = hasSound;
                        final boolean finalDefaultSound = defaultSound;

                        // A failed or cancelled image load posts the alert without an image.
                        // title and alert are assigned once, so the
                        // listener can capture them; the sound flags are copied into finals
                        // because they are reassigned.
                        ImageLoader.getInstance().loadImage(mediaUrl, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Without an alert nothing is posted, even when the image has
                                // loaded.
                                if (loadedImage != null && alert != null) {

                                    generateNotification(context, intent, title, alert, loadedImage, finalHasSound, finalDefaultSound);

                                }else if (alert != null) {
                                    generateNotification(context, intent, title, alert, null, finalHasSound, finalDefaultSound);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed load falls through to onLoadingComplete with a null
                                // bitmap, which produces a text-only notification.
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });

                    } else if (alert != null) {

                        // No media and an alert present: the notification is posted right away; a
                        // push with no alert posts nothing.
                        generateNotification(context, intent, title, alert, null, hasSound, defaultSound);

                    }
                }
            } catch (JSONException e){
                // A payload that fails to parse ends handling with neither a notification nor a
                // broadcast.
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds and posts a summary and a child notification that share the same title, text, tap
     * intent, style and sound settings. The caller has already checked that intent has extras.
     */
    private void generateNotification(Context context, Intent intent, String title, String alert, Bitmap loadedImage, boolean hasSound, boolean defaultSound){

        Random random = new Random();

        // Restricted to this package and reusing the original extras, so onPushOpen sees the same
        // KEY_PUSH_DATA.
        Intent launchIntent = new Intent("com.parse.push.intent.OPEN");
        launchIntent.putExtras(intent.getExtras());
        launchIntent.setPackage(context.getPackageName());
        // nextInt(8999) gives 0..8998, so request codes fall in 999..9997. Distinct codes keep
        // each notification's PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite
        // another notification's extras unless the codes happen to match.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, random.nextInt(8999) + 999, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String titleText = title;
        if (title == null){
            titleText = context.getResources().getString(R.string.app_name);
        }

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification).setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleText).setContentText(alert);

        // The summary carries the same content and tap intent as the child and is dismissed when
        // tapped.
        summaryBuilder.setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder subBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification).setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleText).setContentText(alert).
                setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // With an image, both notifications expand to a big picture, and bigLargeIcon(null) hides
        // the large icon in the expanded view so the image is not shown twice. Without one,
        // BigTextStyle lets long alerts expand fully.
        if (loadedImage != null) {
            summaryBuilder.setLargeIcon(loadedImage);
            summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedImage).bigLargeIcon(null));
            subBuilder.setLargeIcon(loadedImage);
            subBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedImage).bigLargeIcon(null));

        } else {
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
            subBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));

        }

        // Sounds stay enabled when the PushSounds key has never been stored; once it is stored,
        // its value decides.
        boolean pushRingAndSoundsEnabled = true;
        SharedPreferences pref = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("PushSounds")) {
            pushRingAndSoundsEnabled = pref.getBoolean("PushSounds", false);
        }

        // With sounds enabled, the custom sound is used when hasSound is true and defaultSound is
        // false, the full defaults when both are true, and vibration when there is no sound. With
        // sounds disabled it is always vibration.
        if (pushRingAndSoundsEnabled) {
            if (hasSound && !defaultSound) {
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                subBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (hasSound && defaultSound) {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                subBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                //Vibrate
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                subBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        }
        else {
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            subBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Child ids fall in 1000..9998, so each push normally adds its own child, and an id
        // collision replaces an earlier child.
        int randInt = random.nextInt(8999) + 1000;

        // The summary is posted only on Android N and later, before its child; older versions get
        // just the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_ID, summaryBuilder.build());
        }
        notificationManager.notify(randInt, subBuilder.build());
    }

}
