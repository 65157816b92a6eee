/*
 * Lists the errors that can occur when creating a meeting, each tied to a user-facing string
 * resource, and maps Zoom error codes onto them. Several errors share one message; for example,
 * NOT_AUTHENTICATED and UNKNOWN both use the unknown-error string. displayToast shows that message
 * only while NetworkRepository reports a connection, and otherwise shows a generic network error.
 * It fetches the repository through Koin.
 */
package com.cysadex.meeting

import android.content.Context
import android.widget.Toast

import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.network.NetworkRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * An enum of errors which may occur during meeting creation
 */
enum class MeetingError(private val resourceId: Int): KoinComponent {
    BACK_LEVEL_USER(R.string.meeting_error_backlevel),
    COMMPORTAL(R.string.meeting_error_server),
    UNKNOWN_CALL(R.string.meeting_error_unknown),
    NOT_AUTHENTICATED(R.string.meeting_error_unknown),
    USER_REJECTED(R.string.meeting_error_uplift_rejected),
    ZOOM_SDK_ERROR(R.string.meeting_error_unknown),
    ZOOM_TIMEOUT(R.string.meeting_error_zoom_timeout),
    INVALID_MEETING_OPTIONS(R.string.meeting_error_invalid_options),
    START_DATE_IN_THE_PAST(R.string.meeting_error_date_in_the_past),
    UNEXPECTED_LOGOUT(R.string.meeting_error_unknown),
    NOT_PERMITTED(R.string.meeting_error_unknown),
    ACCESSION_LOGGED_OUT(R.string.meeting_error_unknown),
    /**
     * Shows the same server message as COMMPORTAL.
     */
    INVALID_TOKEN(R.string.meeting_error_server),
    MEETING_PROCESSOR_IS_NULL(R.string.meeting_error_null_meeting_processor),
    UNKNOWN(R.string.meeting_error_unknown),
    NATIVE_UPLIFT_CANCELLED(R.string.meeting_error_upliftee_cancelled);

    companion object {
        /**
         * Maps a Zoom error code to a [MeetingError].
         */
        @JvmStatic
        fun fromZoomError(errorCode: Int): MeetingError {
            // Codes 112 and 1006 both give INVALID_TOKEN, and any code not listed gives
            // ZOOM_SDK_ERROR.
            return when (errorCode) {
                112, 1006 -> INVALID_TOKEN
                5003 -> ZOOM_TIMEOUT
                300 -> INVALID_MEETING_OPTIONS
                else -> ZOOM_SDK_ERROR
            }
        }
    }

    /**
     * Returns the raw message id without the connectivity check that displayToast applies.
     */
    fun getResourceId(): Int {
        return resourceId
    }

    /**
     * Display a toast with this error, only if the device is online. Otherwise, display a generic network error.
     *
     * @param context the app context
     */
    fun displayToast(context: Context) {
        val toastDisplayer = ToastDisplayer(context)

        // Resolved through Koin on each call, so a NetworkRepository must be registered before any
        // toast is shown.
        if (get<NetworkRepository>().isConnected()) {
            toastDisplayer.showToast(resourceId, Toast.LENGTH_LONG)
        } else {
            toastDisplayer.showToast(R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG)
        }
    }

}
