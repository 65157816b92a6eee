package com.cysadex.engine.notifications

import android.app.Notification
import android.app.PendingIntent
import androidx.core.app.NotificationCompat

object HighestPriorityNotificationBuilder {
    /**
     * Configure a notification so Android will treat it as a maximum-priority call alert
     * with a full-screen intent.
     * @param notificationBuilder the builder to configure.
     * @param contentIntent   Leading to the part of the app that can deal with the item we are notifying about.
     *                        Used as the full-screen intent.
     */
    @JvmStatic
    fun makeNotificationHighestPriority(notificationBuilder: NotificationCompat.Builder, contentIntent: PendingIntent) {
        // DEFAULT_ALL turns on the default sound, vibration and lights. Public visibility shows
        // the full content on the lock screen. Auto-cancel dismisses the notification when it is
        // tapped.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_CALL).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Passing true lets the notification be sent even when other notifications are suppressed.
        notificationBuilder.setFullScreenIntent(contentIntent, true)
    }
}
