/*
 * Process-wide application object that stores itself in a static field during onCreate, so code
 * without a Context can reach it through getContext. It also sets up the image loader and the
 * notification channel. It holds two pieces of shared state: whether the chat screen is showing,
 * and the podcast that PodcastService and the podcast receiver read.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {

    /**
     * Null until onCreate runs; getContext returns whatever is stored here.
     */
    private static BrandedApplication context;

    private boolean onChatScreen;
    /**
     * Null until a caller selects a podcast; PodcastService reads it on every play command.
     */
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // StreamService builds its notifications on this same channel id.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
