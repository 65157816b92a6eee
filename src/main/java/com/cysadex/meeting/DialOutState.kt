/*
 * Gives each dial-out state its status text, text colour and error flag, and maps Zoom dial-out
 * status codes onto those states. Text and colour are resolved from resources against the caller's
 * Context, and IDLE has no text. Several codes collapse into one state, such as 1 to 3 into
 * IN_PROGRESS.
 */
package com.cysadex.meeting

import android.content.Context

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * Represents the state of a dial-out attempt to a single attendee.
 */
enum class DialOutState(
    @StringRes private val stringResId: Int,
    @ColorRes private val colorResId: Int,
    val isError: Boolean
) {
    /**
     * Dial out attempt was successful.
     */
    SUCCESS(R.string.meeting_dial_out_success, R.color.meeting_dial_out_status_success, false),

    /**
     * Dial out attempt has not been started.
     */
    IDLE(-1, R.color.meeting_dial_out_status_neutral, false),

    /**
     * Dial out attempt was cancelled (rejected).
     */
    CANCELLED(R.string.meeting_dial_out_cancelled, R.color.meeting_dial_out_status_neutral, false),

    /**
     * In progress.
     */
    IN_PROGRESS(R.string.meeting_dial_out_in_progress, R.color.meeting_dial_out_status_neutral, false),

    /**
     * In progress but about to be cancelled (rejected).
     */
    CANCELLING(R.string.meeting_dial_out_cancelling, R.color.meeting_dial_out_status_neutral, false),

    /**
     * Errors.
     */
    BUSY(R.string.meeting_dial_out_failed_busy, R.color.meeting_dial_out_status_error, true),
    UNAVAILABLE(R.string.meeting_dial_out_failed_unavailable, R.color.meeting_dial_out_status_error, true),
    HANGUP(R.string.meeting_dial_out_failed_hungup, R.color.meeting_dial_out_status_error, true),
    TIMEOUT(R.string.meeting_dial_out_failed_timeout, R.color.meeting_dial_out_status_error, true),
    UNKNOWN_ERROR(R.string.meeting_dial_out_failed, R.color.meeting_dial_out_status_error, true);

    /**
     * True for IN_PROGRESS and CANCELLING only; CANCELLED and every error state count as finished.
     */
    val isInProgress: Boolean
        get() = this == IN_PROGRESS || this == CANCELLING

    /**
     * IDLE's -1 fails the > 0 check and returns null, so callers must handle a missing label.
     */
    fun getStatusText(context: Context): String? =
        if (stringResId > 0) context.getString(stringResId) else null

    /**
     * Returns a resolved colour int, not a resource id, so it can be passed straight to a text
     * view.
     */
    fun getStatusTextColor(context: Context): Int =
        ContextCompat.getColor(context, colorResId)

    companion object {
        /**
         * Maps a Zoom dial-out status code to a [DialOutState].
         */
        @JvmStatic
        fun fromZoomStatusCode(statusCode: Int): DialOutState {
            // Codes 4 and 13 both give BUSY, and 7, 12 and 14 to 16 give UNKNOWN_ERROR. Any
            // unlisted code, including negatives, also gives UNKNOWN_ERROR, so this never throws.
            return when (statusCode) {
                0 -> IDLE
                1,
                2,
                3 -> IN_PROGRESS
                4 -> BUSY
                5 -> UNAVAILABLE
                6 -> HANGUP
                7 -> UNKNOWN_ERROR
                8 -> SUCCESS
                9 -> TIMEOUT
                10 -> CANCELLING
                11 -> CANCELLED
                12 -> UNKNOWN_ERROR
                13 -> BUSY
                14,
                15,
                16 -> UNKNOWN_ERROR
                else -> UNKNOWN_ERROR
            }
        }

    }
}
