/*
 * Reuses StreamService's start, notification and release logic. It changes only the audio source
 * and the receiver that notification taps reach.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * StreamService for the selected podcast: plays its audio URL and aims the notification's action
 * at NotificationPodcastPlayerBroadcastReceiver.
 */
public class PodcastService extends StreamService {

    @Override
    protected String getAudioUrl() {
        // Read on each play command, so a podcast must already be selected in the application.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
