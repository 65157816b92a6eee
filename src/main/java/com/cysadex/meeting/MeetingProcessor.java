/*
 * Runs the meeting side of chat. Hidden JSON chat messages carry meeting actions, and
 * handleMessage checks, acknowledges and dispatches each one to a handler that looks up or creates
 * a Meeting in a static map keyed by meeting ID. Each incoming invite is rejected, queued, shown
 * or auto-uplifted, depending on cell-call state, the connected-call count pushed by the observed
 * CallStatusTracker, and any VoIP call or meeting in progress. Scheduled-meeting requests run
 * through ScheduledMeetingsOperation, which logs in first, retries once after relisting meetings
 * and once more with a forced new account. SDK meeting status is stored as it arrives and
 * broadcast as intents, together with whether an invitation is pending.
 */
package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.AccountCallsInfo;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CallStatus;
import com.cysadex.call.CallStatusTracker;
import com.cysadex.call.CellCallStatusChangeReceiver;
import com.cysadex.call.CellCallStatusTracker;
import com.cysadex.call.HoldStatus;
import com.cysadex.call.TrackedCall;
import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.MailboxManager;
import com.cysadex.im.ChatHolder;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.overlay.InCallOverlayRepository;
import com.cysadex.overlay.NativeUpliftState;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.MobileRTCSDKError;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;

public class MeetingProcessor implements MeetingServiceListener,
                                         MeetingInterface,
                                         Observer,
                                         CellCallStatusTracker {
    private final static Logger log = new Logger(MeetingProcessor.class);

    /**
     * Values of the Action field in meeting JSON messages; handleMessage switches on exactly these
     * strings, so a change here changes the wire protocol.
     */
    public static final String ACTION_CANCEL = "Cancel";
    public static final String ACTION_INVITE = "Invite";
    public static final String ACTION_ACCEPT = "Accept";
    public static final String ACTION_REJECT = "Reject";
    public static final String ACTION_HOST_JOINED = "HostJoined";
    public static final String ACTION_JOINED = "Joined";

    /**
     * Only ID sits inside the nested Payload object; every other key is top level. The public keys
     * are optional top-level flags that callers can add through the params map of
     * createSpecialMessage, which copies them into the message root.
     */
    private static final String JSON_PARAM_ID = "ID";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String JSON_PARAM_ACK = "Ack";
    public static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    public static final String JSON_PARAM_IS_CALL_UPLIFT = "CallUplift";
    private static final String JSON_PARAM_PAYLOAD = "Payload";
    private static final String JSON_PARAM_FROM = "From";
    private static final String JSON_PARAM_TO = "To";
    private static final String JSON_PARAM_VERSION = "Version";
    public static final String JSON_PARAM_TIMEOUT = "Timeout";

    /* This is a protocol version number to signify the support of the
     * JOINED message.  It is sent in the JSON_PARAM_VERSION field of
     * meeting messages.  If a message does not contain any version
     * information, it is assumed version 0. In version 0, the ACCEPT
     * message is treated as both an acceptance of the invite and a
     * message saying that the invitee is in the meeting.  In version
     * 2, the ACCEPT and JOINED messages must be explicitly sent by the
     * invitee. The ACCEPT indicates that the invite has been accepted, and
     * the JOINED message indicates that the invitee has joined the meeting.
     */
    private static final int ACCESSION_MEETING_MESSAGE_API_VERSION = 2;

    /*
     * Ignore any meeting messages with client-side timestamps
     * that are older than 9 seconds.
     */
    private static final int MAX_INVITE_DELAY = 9000;

    /* Meeting status defined by SDK */
    private MeetingStatus mMeetingStatus = MeetingStatus.MEETING_STATUS_IDLE;

    /* Queue to handle multiple invitations */
    private final List<MeetingFromIm> mQueue = new LinkedList<MeetingFromIm>();

    /**
     * The four final fields are set once in the constructor; mailboxManager serves both to
     * schedule ad-hoc meetings and to log in to the meeting SDK.
     */
    private final MailboxManager mailboxManager;
    private final MeetingService meetingService;
    private final EngineContextInterface context;
    private final AccountManagementInterface accountInterface;

    /**
     * Changed only in update() from the tracker's AccountCallsInfo and 0 until the first update;
     * it decides native-voice invite rejection, native uplift permission and whether own audio
     * changes are recorded.
     */
    private int numberConnectedCalls;
    /**
     * Stays null until the tracker first reports, so shouldRejectInviteForNativeVoice checks it
     * before reading the call-jump status.
     */
    private AccountCallsInfo accountCallsInfo;

    /**
     * Static, so every MeetingProcessor instance shares one map; all access in this class goes
     * through synchronized (mMeetings), and iterating code copies values first when the loop body
     * may change the map.
     */
    private static final Map<String, Meeting> mMeetings =
            new HashMap<String, Meeting>();

    /**
     * Recorded by the audio listener only while a call is connected, and applied in
     * onCellCallStatusChanged when the cell call ends so the meeting microphone goes back to the
     * mute state the user chose.
     */
    private boolean isMeetingMicrophoneMutedWhileInCall;

    // Whether there is a cell call in progress on this device.
    private boolean inCellCallOnThisDevice;

    /**
     * Resumed when a cell call starts and paused when it ends, so call counts only come in while a
     * cell call is in progress; this processor observes it through update().
     */
    private final CallStatusTracker callStatusTracker;
    // When set, used instead of creating a new CallStatusTracker
    static CallStatusTracker sOverrideTracker;

    /**
     * Wiring order: SDK meeting listener, own-audio listener, call-state receiver for the invite
     * queue, call tracker with this as observer, cell-call receiver, and finally the initial
     * cell-call flag read from the telephony service.
     */
    public MeetingProcessor(EngineContextInterface context,
                            MeetingService meetingService,
                            InMeetingService inMeetingService,
                            MailboxManager mailboxManager) {
        log.i("Create MeetingProcessor");
        this.context = context;
        this.meetingService = meetingService;
        this.mailboxManager = mailboxManager;
        this.accountInterface = context.getAccountManagementInterface();
        // Makes onMeetingStatusChanged the sole writer of mMeetingStatus, which isInMeeting and
        // the other status queries read.
        meetingService.addListener(this);
        // The listener reads numberConnectedCalls when it fires, so it uses the latest count from
        // update() and not the value at construction.
        inMeetingService.addListener(new OnUserAudioStatusChangedListener() {
            @Override
            public void onUserAudioStatusChanged(long userId) {
                // Only our own audio status changes matter, and only while
                // there is a connected call, so that the microphone can be
                // restored to this state when the cell call ends.
                if (inMeetingService.isMyself(userId) &&
                    numberConnectedCalls != 0)
                {
                    // The mute state comes from the MeetingSdk singleton and not from the event's
                    // userId; the userId only filters to our own changes.
                    isMeetingMicrophoneMutedWhileInCall =
                        MeetingSdk.getInstance().isMuted();
                    log.d("User audio status changed, isMuted? ",
                          isMeetingMicrophoneMutedWhileInCall);
                }
            }
        });

        // Changes in VoIP call state start the next queued invitation through
        // CallStateBroadcastReceiver.
        new CallStateBroadcastReceiver().register();
        // newTracker returns the static override when it is set, so every processor then shares
        // that tracker and this processor is added as one more observer.
        callStatusTracker = newTracker(context);
        callStatusTracker.addObserver(this);
        // The receiver is given this processor and reports to onCellCallStatusChanged, which keeps
        // inCellCallOnThisDevice current.
        new CellCallStatusChangeReceiver(this).register();
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        // Seeds the flag from the current telephony state; any state other than idle, such as
        // ringing or off-hook, counts as a cell call.
        inCellCallOnThisDevice =
                telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }


    /**
     * Observer callback from callStatusTracker. Only AccountCallsInfo payloads are used; anything
     * else is logged and leaves the previous count and info in place.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof AccountCallsInfo) {
            accountCallsInfo = (AccountCallsInfo) o;
            numberConnectedCalls = accountCallsInfo.getNumberOfConnectedCalls();
            log.i("Received updated AccountCallsInfo with number of connected calls ",
                  numberConnectedCalls);
        } else {
            log.w("Unexpected update received");
        }
    }

    /**
     * Order of checks: the SDK must be initialised, the message must be fresh and addressed to us,
     * then it is parsed, acknowledged unless it is an ack itself, and dispatched by action. Every
     * failed check drops the message without a reply.
     */
    public void handleMessage(ChatHolder holder, String json, Date sendTime) {
        // Messages are not handled until the Zoom SDK has been initialized.
        if (!isZoomInitialized()) {
            log.e("Zoom SDK not initialized. Not handling message.");
            return;
        }

        // A null sendTime skips the age check. Example: a message sent 10 000 ms ago gives 10 000
        // > 9000 and is dropped, while one exactly 9000 ms old is still handled.
        if (sendTime != null) {
            long sendTimeMs = sendTime.getTime();
            long timeNow = System.currentTimeMillis();

            if (timeNow - sendTimeMs > MAX_INVITE_DELAY) {
                log.i("Ignoring message as it has arrived too late. Sent at ", sendTimeMs);
                return;
            }
        }

        try {
            log.i("Handling message: ", json);
            // Malformed JSON, or a missing To or Payload key, throws JSONException, which the
            // catch at the bottom logs; nothing is sent back in that case.
            JSONObject msg = new JSONObject(json);

            String to = (String) msg.get(JSON_PARAM_TO);

            // To check the message was intended for us (saved address for incoming
            // message may be in different format, for example upper-case)
            String localAddress = getOwnAddress();
            // The comparison ignores case, so "Alice@Host" matches a stored "alice@host"; any
            // other difference in form drops the message.
            if (!localAddress.equalsIgnoreCase(to)) {
                log.e("This message was not intended for us. Not handling message. " +
                      "This address: ", localAddress, " Message sent to: ", to);
                return;
            }

            // The null default makes a missing Action fall into the "no action" branch; optBoolean
            // makes a missing Ack false, so such a message is treated as a request and
            // acknowledged.
            String action = msg.optString(JSON_PARAM_ACTION, null);
            boolean ack = msg.optBoolean(JSON_PARAM_ACK);
            String from = msg.optString(JSON_PARAM_FROM);
            // How the version is read: a missing field gives 0, "2" gives 2, and text that does
            // not parse, such as "v2", is taken as the current protocol version 2.
            String versionStr = msg.optString(JSON_PARAM_VERSION, null);

            int version = 0;
            if (versionStr != null) {
                try {
                    version = Integer.parseInt(versionStr);
                } catch (NumberFormatException e) {
                    log.e("Unable to parse version: ", versionStr);
                    version = ACCESSION_MEETING_MESSAGE_API_VERSION;
                }
            }

            // Payload and ID are read before the action check, so a message without a payload is
            // dropped even when it has no action.
            JSONObject payload = (JSONObject) msg.get(JSON_PARAM_PAYLOAD);
            String id = (String) payload.get(JSON_PARAM_ID);
            if (action != null) {
                if (!ack) {
                    // Acknowledge every message that isn't itself an ack.
                    log.d("Sending ack to ", action, " from ", from);
                    // The ack repeats the same meeting ID and action back to the sender with Ack
                    // true and no extra params. It is sent before dispatch, so the sender gets it
                    // even when the handler then ignores the message.
                    sendSpecialMessage(holder, id, action, true, from, null);
                }

                switch (action) {
                    case ACTION_ACCEPT:
                        handleAcceptAction(id, from, ack, version);
                        break;
                    case ACTION_CANCEL:
                        handleCancelAction(id, from, ack);
                        break;
                    case ACTION_HOST_JOINED:
                        handleHostJoinedAction(id, from, ack);
                        break;
                    case ACTION_INVITE:
                        handleInviteAction(holder, id, from, ack,
                                           msg.optBoolean(JSON_PARAM_AUTO_ACCEPT),
                                           msg.optBoolean(JSON_PARAM_IS_CALL_UPLIFT),
                                           version);
                        break;
                    case ACTION_JOINED:
                        handleJoinedAction(id, from, ack);
                        break;
                    case ACTION_REJECT:
                        handleRejectAction(id, from, ack);
                        break;
                    default:
                        log.e("JSON included unrecognised action: ", msg);
                }
            } else {
                log.e("JSON included no action: ", msg);
            }
        } catch (JSONException e) {
            log.exception("Unable to parse JSON " + json, e);
        }
    }

    /**
     * Reads the MeetingSdk singleton's state on each call; while it is false, handleMessage drops
     * every incoming meeting message.
     */
    protected boolean isZoomInitialized() {
        return MeetingSdk.getInstance().isInitialized();
    }

    // Meetings use a zoom-specific format for events and
    // invitations sent via chat messaging
    JSONObject createSpecialMessage(String meetingId,
                                    String action,
                                    boolean ack,
                                    String to,
                                    Map<String, Object> params) {
        log.d("Creating ", action, " message JSON for ", to, " in conference ", meetingId, ", isAck = ", ack);
        // Builds the wire form: top-level Action, Ack, To, From (our own address) and Version as a
        // string, with the meeting ID nested in Payload. handleMessage reads the same layout back
        // and parses Version with Integer.parseInt.
        JSONObject msg = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            payload.put(JSON_PARAM_ID, meetingId);
            msg.put(JSON_PARAM_ACTION, action);
            msg.put(JSON_PARAM_ACK, ack);
            msg.put(JSON_PARAM_PAYLOAD, payload);
            msg.put(JSON_PARAM_TO, to);
            msg.put(JSON_PARAM_FROM, getOwnAddress());
            msg.put(JSON_PARAM_VERSION, String.valueOf(ACCESSION_MEETING_MESSAGE_API_VERSION));

            // Params are copied after the standard fields, so a param using a reserved key such as
            // To or Action replaces that field in the sent message.
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    msg.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned and sent.
            log.exception("Exception creating message", e);
        }

        return msg;
    }

    void sendSpecialMessage(ChatHolder holder,
                            String meetingId,
                            String action,
                            boolean isAck,
                            String to,
                            Map<String, Object> params) {
        JSONObject msg = createSpecialMessage(meetingId, action, isAck, to, params);
        // The chat body is a fixed prefix followed by the JSON text, so the message travels as a
        // normal chat message that the receiving side picks out.
        String body = "zoom.messaging.vendor.example:" + msg;
        Message m = holder.createMessage();
        // createMessage can return null, and then nothing is sent. Send failures are only logged,
        // so callers cannot tell whether a message went out.
        if (m != null) {
            m.setBody(body);
            try {
                log.i("Sending hidden message ", body);
                holder.sendMessage(m);
            } catch (XMPPException | IllegalStateException e) {
                log.exception("Unable to send message " + m, e);
            }
        } else {
            log.e("Failed to create message for ChatHolder " + holder);
        }
    }

    /**
     * An ack only passes the sender to the meeting. A real invite first clears any older pending
     * invite from the same sender, then creates or reuses the IM meeting, and finally runs a fixed
     * decision ladder to reject, queue, show or auto-uplift it.
     */
    private void handleInviteAction(ChatHolder holder,
                                    String meetingId,
                                    String from,
                                    boolean ack,
                                    boolean autoAccept,
                                    boolean callUplift,
                                    int version) {
        if (ack) {
            log.d("Received ACK for INVITE to ", meetingId, " from ", from);
            // Acks for unknown meeting IDs are ignored.
            Meeting meeting = getMeeting(meetingId);
            if (meeting != null) {
                meeting.handleInviteAck(from);
            }
        } else {
            Meeting meeting = null;
            log.i("Received INVITE with id ", meetingId, " from ", from);

            // If we receive a new meeting invite from a person who is
            // already in the list of meetings we have an invitation for
            // reject the existing invitation in favour of the new one
            synchronized (mMeetings) {
                // Only the first IM meeting from the same sender is taken; the match on from is
                // exact and case-sensitive.
                if (from != null) {
                    for (Meeting eachMeeting : mMeetings.values()) {
                        if (eachMeeting instanceof MeetingFromIm) {
                            if (from.equals(((MeetingFromIm)eachMeeting).from)) {
                                meeting = eachMeeting;
                                break;
                            }
                        }
                    }
                } else {
                    log.e("Received invitation with no from: ", holder);
                }
            }
            // An older invitation is replaced only while it is still INVITED. It is taken out of
            // the queue first, so handleNextInQueue cannot offer it again after it is cancelled.
            if ((meeting != null) && (meeting.getMeetingState() == Meeting.MeetingState.INVITED)) {
                log.i("Clearing up meeting as have other invitation ", meeting, ", from ", from);
                synchronized (mQueue){
                    mQueue.remove(meeting); //just in case we have something in the queue
                }
                meeting.cancel();
            }

            log.d("Creating meeting invitation handler for ID ", meetingId, " from ", from);
            // When an IM meeting with this ID already exists, that object is reused with its
            // stored flags; see createMeetingFromIm.
            MeetingFromIm invitee =
                    createMeetingFromIm(holder, meetingId,
                                        from, autoAccept, callUplift, version);

            // getInstanceOrNull can give null, so the incoming-call check below tests for null
            // before asking about an incoming call.
            PJSUA pjsua = PJSUA.getInstanceOrNull();
            boolean nativeVoiceEnabled =
                    context.getAccountManagementInterface().isNativeVoiceEnabled();

            // The branches run in order and the first match wins: reject during a cell call
            // without Native Voice, reject by the Native Voice rules, queue while another invite
            // is pending, reject while in a meeting, queue while an incoming VoIP call is shown,
            // show the invite, otherwise auto-uplift.
            log.d("InCellCallOnThisDevice? ", inCellCallOnThisDevice);

            // An invite is an uplift of a call when it has the callUplift or
            // autoAccept flag set.
            //
            // Without Native Voice, invites are rejected during a cell call on
            // this device. With Native Voice, invites are rejected when there are
            // too many calls, or a single call that the invite is not an uplift of.
            if (!nativeVoiceEnabled && inCellCallOnThisDevice) {
                log.i("Reject meeting while in a cell call ", invitee);
                // reject(false) is also used for the busy and in-meeting cases below, so the
                // sender gets a rejection in each of them.
                invitee.reject(false);
            } else if (nativeVoiceEnabled &&
                       shouldRejectInviteForNativeVoice(autoAccept, callUplift, from)) {
                log.i("Reject non-uplift meeting invite while in a cell call ", invitee);
                invitee.reject(false);
            } else if (handlingInvite()) {
                // A pending invitation of any kind, including an ad-hoc meeting we started that is
                // still INVITED, makes this invite wait in the queue, which handleNextInQueue
                // works through oldest first.
                log.i("Handling another meeting invitation, queue this for later. ", invitee);
                synchronized (mQueue) {
                    mQueue.add(invitee);
                }
            } else if (isInMeeting()) {
                log.i("Reject meeting while another meeting exists ", invitee);
                invitee.reject(false);
            } else if (pjsua != null && pjsua.isIncomingCall()) {
                log.i("Showing incoming call activity, queue invitation for later. ", invitee);
                // cannot handle multiple streams at same time;
                // need to queue meeting to handle later
                synchronized (mQueue) {
                    // The queued invite is offered again when the call state changes
                    // (CallStateBroadcastReceiver) or when a meeting is rejected or cancelled
                    // (didRejectOrCancelMeeting).
                    mQueue.add(invitee);
                }
            } else if (nativeVoiceEnabled ?
                       shouldShowInviteForNativeVoice(autoAccept, callUplift) :
                       shouldShowInviteForVoIP(autoAccept, callUplift, from, invitee)) {
                log.i("No call to uplift to, pass invitation to meeting object ", invitee);
                // The waiting-state broadcast follows handleInvite, so listeners see the
                // invitation as pending.
                invitee.handleInvite();
                updateMeetingWaitingState();
            } else {
                log.i("Auto-uplifting call to meeting ", invitee);
                // With protocol version 2 or later, joining is left for later and isAwaitingHost
                // is set; older senders do not send the later messages, so the join is tried at
                // once.
                invitee.handleUpliftInvite();

                if(version >= ACCESSION_MEETING_MESSAGE_API_VERSION) {
                    invitee.isAwaitingHost = true;
                } else {
                    invitee.attemptLoginAndJoin(null);
                }
            }
        }
    }

    /**
     * Returns true when more than one call is connected, or exactly one is connected and the
     * invite is not an uplift of that call. With no connected call it returns false. Example: one
     * connected call and an invite with neither flag gives thisIsUplift false, so the result is
     * true.
     */
    private boolean shouldRejectInviteForNativeVoice(boolean autoAccept, boolean callUplift,
                                                     String from) {
        boolean tooManyCalls = numberConnectedCalls > 1;
        boolean inSingleCall = numberConnectedCalls == 1;
        // An invite only counts as an uplift when a cell call is running on this device; the
        // auto-accept or uplift flag alone is not enough.
        boolean thisIsUplift = inCellCallOnThisDevice && (autoAccept || callUplift);
        CallStatus callJumpStatus =
                accountCallsInfo != null ? accountCallsInfo.getCallStatusForCallJump() : null;
        log.d("shouldRejectInviteForNativeVoice. ",
          "TooManyCalls: ", tooManyCalls, ", ",
          "InSingleCall: ", inSingleCall, ", ",
          "ThisIsUplift: ", thisIsUplift, ", ",
          "CallJumpStatus: [", callJumpStatus, "]", ", ",
          "From: ", from);

        boolean isCurrentCall = false;
        // The number is compared only when all four conditions hold; otherwise isCurrentCall stays
        // false, and a single connected call then means rejection.
        if ((from != null) && thisIsUplift && inSingleCall && (callJumpStatus != null)) {
            log.d("Checking to see if native invite should be rejected. from: ", from,
                  ", status: ", callJumpStatus);
            // The from value will be <number>@<domain>,
            // so remove anything after the @ sign
            int pos = from.indexOf('@');
            // Example: from "441234567890@host" gives fromNumber "441234567890", which ends with a
            // remote number of "1234567890", so the invite is treated as coming from the current
            // call.
            String fromNumber;
            if (pos != -1) {
                fromNumber = from.substring(0, pos);
            } else {
                fromNumber = from;
            }
            // Only check whether the invite is from the person we are
            // talking to; the remote number may lack the leading part
            // of the international format.
            if (fromNumber.endsWith(callJumpStatus.remoteNumber)) {
                isCurrentCall = true;
            }
        }

        // Truth table: two or more calls gives true; one call from the same party gives false; one
        // call from another party gives true; no calls gives false.
        return (tooManyCalls || (inSingleCall && !isCurrentCall));
    }

    /**
     * Shows the invite by default. It is hidden only when an active VoIP call exists, the invite
     * has auto-accept set, a call from the sender is found, and that call is active, unmuted and
     * connected. With only callUplift set, the call is still linked but the invite is shown.
     */
    private boolean shouldShowInviteForVoIP(boolean autoAccept, boolean callUplift,
                                            String from, MeetingFromIm invitee) {
        boolean meetingInviteShown = true;

        boolean activeCall = PJSUA.isActiveCall();
        if(activeCall && (autoAccept || callUplift)) {
            TrackedCall call = findUpliftedCall(from);
            if (call != null) {
                // The matched call is linked to the invitation even when the invite is then shown,
                // so later handling can still uplift that call.
                invitee.setUpliftedCall(call);

                // auto accept behaviour. we don't switch SDK if
                // - existing call is on hold or muted
                // - call is not connected
                if ((call.getHoldStatus() == HoldStatus.ACTIVE) &&
                    (!call.isMuted()) &&
                    call.isConnected() && autoAccept) {
                    meetingInviteShown = false;
                }
            }
        }

        return meetingInviteShown;
    }

    /**
     * Acks are only logged. A real HOST_JOINED is passed on only to an existing IM meeting;
     * unknown IDs and other meeting types are logged and ignored.
     */
    private void handleHostJoinedAction(String meetingId,
                                        String from,
                                        boolean ack) {
        if (ack) {
            log.d("Received ACK for HOST JOINED ", meetingId, " from ", from);
        } else {
            log.i("Received HOST JOINED with id ", meetingId, " from ", from);
            Meeting meeting = getMeeting(meetingId);
            if (meeting == null) {
                log.i("Ignoring host join message ", meetingId, " as meeting object doesn't exist");
            } else if (!(meeting instanceof MeetingFromIm)) {
                log.w("Ignoring host join message ", meetingId, " as it isn't an IM meeting");
            } else {
                ((MeetingFromIm)meeting).handleHostJoined();
            }
        }
    }

    /**
     * Goes through the active VoIP calls, turns each remote number into chat addresses, and
     * returns the first call whose addresses contain the sender exactly; null when there is no
     * PJSUA instance or no match.
     */
    private TrackedCall findUpliftedCall(String from) {
        // The engine context's PJSUA is used here, while handleInviteAction reads
        // PJSUA.getInstanceOrNull and the static isActiveCall.
        PJSUA pjsua = context.getPJSUA();
        TrackedCall call = null;
        log.i("Find uplifted call from ", from, " PJSUA is ", pjsua);

        if (pjsua != null) {
            Collection<TrackedCall> activeCalls = pjsua.getActiveCalls();
            for (TrackedCall activeCall: activeCalls) {
                String number = pjsua.getRemoteNumber(activeCall.getCallId());
                // The lookup helper is fetched from the Koin container on each pass; a null
                // address collection skips that call.
                Collection<String> addresses = KoinJavaComponent.get(ChatLookupUtils.class)
                        .chatAddressesFromNumber(number);
                log.i("Looking at call with ", number, " that has chat addresses ", addresses);
                if (addresses != null) {
                    if (addresses.contains(from)) {
                        log.i("Found matching call ", activeCall);
                        call = activeCall;
                        break;
                    }
                }
            }
        }

        log.i("Found uplifted call: ", call);
        return call;
    }

    /**
     * Acks are only logged. A real CANCEL takes a queued IM invitation out of the queue before
     * cancelling it, so the queue cannot offer it again.
     */
    private void handleCancelAction(String meetingId,
                                    String from,
                                    boolean ack) {
        if (ack) {
            log.d("Received ACK for CANCEL for ", meetingId, " from ", from);
        } else {
            log.i("Received CANCEL with id ", meetingId, " from ", from);
            Meeting meeting = getMeeting(meetingId);
            if (meeting != null) {
                // if cancelling a message that is in the queue remove it
                if (meeting instanceof MeetingFromIm) {
                    synchronized (mQueue) {
                        mQueue.remove(meeting);
                    }
                }

                meeting.cancel();
            } else {
                log.e("Received CANCEL for non-existent meeting with ID ", meetingId);
            }
        }
    }

    /**
     * Runs for acks of our own ACCEPT and REJECT messages: if the local meeting with that ID is
     * still INVITED, it is cancelled; meetings in any other state, or unknown IDs, are left alone.
     */
    private void handleMeetingAck(String meetingId) {
        Meeting meeting = getMeeting(meetingId);
        if ((meeting != null) && (meeting.getMeetingState() == Meeting.MeetingState.INVITED)) {
            log.i("Received meeting response for meeting id: ", meetingId, ", cancelling it.");
            meeting.cancel();
        }
    }

    /**
     * Acks go to handleMeetingAck. A real ACCEPT calls handleAccept, and for version 0 also
     * handleJoined. Example: an ACCEPT with no Version field gives version 0, so both run; one
     * with Version "2" only records the acceptance and waits for JOINED.
     */
    private void handleAcceptAction(String meetingId,
                                    String from,
                                    boolean ack,
                                    int version) {
        if (ack) {
            log.d("Received ACK for ACCEPT for ", meetingId, " from ", from);
            handleMeetingAck(meetingId);
        } else {
            log.i("Received ACCEPT with id ", meetingId, " from ", from);
            Meeting meeting = getMeeting(meetingId);
            if (meeting != null) {
                meeting.handleAccept(from);
                // Only exactly 0 is treated as the old protocol; version 1 gets the version 2
                // handling.
                if (version == 0) {
                    // Old clients do not know about the JOINED
                    // message, so treat the ACCEPT message as a JOINED
                    // for them.
                    log.i("Client does not support JOINED message, so treating ACCEPT as JOINED.");
                    meeting.handleJoined(from);
                }
            } else {
                log.e("Received ACCEPT for non-existent meeting id ", meetingId, " from ", from);
            }
        }
    }

    /**
     * Acks are only logged; a real JOINED is passed to the meeting, and unknown IDs are logged.
     */
    private void handleJoinedAction(String meetingId,
                                    String from,
                                    boolean ack) {
        if (ack) {
            log.d("Received ACK for JOINED for ", meetingId, " from ", from);
        } else {
            log.i("Received JOINED with id ", meetingId, " from ", from);
            Meeting meeting = getMeeting(meetingId);
            if (meeting != null) {
                meeting.handleJoined(from);
            } else {
                log.e("Received JOINED for non-existent meeting id ", meetingId, " from ", from);
            }
        }
    }

    /**
     * Acks go to handleMeetingAck like ACCEPT acks; a real REJECT passes the sender to the
     * meeting.
     */
    private void handleRejectAction(String meetingId,
                                    String from,
                                    boolean ack) {
        if (ack) {
            log.d("Received ACK for REJECT for ", meetingId, " from ", from);
            handleMeetingAck(meetingId);
        } else {
            log.i("Received REJECT with id ", meetingId, " from ", from);
            Meeting meeting = getMeeting(meetingId);
            if (meeting != null) {
                meeting.handleReject(from);
            } else {
                log.e("Received REJECT for non-existent meeting id ", meetingId, " from ", from);
            }
        }
    }

    /**
     * The queue is copied and cleared under its lock, and the rejections run after the lock is
     * released, so any call back into queue handling finds the queue empty. After that, every
     * meeting still INVITED in the map is rejected as well.
     */
    protected void rejectWaitingMeetings() {
        log.i("Rejecting queued meetings: ", mQueue);
        List<Meeting> queueCopy;
        synchronized (mQueue) {
            queueCopy = new ArrayList<Meeting>(mQueue);
            mQueue.clear();
        }
        for (Meeting m: queueCopy) {
            m.reject(false);
        }

        // The copy allows entries to be removed during the loop. The map lock stays held, and Java
        // monitors are reentrant, so calls back into getMeeting or removeMeeting from this thread
        // do not block.
        synchronized (mMeetings) {
            ArrayList<Meeting> meetingsCopy =
                    new ArrayList<Meeting>(mMeetings.values());
            for (Meeting m : meetingsCopy) {
                if (m.getMeetingState() == Meeting.MeetingState.INVITED) {
                    log.i("Rejecting invite for meeting: ", m);
                    m.reject(false);
                }
            }
        }
    }

    /**
     * The public form always creates a meeting that is not an uplift.
     */
    @Override
    public void createMeeting(final MeetingCallback callback) {
        createMeeting(callback, false);
    }

    /**
     * Asks the work request manager to schedule the meeting, and on success creates the local
     * object: MeetingNativeInitiator for a Native Voice uplift, MeetingAdHoc otherwise. A missing
     * account or password reports MeetingError.UNKNOWN at once; the callback may be null.
     */
    private void createMeeting(final MeetingCallback callback, final boolean isUplift) {
        log.i("Creating new meeting for ", callback, " is uplift? ", isUplift);

        try {
            mailboxManager.findWorkRequestManager().scheduleMeeting(new MeetingCallback() {
                @Override
                public void onSuccess(final String id) {
                    log.i("Meeting successfully scheduled, ID: ", id);

                    Meeting meeting;
                    boolean nativeVoiceEnabled =
                            context.getAccountManagementInterface().isNativeVoiceEnabled();
                    if (isUplift && nativeVoiceEnabled) {
                        meeting = new MeetingNativeInitiator(context, meetingService,
                                                             MeetingProcessor.this, id,
                                                             getDisplayName(), true);
                    } else {
                        meeting = new MeetingAdHoc(context, meetingService,
                                                   MeetingProcessor.this, id,
                                                   getDisplayName(), isUplift);
                    }
                    // The meeting is stored before the caller's callback runs, so the callback can
                    // already find it through getMeeting(id).
                    synchronized (mMeetings) {
                        mMeetings.put(id, meeting);
                    }
                    if (callback != null) {
                        callback.onSuccess(id);
                    }
                }

                @Override
                public void onFailure(MeetingError error) {
                    log.e("failed to create meeting", error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        } catch (AccountDoesNotExistException | AccountNeedsPasswordException e) {
            log.e("Could not create meeting since work request manager could not be found", e);
            if (callback != null) {
                callback.onFailure(MeetingError.UNKNOWN);
            }
        }
    }

    /**
     * Thin wrapper so meeting classes can log in through the processor's account and mailbox
     * objects; createNewZoomAccount asks the SDK wrapper to make a new account.
     */
    void ensureLoggedIn(final MeetingSdk.LoginCallback callback, boolean createNewZoomAccount) {
        MeetingSdk.getInstance().ensureLoggedIn(accountInterface, mailboxManager,
                                                callback, createNewZoomAccount);
    }

    /**
     * Template for pre-meeting requests. A subclass's attempt() starts one async PreMeetingService
     * call and returns whether it was accepted; the subclass also overrides the matching callback,
     * removes itself as listener and reports. A failed attempt is retried once after listMeeting,
     * and a listed error restarts the whole operation once with a forced new account.
     */
    private abstract class ScheduledMeetingsOperation
            implements PreMeetingServiceListener {
        protected abstract boolean attempt();

        private final Logger log = new Logger(ScheduledMeetingsOperation.class);
        private final String mName;
        /**
         * Null until login succeeds in performOperation; attempt() and the callbacks rely on it
         * being set.
         */
        PreMeetingService mPreMeetingService;
        /**
         * Once true it is never reset, which limits the forced-new-account retry in handleError to
         * one per operation.
         */
        private boolean mForceCreateNewZoomAccount;
        private final MeetingErrorCallback callback;

        ScheduledMeetingsOperation(String name, MeetingErrorCallback callback) {
            super();
            mName = name;
            this.callback = callback;
        }

        /**
         * Each run logs in again, fetches the pre-meeting service, registers this operation as
         * listener and makes the first attempt; a retry after handleError repeats all of these
         * steps.
         */
        void performOperation() {
            log.i("Attempting to authenticate for operation ", mName);

            MeetingProcessor.this.ensureLoggedIn(new MeetingSdk.LoginCallback() {
                @Override
                public void onSuccess() {
                    log.i("Attempting to perform operation ", mName);
                    mPreMeetingService =
                            MeetingSdk.getInstance().getPreMeetingService();
                    // A null service is reported as NOT_AUTHENTICATED, which is in handleError's
                    // retry set, so the first time it triggers one forced-new-account retry.
                    if (mPreMeetingService != null) {
                        mPreMeetingService.addListener(ScheduledMeetingsOperation.this);
                        if(attempt()) {
                            log.i("Waiting for callback for operation ",
                                  mName, "...");
                        } else {
                            logError("PreMeetingService method returned false in first attempt");
                            tryReattempt();
                        }
                    } else {
                        logError("PreMeetingService null");
                        handleError(MeetingError.NOT_AUTHENTICATED);
                    }
                }

                @Override
                public void onFailure(MeetingError error) {
                    logError("Failed to authenticate");
                    // Login failures also go through handleError, so a listed error gets one retry
                    // with a forced new account.
                    handleError(error);
                }
            }, mForceCreateNewZoomAccount);
        }

        /**
         * After the first failed attempt of any PreMeetingService method,
         * run listMeeting and try again once it has completed.
         */
        private void tryReattempt() {
            // The one-time listener removes itself on the first list callback and then tries
            // again; if the second attempt is also refused, the main listener is removed too and
            // ZOOM_SDK_ERROR is reported.
            log.i("Reattempting operation ", mName);
            //Add a different listener, just used to get the callback from listMeeting()
            mPreMeetingService.addListener(new PreMeetingServiceListener() {
                @Override
                public void onListMeeting(int errorCode, List<Long> list) {
                    mPreMeetingService.removeListener(this);
                    if (attempt()) {
                        log.i("Waiting for callback for operation ",
                              mName, "...");
                    } else {
                        logError("PreMeetingService method returned false in second attempt");
                        mPreMeetingService.removeListener(ScheduledMeetingsOperation.this);
                        handleError(MeetingError.ZOOM_SDK_ERROR);
                    }
                }

                // Rest of these unused methods are to implement the interface
                @Override
                public void onScheduleMeeting(int i, long l) {}
                @Override
                public void onUpdateMeeting(int i, long l) {}
                @Override
                public void onDeleteMeeting(int i) {}
            });
            // The temporary listener is added before listMeeting is called, so the list callback
            // reaches it.
            mPreMeetingService.listMeeting();
        }

        /**
         * The base callbacks only log. Subclasses override the one for their request and call
         * super to keep this logging.
         */
        @Override
        public void onListMeeting(int errorCode, List<Long> list) {
            log.i("onListMeeting called for operation ", mName);
        }

        @Override
        public void onScheduleMeeting(int i, long l) {
            log.i("onScheduleMeeting called for operation ", mName);
        }

        @Override
        public void onUpdateMeeting(int i, long l) {
            log.i("onUpdateMeeting called for operation ", mName);
        }

        @Override
        public void onDeleteMeeting(int i) {
            log.i("onDeleteMeeting called for operation ", mName);
        }

        /**
         * Maps the SDK's numeric error code to a MeetingError before the shared retry-or-fail
         * logic runs.
         */
        void handleError(int zoomError) {
            logError("Zoom SDK error " + zoomError);

            MeetingError error =
                MeetingError.fromZoomError(zoomError);

            handleError(error);
        }

        /**
         * These errors are treated as ones a fresh account may cure. Example: a first
         * INVALID_TOKEN sets the flag and runs performOperation again, and a second INVALID_TOKEN
         * goes to callback.onFailure; an error not in the set fails at once.
         */
        private void handleError(MeetingError error) {
            EnumSet<MeetingError> errorTypes = EnumSet.of(
                MeetingError.INVALID_TOKEN,
                MeetingError.UNKNOWN,
                MeetingError.UNKNOWN_CALL,
                MeetingError.ACCESSION_LOGGED_OUT,
                MeetingError.NOT_AUTHENTICATED,
                MeetingError.ZOOM_SDK_ERROR,
                MeetingError.UNEXPECTED_LOGOUT
            );

            if (!mForceCreateNewZoomAccount && errorTypes.contains(error)) {
                log.i("Forcing new account creation, retrying operation ", mName);
                mForceCreateNewZoomAccount = true;
                performOperation();
            } else {
                callback.onFailure(error);
            }
        }

        private void logError(String error) {
            log.e("Failed to perform operation ", mName, ": ", error);
        }
    }

    /**
     * Fills a new item when item is null, or updates the one passed in. Duration is (end − start)
     * / 60 000 as whole minutes, truncated: 5 400 000 ms gives 90, and 90 500 ms gives 1.
     */
    private MeetingItem getMeetingItem(PreMeetingService preMeetingService,
            ScheduledMeetingInterface meeting, MeetingItem item) {
        long startTime = meeting.getStartTime();
        ScheduledMeetingInterface.AudioOption audioOption = meeting.getAudioOption();
        if (item == null) {
            item = preMeetingService.createScheduleMeetingItem();
        }

        MeetingItem.AudioType audioType = null;
        // The three audio options map one to one; any other value leaves audioType null, which is
        // then set on the item.
        switch (audioOption) {
            case VOIP_ONLY:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_VOIP;
                break;
            case TELEPHONE_ONLY:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_TELEPHONY;
                break;
            case BOTH:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_VOIP_AND_TELEPHONEY;
                break;
        }

        item.setMeetingTopic(meeting.getTopic());
        item.setStartTime(startTime);
        item.setDurationInMinutes((int) ((meeting.getEndTime() - startTime) / 60000));
        item.setCanJoinBeforeHost(meeting.joinBeforeHost());
        item.setPassword(meeting.getPassword());
        item.setHostVideoOff(meeting.isHostVideoOff());
        item.setAttendeeVideoOff(meeting.isParticipantVideoOff());
        // setUsePmiAsMeetingID is called twice, and the later call with the meeting's own setting
        // is the one that stays in effect.
        item.setUsePmiAsMeetingID(false);
        item.setTimeZoneId(meeting.getTimeZoneId());
        item.setAudioType(audioType);
        // The recurrence is passed as 1 when recurring and 0 otherwise.
        item.setRepeatType(meeting.isRecurring() ? 1 : 0);
        item.setUsePmiAsMeetingID(meeting.usePersonalMeetingId());

        return item;
    }

    /**
     * attempt() builds a new item and submits it; only SUCCESS counts as accepted. In the
     * callback, code 0 re-reads the created meeting by its returned numeric ID, a missing item
     * reports ZOOM_SDK_ERROR, and a non-zero code goes through handleError, which may retry.
     */
    @Override
    public void scheduleMeeting(final ScheduledMeetingInterface meeting,
                                final ScheduleMeetingCallback callback) {
        ScheduledMeetingsOperation operation =
            new ScheduledMeetingsOperation("scheduleMeeting", callback) {
                @Override
                protected boolean attempt() {
                    MeetingItem item = getMeetingItem(mPreMeetingService,
                                                      meeting,
                                                      null);

                    PreMeetingService.ScheduleOrEditMeetingError e =
                        mPreMeetingService.scheduleMeeting(item);

                    if (e == PreMeetingService.ScheduleOrEditMeetingError.SUCCESS) {
                        return true;
                    }
                    log.e("scheduleMeeting failed with error: ", e);
                    return false;
                }

                @Override
                public void onScheduleMeeting(int errorCode, long id) {
                    super.onScheduleMeeting(errorCode, id);

                    // The listener is removed before reporting, so later SDK callbacks no longer
                    // reach this operation; a retry from handleError adds it again in
                    // performOperation.
                    mPreMeetingService.removeListener(this);

                    if (errorCode == 0) {
                        log.i("Successfully scheduled meeting");
                        ScheduledMeetingInterface scheduledMeeting =
                                getScheduledMeeting(Long.toString(id));
                        if (scheduledMeeting != null) {
                            callback.onSuccess(scheduledMeeting);
                        } else {
                            callback.onFailure(MeetingError.ZOOM_SDK_ERROR);
                        }
                    } else {
                        handleError(errorCode);
                    }
                }
            };

        operation.performOperation();
    }

    /**
     * Edits an existing item and reports the stored result the same way scheduling does. The ID is
     * fixed when the operation is built: personal-meeting-ID meetings use their original meeting
     * number, others their own ID.
     */
    @Override
    public void editScheduledMeeting(final ScheduledMeetingInterface meeting, final ScheduleMeetingCallback callback) {
        ScheduledMeetingsOperation operation =
                new ScheduledMeetingsOperation("editScheduledMeeting", callback) {
                    private final String id =
                            meeting.usePersonalMeetingId() ?
                                    meeting.getOriginalMeetingNumber() :
                                    meeting.getId();

                    @Override
                    protected boolean attempt() {
                        // The ID must be numeric or parseLong throws. If no item is found, the
                        // null goes to getMeetingItem, which then creates a fresh item from the
                        // meeting's fields.
                        MeetingItem item = mPreMeetingService.getMeetingItemByUniqueId(Long.parseLong(id));
                        item = getMeetingItem(mPreMeetingService, meeting, item);

                        PreMeetingService.ScheduleOrEditMeetingError e = mPreMeetingService.editMeeting(item);

                        if (e == PreMeetingService.ScheduleOrEditMeetingError.SUCCESS) {
                            return true;
                        }
                        log.e("editScheduledMeeting failed with error: ", e);
                        return false;
                    }

                    @Override
                    public void onUpdateMeeting(int errorCode, long id) {
                        super.onUpdateMeeting(errorCode, id);

                        mPreMeetingService.removeListener(this);

                        if (errorCode == 0) {
                            log.i("Successfully edited meeting");
                            ScheduledMeetingInterface scheduledMeeting = getScheduledMeeting(Long.toString(id));
                            if(scheduledMeeting != null) {
                                callback.onSuccess(scheduledMeeting);
                            } else {
                                callback.onFailure(MeetingError.ZOOM_SDK_ERROR);
                            }
                        } else {
                            handleError(errorCode);
                        }
                    }
                };

        operation.performOperation();
    }

    /**
     * Deletes by numeric ID and calls onSuccess with no data when the SDK reports code 0; other
     * codes go through handleError.
     */
    @Override
    public void cancelScheduledMeeting(final String id, final CancelScheduledMeetingCallback callback) {
        ScheduledMeetingsOperation operation =
                new ScheduledMeetingsOperation("cancelScheduledMeeting", callback) {
                    @Override
                    protected boolean attempt() {
                        MobileRTCSDKError e = mPreMeetingService.deleteMeeting(Long.parseLong(id));
                        if (e == MobileRTCSDKError.SDKERR_SUCCESS) {
                            return true;
                        }
                        log.e("cancelScheduledMeeting failed with error: ", e);
                        return false;
                    }

                    @Override
                    public void onDeleteMeeting(int errorCode) {
                        super.onDeleteMeeting(errorCode);

                        mPreMeetingService.removeListener(this);
                        if (errorCode == 0) {
                            log.i("Successfully deleted meeting");
                            callback.onSuccess();
                        } else {
                            handleError(errorCode);
                        }
                    }
                };

        operation.performOperation();
    }

    /**
     * Lists every meeting number, loads each item and returns them in SDK order, leaving out the
     * SDK's own personal meeting.
     */
    @Override
    public void getScheduledMeetings(final ScheduledMeetingsCallback callback) {
        ScheduledMeetingsOperation operation =
                new ScheduledMeetingsOperation("getScheduledMeetings", callback) {
                    @Override
                    protected boolean attempt() {
                        MobileRTCSDKError e = mPreMeetingService.listMeeting();
                        if (e == MobileRTCSDKError.SDKERR_SUCCESS) {
                            return true;
                        }
                        log.e("getScheduledMeetings failed with error: ", e);
                        return false;
                    }

                    @Override
                    public void onListMeeting(int errorCode, List<Long> meetingNumbers) {
                        super.onListMeeting(errorCode, meetingNumbers);

                        mPreMeetingService.removeListener(this);
                        if (errorCode == 0) {
                            log.i("Successfully retrieved scheduled meetings");

                            // The result list is sized to the full count, but holds fewer entries
                            // when personal meetings are skipped.
                            int numMeetings = meetingNumbers.size();
                            ArrayList<ScheduledMeetingInterface> resultList =
                                new ArrayList<>(numMeetings);

                            for(int i = 0; i < numMeetings; i++) {
                                Long id = meetingNumbers.get(i);
                                MeetingItem meetingItem = mPreMeetingService.getMeetingItemByUniqueId(id);
                                // Don't show ZOOM's auto-generated personal meeting
                                if (!meetingItem.isPersonalMeeting()) {
                                    resultList.add(new ScheduledMeetingImpl(meetingItem));
                                }
                            }
                            callback.onSuccess(resultList);
                        } else {
                            handleError(errorCode);
                        }
                    }
                };

        operation.performOperation();
    }

    /**
     * Synchronous lookup with no login or retry; it returns null when the pre-meeting service is
     * missing or the ID is unknown, and a non-numeric ID throws NumberFormatException.
     */
    @Override
    public ScheduledMeetingInterface getScheduledMeeting(String id) {
        PreMeetingService preMeetingService = MeetingSdk.getInstance().getPreMeetingService();

        if (preMeetingService != null) {
            MeetingItem meetingItem = preMeetingService.getMeetingItemByUniqueId(Long.parseLong(id));
            if (meetingItem != null) {
                return new ScheduledMeetingImpl(meetingItem);
            }
        }

        return null;
    }

    /**
     * After the invitations are sent, the user is taken back to the meeting if it is joined and
     * running; an ad-hoc meeting we started waits for invitees; any other meeting is joined.
     * Unknown IDs are only logged.
     */
    @Override
    public void inviteParticipants(String meetingId, Set<IMRecipient> recipients) {
        log.i("Attempting to invite ", recipients, " to meeting with ID: ", meetingId);
        AnalyticsAgent.logEvent("Inviting participants to Meeting", "From", "Contact");
        Meeting meeting = getMeeting(meetingId);
        if (meeting != null) {
            meeting.invite(recipients);

            // The meeting must be JOINED and the SDK must report connecting or in meeting; see
            // isInMeeting(Meeting).
            if (isInMeeting(meeting)) {
                log.i("Returning to meeting: ", meetingId);
                returnToMeeting();
            } else if (meeting instanceof MeetingAdHoc) {
                // This is the initiator re-joining their ad-hoc meeting
                log.i("Waiting for invitees to join meeting: ", meetingId);
                ((MeetingAdHoc) meeting).waitForMeeting();
            } else {
                log.i("Joining meeting: ", meetingId);
                joinExistingMeeting(meetingId);
            }
        } else {
            log.e("Attempting to invite participants to non-existent meeting: ", meetingId);
        }
    }

    /**
     * Unknown meeting IDs are ignored silently.
     */
    @Override
    public void dialOut(String meetingId, IMRecipient recipient) {
        log.i("Dial-out from meeting with ID: ", meetingId);
        Meeting meeting = getMeeting(meetingId);
        if (meeting != null) {
            meeting.dialOut(recipient);
        }
    }

    @Override
    public void cancelDialOut(String meetingId) {
        log.i("Cancel dial-out from meeting with ID: ", meetingId);
        Meeting meeting = getMeeting(meetingId);
        if (meeting != null) {
            meeting.cancelDialOut();
        }
    }

    /**
     * Returns null for an unknown meeting as well as when the meeting has no dial-out.
     */
    @Override
    public DialOut getDialOut(String meetingId) {
        Meeting meeting = getMeeting(meetingId);
        return meeting != null ? meeting.getDialOut() : null;
    }

    /**
     * Returns the CallUplifter that is also passed to createMeeting as the callback, or null after
     * reporting failure to callback synchronously. Native Voice needs exactly one connected call
     * running on this device; VoIP needs a call manager and a tracked call for callId.
     */
    @Override
    public MeetingUpliftAttempt upliftCall(String telNumber, Integer callId,
                                           MeetingCallback callback) {
        CallUplifter uplifter = null;
        log.i("Uplift call from ", telNumber);
        boolean nativeVoiceEnabled =
                context.getAccountManagementInterface().isNativeVoiceEnabled();

        if (nativeVoiceEnabled) {
            // Native uplift is only allowed for a single connected call
            // that is in progress on this device.
            if ((numberConnectedCalls != 1) || !inCellCallOnThisDevice) {
                callback.onFailure(MeetingError.NOT_PERMITTED);
            } else {
                log.d("Native uplift allowed");
                // The overlay switches to STARTING_MEETING before scheduling starts, so it already
                // shows progress while the meeting is requested.
                KoinJavaComponent.get(InCallOverlayRepository.class).setUpliftState(NativeUpliftState.STARTING_MEETING);

                // There is no tracked call for native calls.
                uplifter = new CallUplifter(telNumber, callback, null, this);
                createMeeting(uplifter, true);
            }
        } else {
            CallManagerInterface callManager = context.getCallManager();
            TrackedCall call = null;
            if ((callManager != null) && (callId != null)) {
                call = callManager.getCall(callId);
            }

            // A null callId gives call null, so it fails with UNKNOWN_CALL just like an unknown
            // ID.
            if ((callManager == null) || (call == null)) {
                callback.onFailure(MeetingError.UNKNOWN_CALL);
            } else {
                uplifter = new CallUplifter(telNumber, callback, call, this);
                createMeeting(uplifter, true);
            }
        }

        return uplifter;
    }

    /**
     * Only MeetingAdHoc objects are cancelled here; an unknown ID, and any other meeting type,
     * only log.
     */
    @Override
    public void cancelMeeting(String meetingId) {
        log.i("Attempting to cancel meeting with ID: ", meetingId);
        Meeting meeting = getMeeting(meetingId);
        if (meeting instanceof MeetingAdHoc) {
            meeting.cancel();
        } else {
            log.e("Attempted to cancel non-existent meeting: ", meetingId);
        }
    }

    /**
     * URL joins follow the same path as ID joins, with the screen name and handler passed on.
     */
    public void joinMeetingFromUrl(final String meetingId, final String screenName, final MeetingHandler callback) {
        joinMeetingFromId(meetingId, screenName, callback);
    }

    @Override
    public void joinScheduledMeeting(final String meetingId) {
        joinMeetingFromId(meetingId, getDisplayName(), null);
    }

    /**
     * Creates or reuses the meeting for this ID and starts login and join, then rejects every
     * queued and pending invitation so none of them competes with this meeting.
     */
    private void joinMeetingFromId(final String meetingId, final String screenName, final MeetingHandler callback) {
        log.d("Joining new meeting with id ", meetingId, " and name: ", screenName);
        Meeting meeting = createMeetingFromId(meetingId, screenName);
        meeting.attemptLoginAndJoin(callback);
        rejectWaitingMeetings();
    }

    /**
     * An IM invitation is accepted before the join attempt. Waiting invitations are rejected even
     * when the meeting ID is unknown.
     */
    public void joinExistingMeeting(final String meetingId) {
        log.d("Joining existing meeting with id ", meetingId);
        Meeting meeting = getMeeting(meetingId);
        if (meeting == null) {
            log.w("Unable to join meeting ", meetingId, " as meeting object doesn't exist");
        } else {
            if (meeting instanceof MeetingFromIm) {
                ((MeetingFromIm)meeting).accept();
            }
            meeting.attemptLoginAndJoin(null);
        }
        rejectWaitingMeetings();
    }

    public void rejectMeeting(String meetingId) {
        log.d("Rejecting meeting with id ", meetingId);
        Meeting meeting = getMeeting(meetingId);
        if (meeting == null) {
            log.w("Unable to reject meeting for id ", meetingId);
        } else {
            meeting.reject(false);
        }
    }

    /**
     * Called by meetings after a reject or cancel: it broadcasts the waiting state first, then
     * offers the next queued invitation.
     */
    void didRejectOrCancelMeeting() {
        updateMeetingWaitingState();
        handleNextInQueue();
    }

    /**
     * Removing an unknown ID does nothing except log a null meeting.
     */
    void removeMeeting(String id) {
        log.i("Removing meeting with id ", id);
        synchronized (mMeetings) {
            Meeting meeting = mMeetings.remove(id);
            log.i("Removed meeting ", meeting);
        }
    }

    /**
     * One object per ID: an existing meeting of any type is returned unchanged and screenName is
     * ignored; otherwise a plain non-uplift Meeting is stored.
     */
    Meeting createMeetingFromId(String id, String screenName) {
        synchronized (mMeetings) {
            Meeting meeting = mMeetings.get(id);
            if (meeting != null) {
                log.w("Meeting already exists: ", meeting);
            } else {
                log.d("Creating meeting object for ", id);
                meeting = new Meeting(context,
                                      meetingService,
                                      MeetingProcessor.this,
                                      id,
                                      screenName,
                                      false /* uplift*/);
                mMeetings.put(id, meeting);
            }
            return meeting;
        }
    }

    /**
     * An existing IM meeting with this ID is returned with its stored flags. An existing meeting
     * of another type is replaced in the map by a new IM meeting. MeetingNativeReceiver is chosen
     * only when callUplift is set and Native Voice is on; autoAccept alone does not choose it.
     */
    MeetingFromIm createMeetingFromIm(ChatHolder holder,
                                      String id,
                                      String from,
                                      boolean autoAccept,
                                      boolean callUplift,
                                      int version) {
        synchronized (mMeetings) {
            MeetingFromIm meeting = null;
            Meeting m = mMeetings.get(id);
            if (m != null) {
                if (m instanceof MeetingFromIm) {
                    log.w("Meeting already exists: ", m);
                    meeting = (MeetingFromIm) m;
                } else {
                    log.w("Meeting already exists, but is of the wrong type: ", m);
                }
            }

            if (meeting == null) {
                log.d("Creating meeting object for ", id);
                boolean nativeVoiceEnabled =
                        context.getAccountManagementInterface().isNativeVoiceEnabled();
                meeting = callUplift && nativeVoiceEnabled ?
                            new MeetingNativeReceiver(context,
                                                      meetingService,
                                                      MeetingProcessor.this,
                                                      holder, id,
                                                      from, getDisplayName(),
                                                      autoAccept, true /* uplift */, version) :
                            new MeetingFromIm(context,
                                              meetingService,
                                              MeetingProcessor.this,
                                              holder, id,
                                              from, getDisplayName(),
                                              autoAccept, callUplift, version);
                mMeetings.put(id, meeting);
            }

            return meeting;
        }
    }

    /**
     * Reads under the map lock; null for an unknown ID.
     */
    Meeting getMeeting(String id) {
        synchronized (mMeetings) {
            return mMeetings.get(id);
        }
    }

    /**
     * Our chat address from configuration; handleMessage compares it with To, and
     * createSpecialMessage puts it in From.
     */
    protected String getOwnAddress() {
        return Constants.getString("im_address", "");
    }

    /**
     * Fallback chain: the account display name, then the formatted mailbox number, then the
     * configured default name. With no account interface it goes straight to the default.
     */
    private String getDisplayName() {
        String displayName = accountInterface != null ? accountInterface.getDisplayName() : null;

        if (displayName == null && accountInterface != null) {
            displayName = KoinJavaComponent.<PhoneNumbers>get(PhoneNumbers.class)
                  .formatNumberToDisplay(accountInterface.getMailboxNumber());
        }

        return displayName != null ? displayName : Constants.getString("accession meeting display name");
    }

    /**
     * Only IM invitations still in INVITED are rejected; joined meetings and ad-hoc meetings are
     * kept. The copy lets reject change the map during the loop.
     */
    public void onIMLogout() {
        log.d("onIMLogout called");
        Map<String, Meeting> listCopy;
        synchronized (mMeetings) {
            listCopy = new HashMap<String, Meeting>(mMeetings);
        }
        for (Meeting m : listCopy.values()) {
            if (Meeting.MeetingState.INVITED.equals(m.getMeetingState()) &&
                m instanceof MeetingFromIm) {
                // reject waiting meetings and clear down;
                m.reject(false);
            }
        }
    }

    /**
     * The meeting list is cleared before the SDK logout.
     */
    public void onAccountLogout() {
        log.d("onAccountLogout called");
        clearMeetingList();
        MeetingSdk.getInstance().logout();
    }

    /**
     * Destruction uses the same path as an account logout.
     */
    public void onDestroy() {
        log.d("onDestroy called");
        onAccountLogout();
    }

    /**
     * Invitations still in INVITED are answered: ad-hoc meetings we started are cancelled,
     * received invitations are rejected. Meetings in any other state are destroyed.
     */
    public void clearMeetingList() {
        log.i("Clearing meeting list");

        // reject/cancel all pending meetings and destroy the rest
        Map<String, Meeting> listCopy;
        synchronized (mMeetings) {
            listCopy = new HashMap<String, Meeting>(mMeetings);
        }
        for (Meeting m : listCopy.values()) {
            if (Meeting.MeetingState.INVITED.equals(m.getMeetingState())) {
                if (m instanceof MeetingAdHoc) {
                    m.cancel();
                } else {
                    m.reject(false);
                }
            } else {
                m.destroy();
            }
        }
    }

    /**
     * Launch the Zoom meeting activity if we are already in a meeting,
     * otherwise use an appropriate method to return to a meeting if one
     * exists.
     */
    @Override
    public void returnToMeeting() {
        // Reopens the SDK meeting screen when a meeting is connecting or running. Otherwise it
        // takes the first INVITED meeting found, in HashMap order, and shows its invitation or
        // waiting screen.
        if (isInMeeting()) {
            log.i("Returning to active meeting");
            meetingService.returnToMeeting(context);
        } else {
            Meeting meeting = null;
            synchronized (mMeetings) {
                for (Meeting m : mMeetings.values()) {
                    if (m.getMeetingState() == Meeting.MeetingState.INVITED) {
                        meeting = m;
                        break;
                    }
                }
                if (meeting == null) {
                    log.e("Asked to return to a meeting, but none exists ", mMeetings);
                }
            }
            if (meeting != null) {
                if (meeting instanceof MeetingFromIm) {
                    ((MeetingFromIm)meeting).launchMeetingInvitation(false);
                } else if (meeting instanceof MeetingAdHoc) {
                    ((MeetingAdHoc) meeting).waitForMeeting();
                } else {
                    log.w("Non-IM meeting in INVITED state: ", meeting);
                }
            }
        }
    }

    /* MeetingServiceListener Interface */
    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus,
            int errorCode, int internalConstant) {
        // Stores the latest SDK status that the status queries read. Analytics are logged only for
        // in-meeting and idle, the status broadcast goes out on every change, and the waiting
        // state is rebroadcast only when a meeting starts or ends.
        log.i("onMeetingStatusChanged ", meetingStatus);
        this.mMeetingStatus = meetingStatus;

        if (mMeetingStatus == MeetingStatus.MEETING_STATUS_INMEETING) {
            AnalyticsAgent.logEvent("Meeting Started");
        } else if (mMeetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
            AnalyticsAgent.logEvent("Meeting ended");
        }

        // Broadcast the updated meeting status.
        updateMeetingStatus();

        // Broadcast the meeting waiting state when a meeting starts or ends.
        if (mMeetingStatus == MeetingStatus.MEETING_STATUS_INMEETING ||
            mMeetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
            updateMeetingWaitingState();
        }
    }

    /**
     * The MeetingStatus enum is put in the intent as a Serializable extra under "meeting state".
     */
    private void updateMeetingStatus() {
        Intent intent = new Intent(Intents.ACTION_MEETING_STATE_CHANGE);
        intent.putExtra("meeting state", mMeetingStatus);
        context.sendBroadcast(intent);
    }

    /**
     * CONNECTING counts as in a meeting; the waiting room does not, see isInMeetingOrWaitingRoom.
     */
    @Override
    public boolean isInMeeting() {
        boolean inMeeting = mMeetingStatus == MeetingStatus.MEETING_STATUS_CONNECTING ||
                            mMeetingStatus == MeetingStatus.MEETING_STATUS_INMEETING;
        log.i("Meeting status: ", mMeetingStatus, ", is in meeting: ", inMeeting);
        return inMeeting;
    }

    @Override
    public boolean isInMeetingOrWaitingRoom() {
        boolean inMeetingOrWaitingRoom = isInMeeting() ||
                                         mMeetingStatus == MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM;
        log.i("Meeting status: ", mMeetingStatus, ", is in meeting or waiting room: ", inMeetingOrWaitingRoom);
        return inMeetingOrWaitingRoom;
    }

    /**
     * True while the SDK is connecting or in a meeting, or while an ad-hoc meeting we started is
     * still waiting for invitees.
     */
    @Override
    public boolean isCurrentMeeting() {
        // a meeting is current if it is active, or an ad-hoc meeting is
        // in the waiting state.  Check for either.
        boolean adHocMeeting = false;
        synchronized (mMeetings) {
            for (Meeting m : mMeetings.values()) {
                if ((m instanceof MeetingAdHoc) &&
                    (m.getMeetingState().equals(Meeting.MeetingState.INVITED))) {
                    adHocMeeting = true;
                    break;
                }
            }
        }

        return isInMeeting() || adHocMeeting;
    }

    @Override
    public boolean isInMeeting(String meetingId) {
        Meeting meeting = getMeeting(meetingId);
        return isInMeeting(meeting);
    }

    /**
     * A null meeting gives false.
     */
    protected boolean isInMeeting(Meeting meeting) {
        return (isInMeeting() &&
                meeting != null &&
                meeting.getMeetingState() == Meeting.MeetingState.JOINED);
    }

    /**
     * Returns the SDK's current meeting number as text while in a meeting, otherwise the ID of the
     * first ad-hoc meeting still INVITED, or null.
     */
    @Override
    public String getCurrentMeetingId() {
        String id = isInMeeting() ?
                    String.valueOf(meetingService.getCurrentRtcMeetingNumber()) :
                    null;

        if (id == null) {
            // Otherwise use any ad-hoc meeting that is still in the
            // INVITED state.
            synchronized (mMeetings) {
                for (Meeting m : mMeetings.values()) {
                    if ((m instanceof MeetingAdHoc) &&
                        (m.getMeetingState().equals(Meeting.MeetingState.INVITED))) {
                        id = m.getId();
                        break;
                    }
                }
            }
        }

        return id;
    }

    @Override
    public boolean isCurrentMeetingLocked() {
        return meetingService.isCurrentMeetingLocked();
    }

    /**
     * The one-shot listener is added before leaving, so it catches the resulting status change.
     * The first status reported after that decides the result: IDLE gives SUCCESS and any other
     * status SDK_FAILURE, and the listener then removes itself.
     */
    public void endCurrentMeeting(final MeetingHandler callback,
                                  boolean endAfterCall) {
        if (callback != null) {
            meetingService.addListener(new MeetingServiceListener() {
                @Override
                public void onMeetingStatusChanged(MeetingStatus status, int errorCode,
                                                   int internalErrorCode) {
                    if (status == MeetingStatus.MEETING_STATUS_IDLE) {
                        log.i("Left current meeting");
                        callback.call(MeetingHandler.Result.SUCCESS);
                    } else {
                        log.w("Unexpected meeting status response: ", status,
                              " while trying to end the current meeting",
                              " with error: ", errorCode,
                              " internal error: ", internalErrorCode);
                        callback.call(MeetingHandler.Result.SDK_FAILURE);
                    }
                    meetingService.removeListener(this);
                }
            });
        }

        log.i("Leaving current meeting");
        meetingService.leaveCurrentMeeting(endAfterCall);
    }

    public void endCurrentMeeting(final MeetingHandler callback) {
        endCurrentMeeting(callback, false);
    }

    /**
     * True when any meeting in the map is INVITED, including an ad-hoc meeting we started, which
     * is why new invites queue while one is waiting.
     */
    private boolean handlingInvite() {
        boolean result = false;
        synchronized (mMeetings) {
            for (Meeting m : mMeetings.values()) {
                if (m.getMeetingState() == Meeting.MeetingState.INVITED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The broadcast carries the current result of handlingInvite.
     */
    private void updateMeetingWaitingState() {
        Intent intent = new Intent(Intents.ACTION_MEETING_WAITING);
        boolean result = handlingInvite();
        log.i("Sending meeting waiting state.  Meeting waiting? ", result);
        intent.putExtra(Intents.EXTRA_IS_WAITING_MEETING, result);
        context.sendBroadcast(intent);
    }

    /**
     * Rebroadcasts status and waiting state. For a meeting ID that is unknown, cancelled or ended,
     * it also sends a cancelled-meeting broadcast with that ID; a null ID skips that part.
     */
    public void broadcastMeetingValues(String meetingId) {
        // Send the current meeting status.
        updateMeetingStatus();
        updateMeetingWaitingState();

        if (meetingId != null) {
            Meeting meeting = null;
            synchronized (mMeetings) {
                meeting = mMeetings.get(meetingId);
            }

            if (meeting == null ||
                meeting.getMeetingState() == Meeting.MeetingState.CANCELLED ||
                meeting.getMeetingState() == Meeting.MeetingState.ENDED) {
                log.i("Asked for info on a meeting with id ", meetingId, ", that doesn't exist ", meeting);
                Intent intent = new Intent().
                    setAction(Intents.ACTION_CANCELED_MEETING).
                    putExtra("meeting_id", meetingId);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Cancels every other stored meeting, whatever its state, once one is joined. The copy lets
     * cancel remove entries from the map.
     */
    protected void onMeetingJoined(Meeting joinedMeeting) {
        List<Meeting> list;
        synchronized (mMeetings) {
            list = new ArrayList<Meeting>(mMeetings.values());
        }
        for (Meeting m: list) {
            if (!joinedMeeting.getId().equals(m.getId())) {
                log.i("Cancel meeting ", m, " as we are joining ", joinedMeeting);
                // cancel all other meetings we may have lingering around.
                m.cancel();
            }
        }
    }

    /**
     * Takes the oldest queued invitation and runs it through handleInviteAction again as a
     * non-ack, so it may be shown, rejected, uplifted or queued again. The queue lock is held
     * meanwhile; it is reentrant, so queueing again from this thread works.
     */
    private void handleNextInQueue() {
        synchronized (mQueue) {
            if(!mQueue.isEmpty()){
                MeetingFromIm m = mQueue.remove(0);
                log.i("There are meetings in the queue. Handle meeting ", m);
                handleInviteAction(m.chatHolder, m.getId(), m.from, false,
                                   m.shouldAutoAccept(), m.isCallUplift(), m.version);
            }
        }
    }

    /*
     * BroadcastReceiver to handle any queued meetings when the call
     * state changes
     */
    private class CallStateBroadcastReceiver extends MaxMultiLocalBroadcastReceiver {

        /**
         * The receiver listens for both "no calls" and "call in progress" actions, so any change
         * in VoIP call state can start the queue.
         */
        @Override
        protected IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intents.ACTION_NO_CALLS_IN_PROGRESS);
            filter.addAction(Intents.ACTION_CALL_IN_PROGRESS);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // While any invitation is pending, nothing is taken from the queue; only the two
            // literal action strings below lead to handling.
            if (!handlingInvite()) {
                switch (intent.getAction()) {
                    case "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress" :
                    case "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CallInProgress" :
                        log.i("Call state changed. Check for queued meetings.");
                        handleNextInQueue();
                        break;
                }
            }
        }
    }

    /**
     * A cell call starting resumes the tracker so call counts come in. When it ends, the
     * microphone is taken back, the recorded mute state is applied, and the tracker is paused. If
     * no audio change was recorded, the flag keeps its last value, false at first, so the
     * microphone is unmuted.
     */
    @Override
    public void onCellCallStatusChanged(boolean inCellCallOnThisDevice) {
        log.i("Cell call state changed to inCall: ", inCellCallOnThisDevice);

        this.inCellCallOnThisDevice = inCellCallOnThisDevice;

        // When the cell call ends, retrieve the microphone and restore
        // the meeting's mute state before pausing the tracker.
        if (inCellCallOnThisDevice) {
            callStatusTracker.onResume();
        } else {
            meetingService.tryRetrieveMicrophone();
            if (isMeetingMicrophoneMutedWhileInCall) {
                MeetingSdk.getInstance().mute();
            } else {
                MeetingSdk.getInstance().unmute();
            }
            callStatusTracker.onPause();
        }
    }

    /**
     * When the static override is set, every processor shares that one tracker instance.
     */
    private static CallStatusTracker newTracker(Context context) {
        if (sOverrideTracker != null) {
            return sOverrideTracker;
        }
        return new CallStatusTracker(context);
    }

    /**
     * Shows the invite only when it has neither auto-accept nor uplift set; an uplift invite that
     * passed the rejection check is uplifted directly.
     */
    private boolean shouldShowInviteForNativeVoice(boolean autoAccept, boolean callUplift) {
        boolean meetingInviteShown = false;
        // The invite is only shown when it is neither auto-accepted nor
        // an uplift; otherwise the call is uplifted directly.
        if (!autoAccept && !callUplift) {
            meetingInviteShown = true;
        }
        return meetingInviteShown;
    }
}
