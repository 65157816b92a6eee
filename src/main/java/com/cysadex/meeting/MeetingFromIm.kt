package com.cysadex.meeting

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.cysadex.common.InteractivityUtils
import com.cysadex.contacts.AbstractContactDetails
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContextInterface
import com.cysadex.im.ChatHolder
import com.cysadex.im.IMContactLookup
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.meeting.frontend.MeetingInvitationActivity
import us.zoom.sdk.MeetingService

/**
 * A meeting whose invitation was received over IM.
 */
open class MeetingFromIm(context          : EngineContextInterface,
                         meetingService   : MeetingService,
                         meetingProcessor : MeetingProcessor,
                         @JvmField val chatHolder   : ChatHolder?,
                         id               : String,
                         @JvmField val from         : String?,
                         displayName      : String?,
                         private val autoAccept : Boolean,
                         isCallUplift     : Boolean,
                         @JvmField val version      : Int) : Meeting(context, meetingService, meetingProcessor,
                                                                     id, displayName, isCallUplift) {

    /**
     * Whether we are waiting for the host of this meeting to join before
     * attempting to join the meeting.
     */
    @JvmField
    var isAwaitingHost = false

    // If the user doesn't respond to the invitation notification within
    // 5 minutes we reject the invitation.
    private val invitationTimeout = Runnable {
        // Cancelling first, then rejecting, sends a "Reject" message to the inviter with Timeout
        // set to true.
        log.i("Invitation has timed out. Rejecting invitation.")
        cancel()
        reject(true)
    }
    private var handler : Handler? = null
    private val interactivityUtils = InteractivityUtils(context as Context)

    /**
     * The parameters are nullable, but construction fails without them, so later uses of
     * chatHolder and from can rely on them being present.
     */
    init {
        if (chatHolder == null) {
            throw IllegalArgumentException("Unable to start meeting " + id + ": chatHandler cannot be null.")
        }
        if (from == null) {
            throw IllegalArgumentException("Unable to start meeting " + id + ": from cannot be null.")
        }
    }

    /**
     * Handle the host joining this meeting.
     * Attempts to join the meeting if we are waiting for the host, otherwise
     * the message is ignored.
     */
    open fun handleHostJoined() {
        // Host-joined messages only act on a meeting that is waiting for its host. Once this
        // meeting starts joining, the processor rejects any other meetings still waiting.
        if (isAwaitingHost) {
            attemptLoginAndJoin(null)
            meetingProcessor.rejectWaitingMeetings()
        } else {
            log.i("Ignore host join message " + id + " as we aren't waiting for the host")
        }
    }

    override fun onJoinMeeting() {
        // A meeting that is being joined must no longer time out and be rejected.
        handler?.removeCallbacks(invitationTimeout)
        upliftedCall?.setUpliftingToMeeting(true)
    }

    /**
     * User accepted meeting
     */
    fun accept() {
        cancelNotification()
        meetingProcessor.sendSpecialMessage(chatHolder, id, "Accept", false, from, null)
    }

    /**
     * Called when we finished attempting to join the meeting.
     */
    override fun onJoinMeetingComplete() {
        // Peers at version 0 never receive a "Joined" message. Only version 1 and later are told.
        if (version >= 1) {
            meetingProcessor.sendSpecialMessage(chatHolder, id, "Joined", false, from, null)
        }
        cancelNotification()
    }

    /**
     * User rejected meeting
     *
     * @param isTimeout denotes whether this was a timeout rather than an explicit reject
     */
    override fun reject(isTimeout: Boolean) {
        // The base reject runs before the notification is cleared and before the inviter is told,
        // with the Timeout flag saying why.
        super.reject(isTimeout)
        cancelNotification()
        val data = HashMap<String, Any>()
        data["Timeout"] = isTimeout
        meetingProcessor.sendSpecialMessage(chatHolder, id, "Reject", false, from, data)
    }

    /**
     * Handle an incoming invitation to this meeting.
     */
    fun handleInvite() {
        log.i("Starting invitation activity for meeting $this")
        meetingState = Meeting.MeetingState.INVITED
        // The invitation screen opens full screen only when that is allowed. Otherwise the same
        // intent goes into a heads-up notification.
        val useHeadsUpNotification = !interactivityUtils.okToDisplayFullScreenNotification()
        val intent = launchMeetingInvitation(useHeadsUpNotification)

        // This clears any notification left over under id 201 before the new one is built.
        cancelNotification()

        // Look up the inviter's contact details and show the invite notification once they are known.
        val handler = object : AbstractContactDetails() {
            override fun updateContactDetails(context: Context) {
                log.i("Building meeting invite notification for name $name")
                // The id must match the id used in cancelNotification, or the invite
                // notification would never be removed.
                MeetingUtils.showNotification(context,
                        MeetingUtils.NOTIFICATION_INCOMING_INVITATION,
                        context.getString(R.string.meeting_notify_title),
                        context.getString(R.string.meeting_notify_body, name),
                        intent,
                        useHeadsUpNotification,
                        this@MeetingFromIm.id)
            }
        }
        IMContactLookup(context as Context, handler).execute(from)


        // Each invite replaces the handler. The handler runs the timeout on the calling thread's
        // looper after 300000 ms.
        this.handler?.removeCallbacks(invitationTimeout)
        this.handler = Handler()
        this.handler!!.postDelayed(invitationTimeout, INVITE_TIMEOUT_MS.toLong())
    }

    /**
     * Cancel the incoming meeting notification.
     */
    private fun cancelNotification() {
        MeetingUtils.cancelNotification(context as Context, MeetingUtils.NOTIFICATION_INCOMING_INVITATION)
    }

    /**
     * Launch invitation activity.
     *
     * @param useHeadsUpNotification Whether to display a heads up notification.
     * @return The Intent associated of the notification.
     */
    fun launchMeetingInvitation(useHeadsUpNotification: Boolean): Intent {
        log.d("Launch Meeting activity. useHeadsUpNotification $useHeadsUpNotification this $this")
        val intent = Intent(context as Context, MeetingInvitationActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            putExtra("meeting_id", id)
            putExtra("from", from)
        }
        // In heads-up mode the activity is not started here. The intent is only returned so the
        // notification can launch it.
        if (!useHeadsUpNotification) {
            context.startActivity(intent)
        }
        return intent
    }

    /**
     * @return A boolean indicating whether this meeting should be auto-accepted
     */
    fun shouldAutoAccept() = autoAccept

    open fun handleUpliftInvite() {
        accept()
    }

    override fun destroy() {
        super.destroy()
        // A destroyed meeting must not later be rejected by a pending timeout.
        handler?.removeCallbacks(invitationTimeout)
        cancelNotification()
    }

    /**
     * The display name is hashed so that it does not appear in plain text in logs.
     */
    override fun toString() = "<MeetingFromIm: ${hashCode()} ID: $id State: $meetingState " +
                              "Display Name: ${LogHasher.logHasher(displayName)} From: $from " +
                              "Auto-Accept: $autoAccept Call Uplift: $isCallUplift Uplifted Call: $upliftedCall>"

    companion object {
        private val log = Logger(MeetingFromIm::class.java)
        /**
         * 5 * 60 * 1000 = 300000 ms, which is five minutes.
         */
        private const val INVITE_TIMEOUT_MS = 5 * 60 * 1000
    }
}
