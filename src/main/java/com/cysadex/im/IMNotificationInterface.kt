package com.cysadex.im

/**
 * Callers use this to post and remove IM notifications. Each show call's flag decides whether it
 * alerts the user or updates quietly.
 */
interface IMNotificationInterface {
    /**
     * Shows a notification in the notification area of the phone for unread chat messages.
     * @param alert Causes a notification alert - sound and notification icon in notification bar - if true.
     */
    fun showChatNotification(alert: Boolean)

    /**
     * Shows a notification in the notification area of the phone for roster subscription messages, someone adding you as
     * a chat partner.
     * @param alert Causes a notification alert - sound and notification icon in notification bar - if true.
     */
    fun showRosterNotification(alert: Boolean)

    /**
     * Hide all the IM notifications for rosters and chat items.
     */
    fun clearAllNotifications()
}
