/*
 * Decides whether a native call can be moved into a meeting with the other party and, if so,
 * starts that uplift. onStartMeetingClicked runs a fixed sequence of checks and shows a toast
 * explaining the first one that fails. Only when all checks pass does doMeetingUplift record the
 * start time and ask the meeting interface to uplift the call. The callback, or other callers of
 * setUpliftSuccess and setUpliftFailed, clear that time again, and while it is set and recent
 * further clicks are refused. All state lives in this singleton, so it is shared across calls.
 */
package com.cysadex.overlay

import android.os.Handler
import android.os.SystemClock
import android.widget.Toast
import com.cysadex.common.ToastDisplayer
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.App
import com.cysadex.im.IMUtils
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.meeting.MeetingCallback
import com.cysadex.meeting.MeetingError
import com.cysadex.meeting.MeetingInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

private val log = Logger(OverlayMeetingUplift::class.java)

object OverlayMeetingUplift : KoinComponent {

    // Window during which an unfinished uplift blocks a new one.
    private const val UPLIFTING_DISPLAY_TIME = 300000L // 5 minutes expressed in milliseconds

    // Elapsed-realtime stamp of the last uplift start, where zero means none is pending.
    private var upliftTime: Long = 0
    private var upliftFailedTime: Long = 0
    private var engineContext: EngineContext? = null
    private var upliftMeetingAttempt: MeetingInterface.MeetingUpliftAttempt? = null
    private var displayName: String? = null

    private val toastDisplayer = ToastDisplayer(App.context)

    fun onStartMeetingClicked(phoneNumber: String?, contactName: String?) {
        log.i("onStartMeetingClicked")

        // Stored so showToast can reach the main looper, and until the first click it is null and
        // toasts are dropped.
        engineContext = App.engineContextInterface as EngineContext?
        displayName = contactName ?: phoneNumber
        val meetingInterface = App.engineContextInterface?.meetingProcessor
        val chatAddress: String?
        val chatAddresses = get<ChatLookupUtils>().chatAddressesFromNumber(phoneNumber, true)
        log.i("Chat addresses: $chatAddresses")
        // Only the first address found for the number is used, and an empty result leaves it null,
        // which is rejected below.
        chatAddress = chatAddresses.firstOrNull()
        log.i("Chat address: $chatAddress from $phoneNumber")

        // Elapsed realtime is monotonic since boot, so the window below is unaffected by
        // wall-clock changes.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        log.i("elapsedRealtime:        $elapsedRealtime")
        log.i("upliftTime:             $upliftTime")
        log.i("UPLIFTING_DISPLAY_TIME: $UPLIFTING_DISPLAY_TIME")

        // Checks run in this order and stop at the first failure. For example, an uplift started
        // at 1,000,000 ms blocks a click at 1,200,000 ms, since that is below 1,300,000, but not
        // one at 1,300,000.
        if (meetingInterface == null) {
            log.w("Unable to uplift as meeting interface is null")
            showToast(R.string.call_uplift_failed_no_sdk, Toast.LENGTH_LONG)
        } else if (upliftTime != 0L && elapsedRealtime < (upliftTime + UPLIFTING_DISPLAY_TIME)) {
            log.w("Ignoring uplift as uplift already in progress since $upliftTime")
            showToast(R.string.call_uplift_failed_in_progress, Toast.LENGTH_LONG)
        } else if (!IMHelper.isEnabledAndSignedIn()) {
            log.w("Can't uplift as not signed into IM")
            showToast(R.string.call_uplift_failed_sign_in, Toast.LENGTH_LONG)
        } else if (chatAddress == null) {
            log.w("Can't uplift as no IM address")
            showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG)
        } else if (meetingInterface.isCurrentMeeting) {
            log.w("Can't uplift as already in a meeting.")
            showToast(R.string.call_uplift_failed_in_meeting, Toast.LENGTH_LONG)
        } else  {
            val presence = IMUtils.getPresence(App.context, chatAddress)
            if (presence == null) {
                log.w("Can't uplift as no presence for $chatAddress")
                showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG)
            } else if (!presence.canBeInvitedToMeeting()) {
                log.w("Can't uplift as contact ($chatAddress) is not online")
                showToast(App.context.getString(R.string.call_uplift_failed_contact_offline, displayName), Toast.LENGTH_LONG)
            } else {
                // Reached only with a non-null meeting interface and an IM contact whose presence
                // allows a meeting invite.
                doMeetingUplift(meetingInterface, chatAddress)
            }
        }
    }

    private fun doMeetingUplift(meetingInterface: MeetingInterface, chatAddress: String) {
        log.i("Performing meeting uplift of the native call")
        // Stamped before the request so a second click during it is refused.
        setUplifting()
        upliftMeetingAttempt = meetingInterface.upliftCall(chatAddress, null, object : MeetingCallback {
            override fun onSuccess(id: String) {
                log.i("Succeeded in uplifting call to meeting $id")
                setUpliftSuccess()
            }

            // The error supplies a string resource formatted with the display name, which falls
            // back to the phone number when no contact name was given.
            override fun onFailure(error: MeetingError) {
                log.e("Uplift failed: $error")
                showToast(App.context.getString(error.getResourceId(), displayName), Toast.LENGTH_LONG)
                setUpliftFailed()
            }
        })
    }

    private fun setUplifting() {
        upliftTime = SystemClock.elapsedRealtime()
        log.i("Set uplifting, upliftTime: $upliftTime")
    }

    fun setUpliftSuccess() {
        upliftMeetingAttempt = null
        upliftTime = 0
        log.i("Set uplift success, reset upliftTime to -1")
    }

    fun setUpliftFailed() {
        upliftFailedTime = SystemClock.elapsedRealtime()
        upliftTime = 0
        log.i("Set uplift failed, reset upliftTime to -1")
    }

    private fun showToast(toastTextId: Int, toastLength: Int) {
        val engineContext = engineContext
        if (engineContext != null) {
            // Posted to the main looper so the toast is shown on the main thread whatever thread
            // calls showToast.
            Handler(engineContext.mainLooper).post {
                toastDisplayer.showToast(toastTextId, toastLength)
            }
        }
    }

    // Same as the overload above but with text that is already formatted.
    private fun showToast(string: String, toastLength: Int) {
        val engineContext = engineContext
        if (engineContext != null) {
            Handler(engineContext.mainLooper).post {
                toastDisplayer.showToast(string, toastLength)
            }
        }
    }

}
