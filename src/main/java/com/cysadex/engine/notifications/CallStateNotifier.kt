/*
 * Keeps one call-pull notification in step with several inputs: call status parcels passed to
 * evaluate, softphone call and registration changes, a local no-calls-in-progress broadcast and
 * meeting state broadcasts. Each input updates a field and then calls maybeShowNotification, which
 * posts the notification only when every condition allows it and cancels it otherwise. Two
 * Handlers add timing: one delays display by a second after the softphone leaves a call, the other
 * clears the voicemail flag after ten seconds. The constructor registers both receivers, and clear
 * unregisters them; nothing registers them again afterwards.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cysadex.call.CallStatus
import com.cysadex.call.RegistrationStateListener
import com.cysadex.calljump.frontend.CallPullActivity
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA
import us.zoom.sdk.MeetingStatus

// Displays a notification offering to pull an active call to this device, while no softphone call is active.
class CallStateNotifier(private val context: Context) {
    private val notificationManager: NotificationManager
    private var softPhoneRegistered = false
    /**
     * Null means the last evaluated parcel array held no active call; a non-null value is what the
     * notification hands to CallPullActivity.
     */
    private var callStatus: CallStatus? = null
    /**
     * Handler() binds to the Looper of the thread that calls softphoneCallStateChange, so that
     * thread needs one.
     */
    private var handler: Handler? = null
    private var callIsWithOurVoicemail = false
    /**
     * Non-null only while a ten-second clear of callIsWithOurVoicemail is pending.
     */
    private var handlerLongStop: Handler? = null

    // Tracks when we are (connecting or) in a Zoom meeting, as reported by meeting state broadcasts.
    private var inMeetingOrConnecting = false

    private var noCallBroadcastReceiver: MaxLocalBroadcastReceiver? = null
    private var meetingStateReceiver : MaxBroadcastReceiver? = null

    /**
     * The enum ordinal is the integer id, so posting and cancelling always address the same
     * notification.
     */
    val id: NotificationID
        get() = NotificationID.CALL_STATE

    fun evaluate(intent: Intent) {
        log.d("Evaluate called")
        // Each call replaces the previous status, including with null, which hides the
        // notification on the next check.
        callStatus = CallStatus.fetchActiveCallFromParcel(
            intent.getParcelableArrayExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallStatus")
        )
        maybeShowNotification()
    }

    /**
     * Synchronized because it runs from evaluate, Handler callbacks and both broadcast receivers.
     */
    @Synchronized
    private fun maybeShowNotification() {
        // Only an ErrorsMailbox flagged as an EAS error blocks the notification; any other
        // triggered error, or none, leaves it allowed.
        val errorMailbox = ErrorsIntent.get().triggered() as? ErrorsIntent.ErrorsMailbox
        val easErrors = errorMailbox != null && errorMailbox.isEasError

        // All six conditions must hold. For example, a status is present, the softphone is
        // registered and idle, but the meeting state is CONNECTING, so the notification is
        // cancelled.
        if (callStatus != null && !PJSUA.isActiveCall() && !callIsWithOurVoicemail &&
            !inMeetingOrConnecting && softPhoneRegistered && !easErrors
        ) {
            log.i("Have single call state, show $id notification")
            showCallStateNotification(callStatus!!)
        } else {
            log.i("Hide $id notification. No call state ${callStatus == null}, in call ${PJSUA.isActiveCall()}, in call with voicemail $callIsWithOurVoicemail, in meeting $inMeetingOrConnecting, not registered ${!softPhoneRegistered}, EAS errors $easErrors")
            notificationManager.cancel(id.ordinal)
        }
    }

    private fun showCallStateNotification(activeCall: CallStatus) {
        val dialerCallJump = context.getString(R.string.dialer_call_jump)
        val brandName = context.getString(R.string.BRAND_NAME)
        val callPullIntent = Intent(context, CallPullActivity::class.java)
        callPullIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallStatus", activeCall as Parcelable)
        callPullIntent.addFlags(0)
        val callPullPendingIntent =
            PendingIntent.getActivity(context, 0, callPullIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: Notification = NotificationCompat.Builder(context, "call_channel")
            .setContentIntent(callPullPendingIntent)
            .setSmallIcon(R.drawable.notify_icon_call_to_pull)
            .setTicker(dialerCallJump)
            .setContentTitle(brandName)
            .setContentText(dialerCallJump)
            .build()
        // Posting under the same id replaces any shown notification instead of adding a second
        // one.
        notificationManager.notify(id.ordinal, notification)
    }

    fun softphoneCallStateChange(callState: Int) {
        log.d("Softphone call state change $callState")
        // With no active call, any pending check is dropped and a new one is posted 1000 ms later,
        // so a burst of state changes yields a single check a second after the last one.
        if (!PJSUA.isActiveCall()) {
            if (handler != null) {
                handler!!.removeCallbacksAndMessages(null)
            }
            // Delay showing the notification
            log.d("Not in call, delay notification")
            handler = Handler()
            handler!!.postDelayed({ maybeShowNotification() }, MILLIS_TO_WAIT_BEFORE_DISPLAY_CALL_JUMP)
        } else {
            // During an active call the check runs at once, so the notification is hidden
            // immediately.
            maybeShowNotification()
        }
    }

    fun registrationStateChange(registrationState: RegistrationStateListener.RegistrationState) {
        log.d("Registration state change, now $registrationState")
        // Every state other than ACTIVE counts as unregistered.
        softPhoneRegistered = registrationState == RegistrationStateListener.RegistrationState.ACTIVE
        maybeShowNotification()
    }

    /**
     * Cancels the notification, drops the pending delayed check and unregisters both receivers.
     */
    fun clear() {
        notificationManager.cancel(id.ordinal)
        softPhoneRegistered = false
        callStatus = null

        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
        handler = null

        if (noCallBroadcastReceiver != null) {
            noCallBroadcastReceiver!!.unregister()
        }
        noCallBroadcastReceiver = null

        if (meetingStateReceiver != null) {
            meetingStateReceiver!!.unregister(context)
        }
        meetingStateReceiver = null
    }

    private fun setVoicemailIndicator() {
        callIsWithOurVoicemail = true
        // Only the first rejection starts the timer; later rejections inside the ten seconds keep
        // the original deadline rather than extending it.
        if (handlerLongStop == null) {
            log.i("Starting longstop timer")
            handlerLongStop = Handler()
            handlerLongStop!!.postDelayed({
                log.i("Longstop timer fired")
                handlerLongStop = null
                clearVoicemailIndicator()
                // Re-evaluates because the voicemail flag no longer blocks the notification.
                maybeShowNotification()
            }, VM_INDICATION_LONGSTOP)
        }
    }

    private fun clearVoicemailIndicator() {
        if (handlerLongStop != null) {
            log.i("Clearing connected to voicemail flag and cancelling longstop timer")
            handlerLongStop!!.removeCallbacksAndMessages(null)
            handlerLongStop = null
        } else {
            log.i("Clearing connected to voicemail flag")
        }
        // The flag is cleared whether or not a timer was pending.
        callIsWithOurVoicemail = false
    }

    companion object {
        private val log = Logger(CallStateNotifier::class.java)
        private const val MILLIS_TO_WAIT_BEFORE_DISPLAY_CALL_JUMP = 1000L
        private const val VM_INDICATION_LONGSTOP = 10000L
    }

    init {
        notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!
        noCallBroadcastReceiver = object : MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress") {
            override fun onReceive(context: Context, intent: Intent) {
                if (action == intent.action) {
                    val rejecting = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.Rejecting", false)
                    log.i("Received no calls in progress broadcast" + if (rejecting) " signalling rejected" else "")
                    if (rejecting) {
                        // A rejecting signal marks the call as going to voicemail, which keeps the
                        // notification hidden until the longstop clears it.
                        setVoicemailIndicator()
                    }
                    maybeShowNotification()
                }
            }
        }
        (noCallBroadcastReceiver as MaxLocalBroadcastReceiver).register()

        meetingStateReceiver = object : MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE") {
            override fun onReceive(context: Context, intent: Intent) {
                log.i("Received broadcast, action: ${intent.action}")
                if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE" == intent.action) {
                    // A missing or differently typed extra gives null, which counts as not in a
                    // meeting.
                    val meetingStatus: MeetingStatus? = intent.getSerializableExtra("meeting state") as? MeetingStatus
                    log.i("Meeting status: $meetingStatus")
                    inMeetingOrConnecting =
                        meetingStatus == MeetingStatus.MEETING_STATUS_INMEETING || meetingStatus == MeetingStatus.MEETING_STATUS_CONNECTING
                    maybeShowNotification()
                }
            }
        }
        // Registered with the constructor's context, the same one clear passes to unregister.
        meetingStateReceiver!!.register(context)
    }
}
