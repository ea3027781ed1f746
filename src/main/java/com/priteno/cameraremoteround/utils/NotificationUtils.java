package com.priteno.cameraremoteround.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * Returns whether notifications are enabled for this application.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Returns whether the provided channel exists, and whether the user has blocked it.
     */
    public static boolean isChannelBlocked(Context context, String channelId) {
        // getNotificationChannel needs API 26 or later. A missing channel counts as not blocked.
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns whether the provided channel exists
     */
    public static boolean isChannelExists(Context context, String channelId) {
        // Also needs API 26 or later for notification channels.
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        return channel != null;
    }
}
