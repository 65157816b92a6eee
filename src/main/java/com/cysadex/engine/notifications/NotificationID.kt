package com.cysadex.engine.notifications

/*
 * These IDs used for setting and canceling specific notifications
 */
enum class NotificationID {
    /**
     * Ordinals are the notification IDs, so reordering changes them. This entry keeps every real
     * ID above zero.
     */
    DO_NOT_USE_ZERO,
    ONGOING, NEW_MSG, MISSED_CALL,
    DO_NOT_USE_ZOOM_MEETING, CALL_STATE
}
