/*
 * Robolectric tests for ParseReceiver. Each test sends the Parse push broadcast with a JSON
 * payload in com.parse.Data, runs the main looper, and inspects what was posted: notifications,
 * follow-up broadcasts, started activities, and FirebaseAnalytics log lines written by the
 * analytics stub. Together they fix the receiver's visible contract. One alert posts a summary and
 * a child notification, a missing alert or bad JSON posts nothing, and chat pushes are rerouted
 * while the chat screen is open.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * setPackage keeps the broadcast inside this app. Idling the main looper runs the receiver's
     * queued work before the notifications are read. The returned list holds every notification
     * currently posted, not only those from this call.
     */
    private List<Notification> push(String data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of null, so a failed
     * assertion shows that word.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void pushPostsSummaryAndChild() {
        List<Notification> posted = push("{\"alert\":\"Hello\",\"title\":\"News\"}");
        // A single alert is expected to yield exactly two notifications, a group summary and one
        // child.
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            assertEquals("News", text(notification, Notification.EXTRA_TITLE));
            assertEquals("Hello", text(notification, Notification.EXTRA_TEXT));
            // Each posted notification must name a channel that actually exists in the manager.
            assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        }
        // The summary is found by the receiver's own id and must be flagged as group summary under
        // its group key.
        Notification summary = shadowOf(manager).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, summary.getGroup());
    }

    @Test
    public void pushWithoutTitleShowsAppName() {
        for (Notification notification : push("{\"alert\":\"Hello\"}")) {
            // With no title in the payload, both notifications fall back to the fixed app-name
            // string.
            assertEquals("Branded Radio", text(notification, Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void pushWithMediaUrlCarriesPicture() throws Exception {
        File image = new File(app.getCacheDir(), "image.png");
        Files.copy(Paths.get("src/main/res/drawable/ic_notification.png"), image.toPath());
        for (Notification notification : pushWithMedia("file://" + image)) {
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        }
    }

    @Test
    public void pushWithFailedImageStillPosts() throws Exception {
        // This file is never created, so loading the image fails; the notifications must still
        // post, with text but no picture.
        File missing = new File(app.getCacheDir(), "missing.png");
        for (Notification notification : pushWithMedia("file://" + missing)) {
            assertEquals("Hello", text(notification, Notification.EXTRA_TEXT));
            assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        }
    }

    /**
     * Image loading finishes off the main looper, so this polls up to 100 times at 50 ms each,
     * about 5 seconds. It idles the looper on each pass until something is posted, then expects
     * exactly two notifications.
     */
    private List<Notification> pushWithMedia(String mediaUrl) throws InterruptedException {
        List<Notification> posted = push("{\"alert\":\"Hello\",\"media-url\":\"" + mediaUrl + "\"}");
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(manager).getAllNotifications();
        }
        assertEquals(2, posted.size());
        return posted;
    }

    @Test
    public void pushWithoutAlertOrJsonPostsNothing() {
        push("{\"title\":\"News\"}");
        // The list is cumulative, so an empty result after the second push shows that neither push
        // posted anything.
        assertEquals(0, push("not json").size());
    }

    @Test
    public void chatPushOnChatScreenBroadcastsMessage() {
        // The receiver reads this shared application flag to decide whether a chat push becomes a
        // broadcast instead of a notification.
        BrandedApplication.getContext().setOnChatScreen(true);
        // The show name is taken from the URL path and percent-decoded, so Morning%20Show arrives
        // as Morning Show.
        assertEquals(0, push("{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}").size());
        // Index 0 is the test's own push broadcast; the receiver's response broadcast comes
        // second.
        Intent message = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, message.getAction());
        assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tapLogsAndOpensMainActivity() throws Exception {
        String data = "{\"alert\":\"Hi\",\"url\":\"app://chat/x\",\"pushStatusId\":\"42\"}";
        // Firing the first notification's content intent stands in for the user tapping it.
        push(data).get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The activity receives the raw payload unchanged in the same extra the push used.
        assertEquals(data, opened.getStringExtra("com.parse.Data"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(logs.get(0).msg.startsWith("push_notification_tap "));
        // The tap event carries pushStatusId as alert_id, so 42 in the payload must appear as
        // alert_id=42.
        assertTrue(logs.get(0).msg.contains("alert_id=42"));
        // A chat URL adds a second live_chat event, logged after the tap event.
        assertTrue(logs.get(1).msg.startsWith("live_chat "));
    }
}
