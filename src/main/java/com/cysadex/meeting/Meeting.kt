package com.cysadex.meeting

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.res.Resources
import android.os.Handler
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cysadex.call.AudioRouteManager
import com.cysadex.call.TrackedCall
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.im.ChatHolder
import com.cysadex.im.GroupChatManager
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.XmppImProcessor
import com.cysadex.im.frontend.IMRecipient
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.rating.NotificationChecker

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import us.zoom.sdk.DialOutStatusListener
import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.JoinMeetingParams
import us.zoom.sdk.MeetingOptions
import us.zoom.sdk.MeetingService
import us.zoom.sdk.MeetingServiceListener
import us.zoom.sdk.MeetingStatus

/**
 * Superclass representing the state for a meeting and corresponding methods
 */
public open class Meeting(
    public val context: EngineContextInterface,
    public val meetingService: MeetingService,
    public val meetingProcessor: MeetingProcessor,
    public val id: String,
    public val displayName: String?,
    public val isCallUplift: Boolean
) : KoinComponent {

    //region enums

    /**
     * Meeting state
     */
    public enum class MeetingState {
        /**
         * Initial state
         */
        UNKNOWN,

        /**
         * We were invited and haven't responded one way or another
         */
        INVITED,

        /**
         * The meeting invite was cancelled
         */
        CANCELLED,

        /**
         * We joined the meeting
         */
        JOINED,

        /**
         * We attempted to reject the meeting
         */
        REJECTED,

        /**
         * We left/ended the meeting
         */
        ENDED
    }

    /**
     * Invitee state
     */
    public enum class InviteeState {
        /**
         * The invitation has been sent but not acknowledged
         */
        INVITED,

        /**
         * An ACK for this invitee has been received.
         */
        INVITE_ACKNOWLEDGED,

        /**
         * An ACCEPT for this invitee has been received.
         */
        ACCEPTED,

        /**
         * A REJECT was received for this invitee.
         */
        REJECTED,

        /**
         * A CANCEL was received for this invitee.
         */
        CANCELLED
    }


    //endregion

    // listener for meeting status changes
    private var meetingServiceListener: MeetingServiceListener? = null

    // count of attempts to reconnect audio
    private var numMicrophoneRetriesOnUplift = 0

    // listener used to check phone state
    private var phoneStateListener: PhoneStateListener? = null

    /**
     * Non-null only from dialOut() until the dial-out reaches a state that is not in progress.
     */
    public var dialOut: DialOut? = null
        private set

    // callback listener for uplift success or failure
    protected var upliftCallback: MeetingCallback? = null

    // optional call that might be uplifting to the meeting
    public var upliftedCall: TrackedCall? = null

    // optional who we are uplifting to e.g. uplifting to a 1-1 chat
    protected var upliftingRecipient: IMRecipient? = null

    // state of the meeting
    public var meetingState: MeetingState

    // who are we inviting to the meeting and their state
    public val inviteeStates: MutableMap<IMRecipient, InviteeState>

    // which chat does each recipient belong to?
    public val inviteeChatHolders: MutableMap<IMRecipient, ChatHolder>

    // runs on timeout to check for unresponsive invitees
    private val checkUnresponsiveInvitees: Runnable = CheckUnresponsiveInvitees()

    // Telephony Manager
    private val telephonyManager: TelephonyManager?

    // Toaster which displays toasts
    private val toaster: ToastDisplayer

    // Context's resources
    private val res: Resources

    // handler on which the invite timeout should run
    private val handler: Handler
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The bind is only used to record meeting use. It throws if the binder is not a
        // LocalBinderInterface, and it unbinds straight after recording.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The binder comes from our own process, so it is expected to be a LocalBinderInterface
            val notifier = (service as? LocalBinderInterface ?: throw NullPointerException()).getNotificationChecker()
            notifier.notifyOfUse(NotificationChecker.UseLocation.ACCESSION_MEETING)
            // The binding is only needed to record the use
            context.unbindService(this)
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /**
     * Create a new meeting objects with the given metadata and context - not yet joined or even given a handler!
     *
     * @param isCallUplift if this meeting was created to uplift a call e.g. 2-way chat to call, 3 way chat to call
     */
    init {
        val appContext = context.getApplicationContext()
        telephonyManager = ContextCompat.getSystemService(appContext, TelephonyManager::class.java)
        // The engine context must also be a Context, or this cast throws.
        toaster = ToastDisplayer(context as Context)
        res = context.getResources()
        // Invite timeouts run on the meeting looper, not on the caller's thread.
        handler = Handler(context.getMeetingLooper())
        meetingState = MeetingState.UNKNOWN
        inviteeStates = HashMap()
        inviteeChatHolders = HashMap()
        log.i("Create Meeting object for id $id")
    }

    //region join

    /**
     * Try to log in to Zoom, and then join meeting with the given handler
     * Will proceed to try to join even if logging in fails (in case the user does not have a Zoom account)
     *
     * @param meetingHandler handler to notify of the outcome of the join
     */
    public fun attemptLoginAndJoin(meetingHandler: MeetingHandler?) {
        if (MeetingState.JOINED == meetingState) {
            log.i("Called join with handler $meetingHandler but already joined: $this")
        } else {
            meetingProcessor.ensureLoggedIn(object : MeetingSdk.LoginCallback {
                override fun onSuccess() {
                    log.i("Successfully logged in - proceed to join the meeting")
                    join(meetingHandler)
                }

                override fun onFailure(error: MeetingError) {
                    log.w("Failed to login: $error. This may be expected, proceed to join the meeting anonymously")
                    join(meetingHandler)
                }
            }, false)
        }
    }


    /**
     * Join meeting with the given handler (if any).
     * If this is not possible, call the meetingHandler with an error immediately
     *
     * @param meetingHandler Handler to notify when the join has completed
     */
    private fun join(meetingHandler: MeetingHandler?) {
        log.i("Joining meeting $this")
        // The state is set before the SDK call, so from here on attemptLoginAndJoin treats this
        // meeting as joined.
        meetingState = MeetingState.JOINED
        onJoinMeeting()
        // Both listeners are registered before the join call, so status changes raised by the join
        // are not missed.
        setupPhoneStateListener()
        setupMeetingServiceListener(meetingHandler)
        val ret: Int
        // An all-digit id is joined as a meeting number. Anything else is sent as a vanity
        // (personal link) ID, with JoinMeetingOptions in place of MeetingOptions.
        if (Regex("[0-9]+").matches(id)) {
            log.i("Joining meeting with ID $id")
            ret = meetingService.joinMeeting(context as Context, id, displayName, meetingOptions)
        } else {
            log.i("Joining meeting with personal link $id")
            val params = JoinMeetingParams()
            params.vanityID = id
            params.displayName = displayName
            ret = meetingService.joinMeetingWithParams(context as Context, params, getJoinMeetingOptions())
        }
        // 0 means success
        if (ret == 0) {
            log.i("Succeeded joining meeting")
            meetingProcessor.onMeetingJoined(this)
        } else {
            log.e("Failed to join meeting with error code $ret")
            // Order on failure: notify the handler, show the toast, then unregister the listeners
            // and drop the meeting from the processor before broadcasting null values.
            meetingHandler?.call(MeetingHandler.Result.SDK_FAILURE)
            handleError(ret)

            // remove not connected meeting
            destroy()
            meetingProcessor.broadcastMeetingValues(null)
        }
    }

    private fun setupMeetingServiceListener(meetingHandler: MeetingHandler?) {
        meetingServiceListener = object : MeetingServiceListener {
            // Tells IDLE after a successful connection apart from IDLE during a join that never
            // connected, and decides whether an audio context must be ended.
            private var isConnected = false
            override fun onMeetingStatusChanged(meetingStatus: MeetingStatus, errorCode: Int, internalErrorCode: Int) {
                log.i("Meeting ${this@Meeting} status changed: $meetingStatus")
                val audioManager = context.getAudioRouteManager()
                if (meetingStatus == MeetingStatus.MEETING_STATUS_INMEETING) {
                    isConnected = true
                    val callManager = context.getCallManager()
                    var numActiveCalls = 0
                    if (callManager != null) {
                        numActiveCalls = callManager.getActiveCallCount()
                        log.i("Meeting connected with $numActiveCalls calls active - hanging them up")
                        if (numActiveCalls > 0) {
                            // Hang up incoming / outgoing / held call(s)
                            callManager.hangupAllCalls()
                        }
                    }

                    onJoinMeetingComplete()
                    log.i("Meeting: ${this@Meeting} connected")
                    meetingHandler?.call(MeetingHandler.Result.SUCCESS)
                    var audioRoute = AudioRouteManager.AudioRoute.SPEAKER
                    // If other calls were hung up when the meeting connected, the microphone has
                    // to be reclaimed. Audio starts on the BLUETOOTH route with the speakerphone
                    // off, instead of on the speaker.
                    if (numActiveCalls > 0) {
                        // Wait before trying to retrieve the microphone.
                        tryRetrieveMicrophoneWithDelay(INITIAL_MICROPHONE_DELAY_MS)
                        MeetingSdk.getInstance().setSpeakerPhoneEnabled(false)
                        audioRoute = AudioRouteManager.AudioRoute.BLUETOOTH
                    }
                    // Upon successful connection,
                    // begin an audio context to the appropriate device route.
                    audioManager?.beginAudioContext(audioRoute)
                } else if (meetingStatus == MeetingStatus.MEETING_STATUS_IDLE && isConnected) {
                    // When the meeting goes idle after connecting,
                    // end the audio context and destroy the meeting.
                    audioManager?.endAudioContext()
                    handleMeetingIdleAfterConnected()
                    isConnected = false
                } else if (meetingStatus == MeetingStatus.MEETING_STATUS_FAILED || meetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
                    val joinOrDisconnect = if (meetingStatus == MeetingStatus.MEETING_STATUS_FAILED)
                        "Failed to connect to" else "Disconnected from"
                    log.e(
                        joinOrDisconnect + " meeting: " + this@Meeting + " due to:" +
                                " error: " + errorCode + " internal error: " + internalErrorCode
                    )

                    // Report success for error codes 0 and 21,
                    // otherwise report an SDK failure.
                    if (meetingHandler != null) {
                        if (errorCode == 21
                            || errorCode == 0
                        ) {
                            meetingHandler.call(MeetingHandler.Result.SUCCESS)
                        } else {
                            meetingHandler.call(MeetingHandler.Result.SDK_FAILURE)
                        }
                    }

                    // If the meeting had connected, end the audio context.
                    if (isConnected) {
                        audioManager?.endAudioContext()
                    }
                    destroy()
                    isConnected = false
                }
            }
        }
        meetingService.addListener(meetingServiceListener)
    }

    public open fun onJoinMeetingComplete() {}

    /**
     * Subclasses can override what happens when a connected meeting goes idle. By default it is
     * destroyed.
     */
    protected open fun handleMeetingIdleAfterConnected() {
        log.i("Meeting: $this disconnected")
        destroy()
    }

    /**
     * Retry timing example: the first attempt runs after 1000ms. Each failure adds 500ms to the
     * next wait (1000, 1500, 2000, ...), with no limit. Once an attempt succeeds, further attempts
     * run every 500ms until at least 4 attempts have been made in total. The attempt counter is a
     * field, not a parameter.
     */
    private fun tryRetrieveMicrophoneWithDelay(delayMS: Int) {
        log.i("Delay ${delayMS}ms before reconnecting audio")
        // Handler() binds to the Looper of the calling thread and throws if that thread has none,
        // so this must run on a Looper thread.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                numMicrophoneRetriesOnUplift++
                log.i("Reconnecting audio attempt $numMicrophoneRetriesOnUplift")
                val succeeded = meetingService.tryRetrieveMicrophone()
                if (succeeded) {
                    // Keep retrying, even on success, until the minimum number of attempts is reached
                    if (numMicrophoneRetriesOnUplift >= MINIMUM_MICROPHONE_RETRIES) {
                        log.i("Reconnecting audio reports succeeded")
                    } else {
                        log.i("Reconnecting audio reports succeeded, but retry to be sure")
                        tryRetrieveMicrophoneWithDelay(ADDITIONAL_MICROPHONE_DELAY_MS)
                    }
                } else {
                    log.e("Reconnecting audio failed")
                    tryRetrieveMicrophoneWithDelay(delayMS + ADDITIONAL_MICROPHONE_DELAY_MS)
                }
            }
        }, delayMS.toLong())
    }

    protected open fun setupPhoneStateListener() {
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                log.i("Call state changed: $state")
                when (state) {
                    // Ringing or off-hook phone calls pause the meeting, and a return to idle
                    // resumes it.
                    TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> pause()
                    TelephonyManager.CALL_STATE_IDLE -> resume()
                    else -> {}
                }
            }
        }
        // Without a TelephonyManager, no listener is registered, and phone calls will not pause
        // the meeting.
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    /**
     * Called when joining a meeting; records the use of meetings
     */
    public open fun onJoinMeeting() {
        // Called on every join, so each join records one use of meetings.
        context.bindService(
            Intent(context as Context, AppService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun handleError(ret: Int) {
        // Zoom SDK join error codes
        val error = when (ret) {
            // Maps Zoom join error codes to user-facing strings. Code 4 also inserts the branded
            // meeting name into the message, and unlisted codes use the unknown-error text.
            4 -> {
                val incompatible = res.getString(R.string.meeting_error_client_incompatible)
                val meetingName = get<BrandingUtils>().getMeetingName()
                String.format(incompatible, meetingName)
            }
            1 -> res.getString(R.string.meeting_error_incorrect_meeting_number)
            2 -> res.getString(R.string.meeting_error_timeout)
            3 -> res.getString(R.string.meeting_error_network_unavailable)
            100 -> res.getString(R.string.meeting_error_unknown)
            99 -> res.getString(R.string.meeting_error_invalid_arguments)
            else -> res.getString(R.string.meeting_error_unknown)
        }
        val msg = res.getString(R.string.meeting_error_title_failed_join_toast, error)
        toaster.showToast(msg, Toast.LENGTH_LONG)
    }
    //endregion

    //region leave

    /**
     * Call reject on the given meeting
     * @param isTimeout determines whether or not the rejection is due to the timeout occurring or not
     */
    public open fun reject(isTimeout: Boolean) {
        // Order: mark the meeting REJECTED, broadcast with the meeting id, tell the processor,
        // then destroy.
        log.i("Rejecting meeting $this${if (isTimeout) ", timeout" else ""}")
        meetingState = MeetingState.REJECTED

        // Broadcast that the meeting was rejected.
        context.sendBroadcast(
            Intent()
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.REJECTED_MEETING")
                .putExtra("meeting_id", id)
        )
        meetingProcessor.didRejectOrCancelMeeting()
        destroy()
    }

    /**
     * Cancel the meeting, e.g. when a CANCEL message has been received
     */
    public open fun cancel() {
        // A cancel for a meeting still in UNKNOWN is logged as an error, but it is still broadcast
        // and the meeting is still destroyed.
        if (meetingState != MeetingState.UNKNOWN) {
            log.i("Cancel meeting $this")
        } else {
            log.e("Received cancel for nonexistent meeting invite $this")
        }
        meetingState = MeetingState.CANCELLED

        // Broadcast that the meeting was cancelled.
        context.sendBroadcast(
            Intent()
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.CANCELED_MEETING")
                .putExtra("meeting_id", id)
        )

        // Remove the notification as the invite has been cancelled.
        MeetingUtils.cancelNotification(context as Context, MeetingUtils.NOTIFICATION_INCOMING_INVITATION)
        meetingProcessor.didRejectOrCancelMeeting()
        destroy()
    }

    /**
     * Pause meeting and sharing
     */
    public fun pause() {
        log.i("Pausing meeting $this")
        meetingService.pauseCurrentMeeting()
    }

    /**
     * Resume meeting and sharing
     */
    public fun resume() {
        log.i("Resuming meeting $this")
        meetingService.resumeCurrentMeeting()
    }
    //endregion

    //region invite

    /**
     * Start uplifting an existing call to this existing meeting. Note we can only have one upliftingRecipient
     * at a time but it can be an existing group chat.
     *
     * @param imAddress address to invite
     * @param callback callback to notify of the outcome of the uplift
     * @param call optional call that we are uplifting to the meeting - can be null
     */
    public fun upliftCall(imAddress: String, callback: MeetingCallback, call: TrackedCall?) {
        log.i("Uplifting call with address $imAddress")
        upliftCallback = callback
        // The uplifting flag is set on the call here and cleared again in handleUpliftFailed.
        call?.apply {
            upliftedCall = this
            setUpliftingToMeeting(true)
        }
        inviteToUplift(imAddress)
    }

    protected open fun inviteToUplift(imAddress: String) {
        log.i("Meeting uplift attempt - invite IM contact: $imAddress")
        val imRecipient = IMRecipient.fromJid(null, imAddress)
        upliftingRecipient = imRecipient
        // These extras go with the "Invite" message to the uplift recipient and are not sent for
        // plain invites.
        val extras = hashMapOf<String, Any>(
            "AutoAccept" to true,
            "CallUplift" to true
        )
        invite(extras, imRecipient)
    }

    /**
     * Dial out to a participant. Will call onDialOutStatusChanged as the dial-out state changes.
     */
    public fun dialOut(invitee: IMRecipient) {
        // Ignored unless no dial-out is in progress and the processor regards this meeting as the
        // one in progress. Throws if the invitee has no number or display name.
        if (!meetingService.isDialOutInProgress && meetingProcessor.isInMeeting(this)) {
            dialOut = DialOut(
                invitee.number!!,
                invitee.getNameForDisplay(get())!!
            )
            addDialOutListener()
            log.i("Attempting dial-out to: $invitee")
            meetingService.dialOutUser(dialOut!!.number, dialOut!!.displayName, false)
        }
    }

    private fun addDialOutListener() {
        meetingService.addDialOutListener(object : DialOutStatusListener {

            override fun onDialOutStatusChanged(dialOutStatus: Int) {
                log.i("Dial-out state changed: $dialOutStatus")
                // Each dial-out registers its own listener. Once the state is no longer in
                // progress, the listener removes itself and dialOut goes back to null.
                dialOut!!.state = DialOutState.fromZoomStatusCode(dialOutStatus)
                sendBroadcast()

                if (!dialOut!!.state.isInProgress) {
                    // In finished state, so stop listening for state changes.
                    meetingService.removeDialOutListener(this)
                    dialOut = null
                }
            }

            private fun sendBroadcast() {
                // The broadcast is ordered with an initial result code of 1 and this listener's
                // receiver as the final receiver. A receiver that handles the state change can
                // alter the result code, so the final receiver only acts when the code is still 1.
                // It reads dialOut, so it must run before dialOut is cleared below.
                context.sendOrderedBroadcast(
                    Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.DIAL_OUT_STATE_CHANGE")
                        .putExtra("meeting id", id)
                        .putExtra("dial-out state", dialOut!!.state as Serializable),
                    null,
                    broadcastReceiver,
                    null,
                    1,
                    null,
                    null)
            }

            private val broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.DIAL_OUT_STATE_CHANGE" != intent.action) {
                        return
                    }
                    // A result code other than the initial 1 means an earlier receiver in the
                    // ordered broadcast already dealt with this state change.
                    if (resultCode != 1) {
                        // Only want to handle this broadcast if no one else has.
                        return
                    }
                    if (id != intent.getStringExtra("meeting id")) {
                        return
                    }

                    // Throws if the extra is missing or is not a DialOutState.
                    val state =
                        (intent.getSerializableExtra("dial-out state") as? DialOutState)!!
                    if (state.isError) {
                        val errorText = state.getStatusText(context)
                        if (errorText != null) {
                            log.i("Show toast for unhandled dial-out error, state: $state")
                            ToastDisplayer(context).showToast(errorText, Toast.LENGTH_LONG)
                        }
                    }
                }
            }
        })
    }

    /**
     * Cancel an in-progress dial-out. Should cause onDialOutStatusChanged above to get called.
     */
    public fun cancelDialOut() {
        log.i("Attempting to cancel dial-out")
        // Check dialOut here just to be sure they haven't called cancelDialOut when no dialOut
        // was in progress.
        if (meetingService.isDialOutInProgress && meetingProcessor.isInMeeting(this)) {
            meetingService.cancelDialOut(false)
        }
    }

    /**
     * Invite the given participants to the meeting.
     *
     * @param invitees IM addresses or group chat ids to invite.
     */
    public fun invite(invitees: Set<IMRecipient>) {
        log.i("Inviting participants $invitees to meeting with ID $id")
        invite(null, *invitees.toTypedArray())
    }

    /**
     * Invite a group of users.
     */
    private fun invite(extras: Map<String, Any>?, vararg invitees: IMRecipient) {
        // A group chat id expands into one entry and one "Invite" message per participant, all
        // sharing the group's chat holder. An invitee with no chat is logged and skipped, and gets
        // no state entry.
        for (invitee in invitees) {
            val inviteeChat = createChatHolder(invitee)
            if (inviteeChat != null) {
                // Record the state of all individual invitees, e.g. if this is a
                // group chat.
                synchronized(inviteeStates) {
                    for (individualInvitee in getIndividualInvitees(invitee)) {
                        inviteeStates[individualInvitee] = InviteeState.INVITED
                        inviteeChatHolders[individualInvitee] = inviteeChat
                        meetingProcessor.sendSpecialMessage(inviteeChat, id, "Invite", false,
                                individualInvitee.address, extras)
                    }
                }
                continue
            }
            log.e("Failed to invite $invitee. No chat found.")
        }

        // Make sure that we remove the old callback and post the runnable anew so that two users
        // who send in close succession don't get a timeout.
        handler.removeCallbacks(checkUnresponsiveInvitees)
        handler.postDelayed(checkUnresponsiveInvitees,INVITE_ACK_TIMEOUT_MS.toLong())
    }

    public fun getIndividualInvitees(invitee: IMRecipient): List<IMRecipient> {
        val individualInvitees: MutableList<IMRecipient> = ArrayList()
        // For a group chat room id, the participant table is read now, so people who join the
        // group later are not tracked for this invite.
        if (GroupChatManager.isGroupChatRoomId(invitee.address)) {
            // Group chat invite - add all individual invitees to our list of
            // individuals so we know later when they all accept.
            for (individualInvitee in GroupChatManager.getParticipantTableJids(context as Context, invitee.address)) {
                individualInvitees.add(IMRecipient.fromJid(null, individualInvitee))
            }
        } else {
            // 2 person meeting - invitee is the individual invitee.
            individualInvitees.add(invitee)
        }
        return individualInvitees
    }

    public open fun createChatHolder(invitee: IMRecipient): ChatHolder? {
        val inviteeAddress = invitee.address
        val inviteeChat: ChatHolder?
        val imProcessor = context.getIMProcessor() as? XmppImProcessor
            ?: throw NullPointerException()
        // Returns null when no matching group or private chat exists. Throws if the IM processor
        // is not an XmppImProcessor or if there is no IM system.
        if (GroupChatManager.isGroupChatRoomId(inviteeAddress)) {
            val groupChat = imProcessor.getMultiUserChat(inviteeAddress)
            inviteeChat = if (groupChat != null) {
                ChatHolder(groupChat)
            } else {
                null
            }
        } else {
            val imSystem = IMSystemHolder.getIMSystem()
                ?: throw NullPointerException()
            val privateChat = imProcessor.getChatForMeeting(
                    imSystem.imAddressToJid(inviteeAddress)
            )
            inviteeChat = if (privateChat != null) {
                ChatHolder(privateChat)
            } else {
                null
            }
        }
        return inviteeChat
    }

    public fun handleInviteAck(from: String) {
        log.i("Handling ACK from $from for meeting with ID $id")
        synchronized(inviteeStates) {
            // Matching is by address only, and only the first entry still in INVITED moves to
            // INVITE_ACKNOWLEDGED. An ACK for an entry already past INVITED changes nothing.
            for (invitee in inviteeStates.keys) {
                if (invitee.address == from) {
                    if (InviteeState.INVITED == inviteeStates[invitee]) {
                        inviteeStates[invitee] = InviteeState.INVITE_ACKNOWLEDGED
                        break
                    }
                }
            }
        }
    }

    /**
     * Notify participant that their invitation has been accepted; triggers the uplift success callback
     * @param from the JID that sent the accept
     */
    public open fun handleAccept(from: String?) {
        log.i("Handling ACCEPT from $from for meeting with ID $id")
        // Only an ACCEPT from the uplifting recipient reports uplift success. The callback is not
        // cleared, so a repeated ACCEPT calls onSuccess again.
        upliftingRecipient?.let {
            if (it.address == from) {
                upliftCallback?.onSuccess(id)
            }
        }
        sendHostJoined(from)
    }

    protected fun sendHostJoined(from: String?) {
        synchronized(inviteeStates) {
            for (invitee in inviteeStates.keys) {
                if (invitee.address == from) {
                    inviteeStates[invitee] = InviteeState.ACCEPTED
                    // Both maps are filled together in invite(), so any key in inviteeStates also
                    // has a chat holder. HostJoined is only sent for call-uplift meetings.
                    if (isCallUplift) {
                        val chatHolder = inviteeChatHolders[invitee]!!
                        meetingProcessor.sendSpecialMessage(
                                chatHolder,
                                id,
                                "HostJoined", false, from, null)
                    }
                    break
                }
            }
        }
    }

    /**
     * Handle a JOINED message: finish the uplift and join the meeting
     * @param from the JID that sent the message
     */
    public open fun handleJoined(from: String?) {
        log.i("Handling JOINED from $from for meeting with ID $id")
        finishUplift()
        // The join runs without a meeting handler, so its outcome is only seen through the status
        // listener and the processor.
        attemptLoginAndJoin(null)
    }

    protected fun finishUplift() {
        log.i("Finishing uplift. Sending Intent indicating that the participant has joined.")
        val participantJoinedIntent =
            Intent().setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.PARTICIPANT_JOINED_MEETING")
        participantJoinedIntent.putExtra("meeting id", id)
        context.sendBroadcast(participantJoinedIntent)
    }

    /**
     * In the case of uplift failing for the participant, update status and call the callback
     * @param from the JID that sent the reject
     */
    public open fun handleReject(from: String?) {
        log.i("Handling REJECT from $from for meeting with ID $id")
        synchronized(inviteeStates) {
            for (invitee in inviteeStates.keys) {
                if (invitee.address == from) {
                    inviteeStates[invitee] = InviteeState.REJECTED
                    break
                }
            }
        }
        upliftingRecipient?.let {
            // A REJECT only fails the uplift while an uplift callback is still pending. Other
            // invitees are just marked REJECTED.
            if (it.address == from && upliftCallback != null) {
                log.i("Uplift failed as other end rejected us $from")
                handleUpliftFailed(MeetingError.USER_REJECTED)
            }
        }
    }

    public open fun handleUpliftFailed(reason: MeetingError) {
        log.i("Handling failed uplift attempt with reason: $reason")
        // The failure callback fires at most once, because it is cleared after use. The call's
        // uplifting flag is reset even when no callback was pending.
        if (upliftCallback != null) {
            upliftCallback!!.onFailure(reason)
            upliftCallback = null
        }
        upliftingRecipient = null
        upliftedCall?.setUpliftingToMeeting(false)
    }
    //endregion

    //region private

    public open fun destroy() {
        log.i("Destroying meeting $this")

        // remove phone listener
        telephonyManager?.let {
            // The phone listener is only unregistered if one was set up, which join() does.
            if (null != phoneStateListener) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }

        // Remove the meeting service listener.
        meetingServiceListener?.let { meetingService.removeListener(meetingServiceListener) }

        // Remove the meeting from the MeetingProcessor
        meetingProcessor.removeMeeting(id)
    }

    //endregion

    private inner class CheckUnresponsiveInvitees : Runnable {
        override fun run() {
            if (inviteeStates.containsValue(InviteeState.INVITED)) {
                // We haven't received ACKs from all participants.
                log.i("Some invitations for meeting $id were not delivered. $inviteeStates")
            }
            upliftingRecipient?.also {
                val state = inviteeStates[it]
                log.i("Call uplift state is $state")
                // Only an invitee still in INVITED at timeout (no ACK received) fails the uplift.
                // A null state, or any later state, leaves the uplift pending.
                when (state) {
                    InviteeState.INVITED -> {
                        // No ACK from the uplift recipient, so treat them as a back-level user.
                        handleUpliftFailed(MeetingError.BACK_LEVEL_USER)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The display name is hashed so that it does not appear in logs as plain text.
     */
    override fun toString(): String {
        return "<Meeting: " + hashCode() +
                " ID: " + id +
                " State: " + meetingState +
                " Display Name: " + LogHasher.logHasher(displayName) + ">"
    }

    /**
     * With an uplifted call, video is off when that call has no local video. Without one, video is
     * off exactly when isCallUplift is true.
     */
    private fun shouldJoinWithoutVideo(): Boolean {
        return upliftedCall?.let {
            !it.isLocalVideo
        } ?: isCallUplift
    }

    private fun applyJoinMeetingDefaultOptions(opts: MeetingOptions) {
        val meetingSdk = MeetingSdk.getInstance()
        // The SDK is told about the join before each options object is built, since this runs for
        // both option types.
        meetingSdk.setJoinOnMeeting()

        // Show "Invite" option.
        opts.no_invite = false

        // Show driving mode toggle.
        opts.no_driving_mode = false

        // Hide end message.
        opts.no_meeting_end_message = true

        // Show call controls.
        opts.no_titlebar = false

        // Show meeting controls, such as view attendee list, share content,
        // camera switch, screen rotation, etc.
        opts.no_bottom_toolbar = false

        // Dial attendance/invitees via phone is unsupported.
        opts.no_dial_in_via_phone = true

        // Dial out from phone is unsupported.
        opts.no_dial_out_to_phone = true

        // Prevents the attendee from disconnecting the call.
        opts.no_disconnect_audio = true
        opts.no_video = shouldJoinWithoutVideo()
    }

    /**
     * A new MeetingOptions is built on each read, so shouldJoinWithoutVideo reflects the current
     * uplifted call.
     */
    private val meetingOptions: MeetingOptions
        private get() {
            val opts = MeetingOptions()
            applyJoinMeetingDefaultOptions(opts)
            return opts
        }

    protected open fun getJoinMeetingOptions(): JoinMeetingOptions {
        val opts = JoinMeetingOptions()
        applyJoinMeetingDefaultOptions(opts)
        return opts
    }

    public companion object {
        private val log = Logger(
            Meeting::class.java
        )
        /**
         * Delays are in milliseconds. Successful attempts count towards the minimum of 4.
         */
        private const val INITIAL_MICROPHONE_DELAY_MS = 1000
        private const val ADDITIONAL_MICROPHONE_DELAY_MS = 500
        private const val MINIMUM_MICROPHONE_RETRIES = 4

        // How long to wait for an ACK before informing the user
        private const val INVITE_ACK_TIMEOUT_MS = 30000
    }
}
