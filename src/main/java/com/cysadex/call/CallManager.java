/*
 * Tracks every live VoIP call reported by the PJSUA layer in a map keyed by call id, and turns
 * call-state, media-state and broadcast events into Android behaviour: which answer or in-call
 * screen to show, which tone to play and which notifications to post. Outgoing calls enter through
 * makeCall, which checks domain, number length, cellular state, call limits and meetings before
 * asking PJSUA to dial; incoming calls enter through onIncomingCall, which rejects, auto-answers,
 * queues or rings them. onCallState passes each new state to the TrackedCall, then recomputes
 * tone, screen (updateCurrentCall, which uses getCallUI) and notifications, and removes calls that
 * report completion. The call map, the pending queue and the meeting-waiting flag are changed
 * under the mCalls lock, and most readers iterate over copies from getCallList. The receivers
 * registered in the constructor stay live until onDestroy unregisters them.
 */
package com.cysadex.call;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallWaitingAnswerLockScreen;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.common.InteractivityUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.NameOrNumber;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

/**
 * Handles all calls and all state changes to those calls, and builds PJSIP
 * state into Android state.
 */
public class CallManager implements CallManagerInterface
{
    /**
     * Engine context that supplies PJSUA, the SIP manager, Bluetooth and notification helpers, and
     * also serves as the Android context for starting activities and sending local broadcasts.
     */
    private final EngineContextInterface context;
    /**
     * Handed to every TrackedCall created here; this class never posts to it itself.
     */
    private final Handler mHandler;
    private static final Logger log = new Logger(CallManager.class);
    private final ToastDisplayer toastDisplayer;
    private final TelephonyManager telephonyManager;
    private final AudioRouteManager audioRouteManager;
    /**
     * Written only by meetingStateReceiver. While true, makeCall refuses to dial, onIncomingCall
     * rejects new calls and getCallUI rejects any unanswered call instead of showing a screen.
     */
    private boolean mMeetingInProgress;
    /**
     * Written only by meetingWaitingReceiver under the mCalls lock. While true, incoming calls are
     * tracked but queued in mPendingCalls instead of being rung, and an active call hears the
     * waiting tone.
     */
    private boolean mMeetingWaiting;
    private final InteractivityUtils mInteractivityUtils;

    // Actual live calls are stored in the below data structures
    private final HashMap<Integer, TrackedCall> mCalls = new HashMap<Integer, TrackedCall>(2);
    /**
     * Incoming calls that are already in mCalls but have not yet been sent the 180 response. push
     * and poll both work at the head, so when the queue is drained the most recently queued call
     * is rung first. Guarded by the mCalls lock.
     */
    private final LinkedList<TrackedCall> mPendingCalls = new LinkedList<TrackedCall>();
    /**
     * Set by newCallInt to the id of the sole existing call when a second call is added, and reset
     * to NO_CALL by onCallState when the map shrinks back to one call. getCallUI uses it to mark
     * the in-call screen as a transfer when that call is the held one.
     */
    private int mCallInTransfer = NO_CALL;

    //Tone Generators.
    private ToneGenerator mToneGenerator;   // for error, waiting and fallback ringback tones
    /**
     * Created lazily by getRingbackGenerator and shared by all calls; the class comment above
     * relies on there being only one outgoing call at a time.
     */
    private PJSUA.PjsTonegen mRingbackGenerator;
    /**
     * Records whether mToneGenerator was last started; it only decides whether stopping the tone
     * is logged.
     */
    private boolean mToneGeneratorPlaying = false;

    /**
     * One-shot request set by maybePlayErrorTone; playCorrectTone plays the error tone at most
     * once per request and clears the flag.
     */
    private boolean mPlayErrorTone = false;

    /**
     * Sentinel id meaning no call; it is also the default when reading the call id extra from
     * intents, so a missing extra finds no tracked call.
     */
    public static final int NO_CALL = -1;

    /**
     * Not final because onDestroy nulls both local receivers after unregistering them, so a second
     * onDestroy skips them.
     */
    private CpuBoundReceiver cpuBoundReceiver;
    private LocalVideoReceiver localVideoReceiver;
    private final MaxBroadcastReceiver meetingStateReceiver;
    private final MaxBroadcastReceiver meetingWaitingReceiver;

    // When calls connect, we use this variable to make sure we only change
    // the audio mode on the first call's transition.
    private int mNumConnectedCalls;

    // Keep track of the id of the last confirmed call.
    private int mLastConfirmedCallId;

    /**
     * Collaborators resolved from Koin once, when the CallManager is constructed.
     */
    private final IncomingVoipCallRepository incomingCallRepository = KoinJavaComponent.get(IncomingVoipCallRepository.class);
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    private final SipStore sipStore = KoinJavaComponent.get(SipStore.class);
    private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);

    /**
     * Listens for the CPU-bound local broadcast and flags every tracked call with
     * CallEvent.CPU_BOUND, unless a call has video.
     */
    private class CpuBoundReceiver extends MaxLocalBroadcastReceiver
    {
        CpuBoundReceiver()
        {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.CPU_BOUND");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checked before the action so that a call with video never gets the CPU_BOUND event;
            // the broadcast is only logged.
            if (isVideo())
            {
                log.i("CPU bound broadcast while video call is in progress");
            }
            else if (action.equals(intent.getAction()))
            {
                log.i("CPU bound broadcast received - marking call as CPU bound");
                // markAllCallsEventHit does nothing when no call is tracked, so a broadcast
                // arriving between calls is dropped.
                markAllCallsEventHit(CallEvent.CPU_BOUND, "Call CPU bound");
            }
        }
    }

    /**
     * Learn when video starts and stops on a call.
     */
    private class LocalVideoReceiver extends MaxLocalBroadcastReceiver
    {
        /**
         * Registers for the local "video_enabled" action, which carries the call id and an
         * is_video_enabled flag.
         */
        LocalVideoReceiver()
        {
            super("video_enabled");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (action.equals(intent.getAction()))
            {
                // A missing id extra gives -1, which getCall maps to null unless a call with that
                // id is tracked, so the broadcast is then ignored.
                int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID",
                                                -1);
                TrackedCall call = getCall(callId);
                if (call != null)
                {
                    // A missing flag is read as false, so the call is then marked as having no
                    // local video.
                    boolean isVideoEnabled = intent.getBooleanExtra("is_video_enabled",
                                                                    false);
                    log.i("Received broadcast that local video have been ",
                                                            isVideoEnabled ? "started " : "stopped ",
                                                            "on call with ID ", callId);
                    call.setIsLocalVideo(isVideoEnabled);
                }
            }
        }
    };

    /**
     * Builds the per-manager helpers, tries to create the shared ToneGenerator and registers four
     * receivers; onDestroy must be called to unregister them and release the tone resources.
     */
    public CallManager(EngineContextInterface context, Handler handler)
    {
        super();
        this.context = context;

        mHandler = handler;
        toastDisplayer = context.newToastDisplayer();
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        audioRouteManager = AudioRouteManager.getInstance(context);
        mInteractivityUtils = new InteractivityUtils(context);

        // If the ToneGenerator cannot be created, mToneGenerator stays null: playCorrectTone then
        // returns at once and every TrackedCall is built with a null generator.
        try
        {
            // The first arg is the audio stream, the second the volume of
            // the tone when it is started.
            mToneGenerator = new ToneGenerator(
                                    AudioManager.STREAM_VOICE_CALL,
                                    ToneGenerator.MAX_VOLUME);
        }
        catch(RuntimeException e)
        {
            log.exception("Caught runtime exception initialising ToneGenerator.  Probably failed to release() MediaPlayer resources during a previous crash.  Tones will not work.", e);
        }

        // The two local receivers register through their own register(); the two meeting receivers
        // below register against the engine context and are unregistered with it in onDestroy.
        cpuBoundReceiver = new CpuBoundReceiver();
        cpuBoundReceiver.register();

        localVideoReceiver = new LocalVideoReceiver();
        localVideoReceiver.register();

        meetingStateReceiver = new MaxBroadcastReceiver(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE")
        {
            @Override
            public void onReceive(Context appContext,
                                         Intent intent)
            {
                // A missing extra yields null, which matches neither status, so mMeetingInProgress
                // becomes false.
                MeetingStatus newState = (MeetingStatus)intent.getSerializableExtra("meeting state");
                // Example: MEETING_STATUS_CONNECTING or MEETING_STATUS_INMEETING set the flag to
                // true; any other status, such as the end of a meeting, sets it to false.
                mMeetingInProgress = (newState == MeetingStatus.MEETING_STATUS_CONNECTING ||
                        newState == MeetingStatus.MEETING_STATUS_INMEETING);
                log.i("Meeting state changed, new state ",
                        newState,
                        " meeting in progress? ",
                        mMeetingInProgress);
            }
        };
        meetingStateReceiver.register(context);

        meetingWaitingReceiver = new MaxBroadcastReceiver(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_WAITING")
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean newMeetingWaiting =
                        intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126meeting is waiting",
                                               false);
                log.i("Meeting waiting, new flag ",
                      newMeetingWaiting,
                      " old flag ",
                      mMeetingWaiting);
                // Only a real change is acted on, so repeated broadcasts carrying the same flag
                // leave the queue and tones untouched.
                if (newMeetingWaiting != mMeetingWaiting )
                {
                    // The flag and the queue change together under the same lock that
                    // onIncomingCall holds when it chooses between queueing and ringing, so each
                    // incoming call is either queued before the drain or rung directly, never left
                    // behind.
                    synchronized(mCalls)
                    {
                        mMeetingWaiting = newMeetingWaiting;
                        if (!mMeetingWaiting)
                        {
                            TrackedCall c;
                            // Runs only when waiting has ended; each queued call is now sent its
                            // 180 response and its ringing state, exactly as if it had just
                            // arrived.
                            while ((c = mPendingCalls.poll()) != null)
                            {
                                ringForCall(c);
                            }
                        }
                    }
                    // Done outside the lock: when waiting starts, an active call begins the
                    // waiting tone; when it ends, updateCurrentCall brings up the answer screen
                    // for the calls just rung.
                    playCorrectTone();
                    if (!newMeetingWaiting)
                    {
                        updateCurrentCall();
                    }
                }
            }
        };
        meetingWaitingReceiver.register(context);
    }

    @Override
    public void onDestroy()
    {
        log.i("onDestroy");
        // Each tracked call is told it has reached state 6 with status code NO_CALL. The last
        // argument is true for every call except the last one iterated. The entries stay in
        // mCalls.
        synchronized(mCalls)
        {
            Iterator<TrackedCall> iter = mCalls.values().iterator();
            while (iter.hasNext())
            {
                TrackedCall call = iter.next();
                call.setCallState(6,
                                      0,
                                      NO_CALL,
                                      null,
                                      iter.hasNext());
            }
        }

        // Each receiver is unregistered at most once: the local ones are nulled afterwards and the
        // null checks skip them on a later call.
        if (cpuBoundReceiver != null)
        {
            cpuBoundReceiver.unregister();
            cpuBoundReceiver = null;
        }

        if (localVideoReceiver != null)
        {
            localVideoReceiver.unregister();
            localVideoReceiver = null;
        }

        if (meetingStateReceiver != null)
        {
            meetingStateReceiver.unregister(
                    context);
        }

        if (meetingWaitingReceiver != null)
        {
            meetingWaitingReceiver.unregister(
                    context);
        }

        // The tone is stopped before release, and the field is nulled so any later playCorrectTone
        // returns at its null check.
        if (mToneGenerator != null) {
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }

        // Destroyed and nulled, so a later getRingbackGenerator would create a fresh instance.
        if (mRingbackGenerator != null) {
            mRingbackGenerator.destroy();
            mRingbackGenerator = null;
        }
    }

    /**
     * Returns null for an id that is not tracked; callers all check for that.
     */
    @Override
    public TrackedCall getCall(int id)
    {
        synchronized(mCalls)
        {
            return mCalls.get(id);
        }
    }


    /**
     * Used by makeCall for outgoing calls; carries whether to retry on the native dialler and
     * whether a location was sent. All three overloads differ only in the TrackedCall constructor
     * and register through newCallInt.
     */
    TrackedCall newCall(int id, String uri, boolean incoming, String sipCallId, boolean callOnCellIfFails, boolean locationPassed)
    {
        return newCallInt(new TrackedCall(context,
                                          mHandler,
                                          mToneGenerator,
                                          id,
                                          uri,
                                          incoming,
                                          sipCallId,
                                          callOnCellIfFails,
                                          locationPassed),
                          id,
                          uri,
                          incoming);
    }

    /**
     * Used for normally handled incoming calls, carrying the extra identity URI from the incoming
     * intent.
     */
    TrackedCall newCall(int id, String uri, boolean incoming, String sipCallId, String extraIdentityURI)
    {
        return newCallInt(new TrackedCall(context,
                                          mHandler,
                                          mToneGenerator,
                                          id,
                                          uri,
                                          incoming,
                                          sipCallId,
                                          extraIdentityURI),
                          id,
                          uri,
                          incoming);
    }

    /**
     * Used for auto-answered incoming calls, which carry no extra identity URI.
     */
    TrackedCall newCall(int id, String uri, boolean incoming, String sipCallId)
    {
        return newCallInt(new TrackedCall(context,
                                          mHandler,
                                          mToneGenerator,
                                          id,
                                          uri,
                                          incoming,
                                          sipCallId),
                          id,
                          uri,
                          incoming);
    }

    /**
     * Stores the call under its id and, when it is the first call, tells the SIP manager a call
     * has started. A duplicate id is only logged: put then replaces the earlier TrackedCall.
     */
    TrackedCall newCallInt(TrackedCall call, int id, String uri, boolean incoming)
    {
        TrackedCall newCall = null;
        boolean updateNeeded = false;

        synchronized(mCalls)
        {
            if (mCalls.keySet().contains(id))
            {
                log.w("new call in slot ", id, " - but call already exists!");
            }
            log.i("Track call with id ", id, ", uri ", uri, ", incoming ", incoming);

            // Checked before the put: if exactly one call exists, it becomes the call in transfer.
            // Example: call 0 is live and call 1 is added, so mCallInTransfer becomes 0.
            if (mCalls.size() == 1)
            {
                TrackedCall call0 = mCalls.values().toArray(new TrackedCall[1])[0];
                mCallInTransfer = call0.getCallId();
            }

            newCall = call;
            mCalls.put(id, newCall);
            // Size 1 after the put means the map was empty, or a duplicate id replaced the only
            // entry. Example: no calls, call 4 added, so enterCall runs; with call 0 already
            // present nothing more happens.
            if (mCalls.size() == 1)
            {
                updateNeeded = true;
            }
        }

        // Done outside the lock; each new call gets the SIP manager's current video permission.
        context.getPJSUA().setVideoAllowed(id, context.getSipManager().isVideoAllowed());

        if (updateNeeded)
        {
            // Paired with exitCall in onCallState, which runs when the last call is removed.
            context.getSipManager().enterCall();
        }

        return newCall;
    }

    @Override
    public void makeCall(Intent makeCallIntent)
    {
        // Every exit of this method reports through this receiver: code 0 on success, code 1 with
        // a reason bundle otherwise.
        final ResultReceiver resultReceiver = makeCallIntent.getParcelableExtra("result_receiver");

        // Without a configured domain no SIP URI can be built, so the request fails at once as
        // "Bad config".
        String domain = sipStore.getDomain();
        if (domain == null)
        {
            log.w("makeCall - no domain to make call");
            resultReceiver.send(1, MakeCallActivity.createMakeCallResultBundle("Bad config"));
            return;
        }

        // Separators are stripped before the length check, so "555 0100" counts as 7 characters;
        // more than 32 remaining characters is rejected as "Bad DN".
        String number = PhoneNumberUtils.stripSeparators(makeCallIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        if ((number.length()) > 32)
        {
            log.w("very long number!  Length ", number.length());
            toastDisplayer.showToast(R.string.call_very_long_number, Toast.LENGTH_LONG);
            resultReceiver.send(1, MakeCallActivity.createMakeCallResultBundle("Bad DN"));
            return;
        }

        // A VoIP call is refused while the cellular call state is ringing or off-hook.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
        {
            log.w("User trying to make outgoing call while already in cell call");
            toastDisplayer.showToast(R.string.call_cell_call_in_progress, Toast.LENGTH_LONG);
            resultReceiver.send(1,
                                MakeCallActivity.createMakeCallResultBundle("Active mobile call"));
            return;
        }

        // maxCalls is 2 when any of three-way calling, hold or attended transfer is allowed, and 1
        // otherwise. If reading the account settings throws, maxCalls falls back to 1 and
        // errorMessage keeps the "another in progress" text.
        int maxCalls;
        int errorMessage = R.string.call_another_in_progress;
        try
        {
            AccountManagementInterface accMgr = App.getAccountInterface();

            if (accMgr.isThreeWayCallingAllowed() ||
                accMgr.isCallHoldAllowed() ||
                accMgr.isAttendedCallTransferAllowed())
            {
                maxCalls = 2;
                errorMessage = R.string.call_maximum_number_of_calls;
            }
            else
            {
                maxCalls = 1;
            }
        }
        catch(Exception e)
        {
            log.exception("Failed to check max call count: ", e);
            maxCalls = 1;
        }

        // Rejection here needs the active count to reach maxCalls. PJSUA may still refuse the
        // call with a 70010 result, which is handled below.
        if (maxCalls <= getActiveCallCount())
        {
            // Example: maxCalls 2 with one call in state 5 and another in state 2 gives an active
            // count of 2, so a third call is refused here.
            log.i("Already have active call - display toast");
            toastDisplayer.showToast(errorMessage, Toast.LENGTH_LONG);
            resultReceiver.send(1,
                                MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
            return;
        }

        // Checked after the call limit, so a user at the limit during a meeting sees the
        // call-limit toast rather than the meeting one.
        if (mMeetingInProgress)
        {
            log.i("User trying to make call while in meeting.");
            toastDisplayer.showToast(R.string.call_meeting_in_progress,
                                     Toast.LENGTH_LONG);
            resultReceiver.send(1,
                                MakeCallActivity.createMakeCallResultBundle("Active meeting"));
            return;
        }

        // Puts existing calls into background hold before dialing; this happens even if PJSUA then
        // refuses the new call.
        backgroundAllCalls();

        // One-element arrays act as out-parameters that PJSUA.makeCall fills with the new call's
        // index and SIP Call-ID.
        int[] callId = new int[1];
        String[] callIdString = new String[1];

        // Remove DTMF characters from the string.
        String postDialPortion = PhoneNumberUtils.extractPostDialPortion(number);
        // Android's PhoneNumberUtils split the number at the first pause or wait character.
        // Example: "123,45" gives network portion "123" and post-dial portion ",45"; only the
        // network portion is dialed and the rest is stored with setDelayedDigits.
        String numberPortion = PhoneNumberUtils.extractNetworkPortion(number);

        log.d("Number ", numberPortion, " then ", postDialPortion);

        // Uri.encode percent-encodes characters outside its unreserved set, so "+" in a number
        // becomes "%2B" in the user part.
        String destURI = "sip:" + Uri.encode(numberPortion) + "@" + domain;
        Parcelable parcel = makeCallIntent.getParcelableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Location");
        // The location extra is optional; without it PJSUA receives null.
        Location location = (parcel != null) ? (Location) parcel : null;
        int result = context.getPJSUA().makeCall(destURI, null, callId, callIdString, location);

        if (result == 0)
        {
            boolean retryOnNative = makeCallIntent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RetryCallOnNative", false);
            // Reads the same location extra again; true exactly when a non-null location was
            // passed to PJSUA above.
            boolean locationPassed = makeCallIntent.getParcelableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Location") != null;
            // The call is tracked only after PJSUA accepted it, then the delayed digits are
            // stored, the UI is refreshed and success is reported, in that order.
            TrackedCall call =  this.newCall(callId[0],
                                             destURI,
                                             false,
                                             callIdString[0],
                                             retryOnNative,
                                             locationPassed);
            call.setDelayedDigits(postDialPortion);
            updateCurrentCall();
            resultReceiver.send(0, null);
        }
        else if (result == 70010)
        {
            // 70010 is the PJSUA refusal described in the comment above the call-limit check; the
            // active-count check can pass while PJSUA still refuses.
            log.i("Run out of calls - display toast");
            if (brandingUtils.isVoWiFiOnlyClient())
            {
                // VoWiFi-only clients see the current call count in the toast and are switched
                // back to the last confirmed call, without dropping others or forcing the activity
                // to start.
                toastDisplayer.showToast(context.getString(R.string.call_ongoing_calls_limit, this.getCallCount()), Toast.LENGTH_LONG);
                resultReceiver.send(1,
                                    MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
                switchToCall(mLastConfirmedCallId, false, false);
            }
            else
            {
                log.i("Reached the max call number so can't make another call - display toast");
                toastDisplayer.showToast(errorMessage, Toast.LENGTH_LONG);
                resultReceiver.send(1,
                                    MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
            }
        }
        else
        {
            // Any other nonzero PJSUA result is reported as "Unknown" with no toast, though the
            // existing calls stay backgrounded.
            resultReceiver.send(1,
                                MakeCallActivity.createMakeCallResultBundle("Unknown"));
        }
    }

    /**
     * Checks run in a fixed order, and the first that matches decides the call's fate: network
     * policy, auto-answer, alert-info rejection, an active cellular call, a meeting, and finally
     * normal ringing. The diversion is recorded before any of them, so it is stored even for calls
     * that are then rejected.
     */
    @Override
    public void onIncomingCall(Intent intent)
    {
        log.i("onIncomingCall");
        int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", NO_CALL);

        // One parser accumulates every Alert-Info header in the intent; its auto-answer and reject
        // answers reflect all of them together.
        AlertInfoParser alertInfo = new AlertInfoParser(context, context.getSipManager().isPrimary());

        String[] alertInfos = intent.getStringArrayExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.ALERT_INFO");
        if (alertInfos != null)
        {
            for (String alertInfoHeader : alertInfos)
            {
                alertInfo.parse(alertInfoHeader);
            }
        }
        String diversion = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.DIVERSION");
        NameOrNumber diversionNameOrNumber = null;

        if (diversion != null)
        {
            //Split out number / name
            SIPURIParser parser = new SIPURIParser(context, diversion);
            diversionNameOrNumber = parser.getNameOrNumber();
        }

        // Stored for every incoming call id, null when the intent carries no diversion header.
        incomingCallRepository.setDiversion(callId, diversionNameOrNumber);

        // With cellular VoIP disallowed, a call is only accepted on Wi-Fi; otherwise it is
        // rejected as not acceptable before any other check.
        if ((!sipStore.isCellVoipAllowed()) &&
            !KoinJavaComponent.get(NetworkRepository.class).isNetworkWiFi())
        {
            log.i("Incoming call with no wifi and cell not allowed");
            context.getPJSUA().rejectCallNotAcceptable(callId);
        }
        else if (alertInfo.isAutoAnswer())
        {
            log.i("Auto answer");
            // Only a successful answer (result 0) starts the in-call activity and tracks the call.
            // The call is then fed state 2 through the two-argument onCallState, which uses last
            // status 200.
            if ( context.getPJSUA().answerCall(callId, null) == 0 )
            {
                context.startActivity(new Intent(context, InAudioCallActivity.class)
                                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", callId)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                this.newCall(callId,
                             /* uri */     context.getPJSUA().getRemoteUri(callId),
                             /* inc */     true,
                             /* sipId */   intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SIP_CALL_ID") );

                this.onCallState(callId, 2);
            }
        }
        else if (alertInfo.shouldRejectCall())
        {
            log.i("reject call because of alert info");
            // Busy rejection chosen by the Alert-Info headers; the call is never tracked.
            context.getPJSUA().rejectCallAsBusy(callId);
        }
        else if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
        {
            // Trying to Reject the call if there is cell phone call.
            log.i("reject call because of existing cell call");
            // A throwaway TrackedCall, never added to mCalls, used only to send the rejection;
            // later state events for this id are ignored by onCallState.
            new TrackedCall(context,
                            mHandler,
                            mToneGenerator,
                            callId,
                            context.getPJSUA().getRemoteUri(callId),
                            true,
                            intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SIP_CALL_ID")).rejectForCellCall();
        }
        else if (mMeetingInProgress)
        {
            log.i("Reject call because in meeting.");
            // Also untracked, so the meeting blocks the call without any screen or tone.
            new TrackedCall(context,
                            mHandler,
                            mToneGenerator,
                            callId,
                            context.getPJSUA().getRemoteUri(callId),
                            true,
                            intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SIP_CALL_ID")).reject();
        }
        else
        {
            log.d("Handle call as usual...");

            // Logs the Bluetooth hardware before the normal ringing path starts.
            context.getBluetoothManager().logHardware();

            // The call is tracked before deciding whether to ring it, so a queued call already
            // counts in getCallCount and appears in notifications and in the call list.
            TrackedCall call = newCall(callId,
                            /* uri */       context.getPJSUA().getRemoteUri(callId),
                            /* incoming */  true,
                            /* sip call id */
                                            intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SIP_CALL_ID"),
                            /* extra URI */
                                            intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO"));
            // Holding the lock makes the read of mMeetingWaiting and the push or ring atomic with
            // the drain in meetingWaitingReceiver. Java locks are reentrant, so the getCall and
            // getCallCount calls inside ringForCall do not block here.
            synchronized(mCalls)
            {
                if (mMeetingWaiting)
                {
                    log.i("Handling meeting invite right now, so handle call later.");
                    mPendingCalls.push(call);
                }
                else
                {
                    ringForCall(call);
                }
            }
        }
    }

    /**
     * Sends the 180 response, marks the call as waiting when another call exists, then feeds state
     * 2 with last status 180 through onCallState so the tone, screen and notifications update.
     * Both callers hold the mCalls lock.
     */
    private void ringForCall(TrackedCall call)
    {
        // Answer the call as "ringing" (i.e. send the Ringing response)
        log.d("ringForCall");
        int callId = call.getCallId();
        context.getPJSUA().answerCallWrapper(callId, 180, null);
        // The count already includes this call. Example: one active call plus this one gives 2, so
        // this call is marked waiting.
        if (getCallCount() > 1)
        {
            log.i("More than one call - set new call as waiting");
            call.setWaiting(true);
        }

        onCallState(callId, 2, 180, -1, null);
    }

    /**
     * Manage the tones we are currently playing. The following tones are possible:
     * - Ringback (PJSUA.PjsTonegen)
     * - Waiting (ToneGenerator.TONE_SUP_CALL_WAITING)
     * - Error (ToneGenerator tone 33)
     * For PJSUA.PjsTonegen we intentionally only have one instance, since we know
     * that there is only ever one outgoing call.
     * For ToneGenerator.TONE_SUP_CALL_WAITING, it's probably possible that there is
     * more than one of these at a time, but as it's not critical we just play one.
     */
    private void playCorrectTone()
    {
        // Chooses one outcome in priority order: a pending error tone, then silence while a call
        // rings, then the waiting tone, then ringback for an unanswered outgoing call without
        // incoming media, and otherwise silence. It is called after almost every state, media or
        // flag change, so it must be idempotent.
        log.v("begin playCorrectTone");

        // If we don't have a tone generator, just exit
        if (mToneGenerator == null)
        {
            log.w("No ToneGenerator.  Tones will not play.");
            return;
        }

        // Always stop any PJSUA ringback tone before we decide what to
        // play next
        if (getRingbackGenerator() != null)
        {
            // getRingbackGenerator may create the generator here; any PJSUA ringback is stopped
            // first, so only the chosen branch decides what plays next.
            mRingbackGenerator.stopTone();
        }

        if (mPlayErrorTone)
        {
            // On a device without telephony support the error tone is skipped, but the request is
            // still cleared below.
            if (NativeTelephonyUtils.supportsTelephony())
            {
                // Play error tone
                log.i("Play error tone");
                mToneGeneratorPlaying = true;
                mToneGenerator.startTone(33);
            }

            // We don't want to come back and keep playing an error tone when
            // other calls finish
            mPlayErrorTone = false;
        }
        else if (isRingingCall())
        {
            // Only one call should ever ring at a time
            log.i("A call is ringing - don't play tone");

            // A ringing call has its own alert, so both generators stay silent.
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        }
        else if (isWaitingCall() || (isActiveCall() && mMeetingWaiting) )
        {
            // If we are in another calls or meeting, then start playing a
            // waiting tone
            log.i("Play waiting ringback tone");

            // Played when any call is waiting, or when a call is active while a meeting invite is
            // pending.
            mToneGeneratorPlaying = true;
            // Supervisory call waiting tone, which indicates that a waiting
            // call is queued.
            mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
        }
        else if (isOutgoingUnansweredCall() && !isMediaIncoming())
        {
            // Only one outgoing call at a time, so only one ringback tone,
            // which we play using PJSUA.PjsTonegen.
            log.i("Play ringing ringback tone");

            // Once any call reports incoming media (see onMediaState), this branch is skipped and
            // the final branch stops the tone.
            if (getRingbackGenerator() != null)
            {
                mRingbackGenerator.startTone(1);
            }
            else
            {
                // If we can't create a PJSIP ringback, default to the
                // US-based ringback (which is better than no
                // ringback at all).
                log.w("No PJSIP tonegen object - default to Android US ringback");
                mToneGeneratorPlaying = true;
                // Fallback on the Android generator when createPjsTonegen returned null.
                mToneGenerator.startTone(35);
            }
        }
        else
        {
            if (mToneGeneratorPlaying) {
                log.i("Stop any ringback tone");
            }

            // Stopping is called even when nothing is playing; the flag only affects logging.
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        }
    }

    /**
     * Like the four scans after it, checks a snapshot from getCallList and returns true on the
     * first call that matches, logging its id.
     */
    private boolean isMediaIncoming()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isMediaIncoming())
            {
                log.i("Call with ID ", call.getCallId(), " currently has incoming media");
                return true;
            }
        }

        return false;
    }

    private boolean isRingingCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isRinging())
            {
                log.i("Call with ID ", call.getCallId(), " currently is ringing");
                return true;
            }
        }

        return false;
    }

    private boolean isOutgoingUnansweredCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isOutgoingUnanswered())
            {
                log.i("Call with ID ", call.getCallId(), " currently outgoing unanswered");
                return true;
            }
        }

        return false;
    }

    private boolean isWaitingCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isWaiting())
            {
                log.i("Call with ID ", call.getCallId(), " currently waiting");
                return true;
            }
        }

        return false;
    }

    /**
     * Used by CpuBoundReceiver to suppress CPU_BOUND marking while any call has video.
     */
    private boolean isVideo()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isVideo())
            {
                log.i("Call with ID ", call.getCallId(), " currently has video");
                return true;
            }
        }

        return false;
    }

    /**
     * An id that is not tracked is ignored.
     */
    @Override
    public void reject(int id)
    {
        TrackedCall call = getCall(id);
        if (call != null)
        {
            call.reject();
        }
    }

    /**
     * Shorthand used for auto-answered calls: last status 200 and status code -1, with no bundle.
     */
    private void onCallState(int id, int state)
    {
        onCallState(id, state, 200, -1, null);
    }

    /**
     * Central handler for PJSUA state changes. It updates the call, refreshes tone and screen,
     * removes completed calls and lets another call come forward, picks up a changed extra
     * identity, and finally refreshes notifications. Events for untracked ids return at once.
     */
    @Override
    public void onCallState(int id, int state, int lastStatus, int statusCode, Bundle bundle)
    {
        log.i("onCallState, id: ", id, " state: ", state, " lastStatus: ", lastStatus);

        TrackedCall call = getCall(id);
        if (call == null)
        {
            return;
        }

        if (state == 5)
        {
            // Remembered so makeCall can switch back to the most recent call that reached state 5.
            mLastConfirmedCallId = id;
        }

        // Counted before any removal, so onlyCall means this call was the only one tracked when
        // the event arrived.
        int oldCallCount = getCallCount();
        boolean onlyCall = oldCallCount == 1;
        // setCallState returns whether the call has finished; only then is it removed below.
        boolean complete = call.setCallState(state, lastStatus, statusCode, bundle, onlyCall);

        // Heads-up is used when any call is in state 2 or 3 and a full-screen notification may not
        // be shown; tones and activity starts are then skipped and the notification carries the
        // call.
        boolean useHeadsUp =
                isIncomingCall() && !mInteractivityUtils.okToDisplayFullScreenNotification();

        // Lets updateCurrentCall start the activity even when the app is in the background, but
        // only while a call is incoming.
        boolean forceStart = mInteractivityUtils.okToStealForeground() &&
                isIncomingCall();

        if (!useHeadsUp)
        {
            playCorrectTone();
        }

        // First refresh, made before any removal, reflects this call's new state.
        updateCurrentCall(-1, false, useHeadsUp, forceStart);

        if (complete)
        {
            synchronized(mCalls)
            {
                // Removal, the transfer reset and the pending-queue removal happen under one lock,
                // so a completed call cannot be rung later from the meeting queue.
                mCalls.remove(id);

                if (mCalls.size() == 1)
                {
                    mCallInTransfer = NO_CALL;
                }

                mPendingCalls.remove(call);
            }

            // Logs oldCallCount, which is the count before this call was removed.
            log.d("call count down to ", oldCallCount);

            // Pairs with enterCall in newCallInt: when the last call is removed the SIP manager is
            // told the call session has ended.
            if (getCallCount() == 0)
            {
                log.i("No remaining calls");
                context.getSipManager().exitCall();
            }

            // Second refresh with calledAfterCallState true, so that if no screen remains for the
            // current calls, findNextCall resumes another call or broadcastNoCalls tells the UI
            // nothing is left.
            updateCurrentCall(-1, true, useHeadsUp, false);
        }

        // Acts only when the bundle carries a non-empty extra identity URI that differs from the
        // stored one. The call is updated and a persistent EXTRA_REMOTE_IDENTITY_CHANGE event with
        // the new URI is broadcast.
        if (bundle != null &&
            bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO") != null &&
            bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO").length() > 0 &&
            !bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO").equals(call.getExtraIdentityUri()))
        {
            log.d("Have new extra info URI: ", bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO"));
            call.setExtaIdentityUri(bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO"));
            CallEvent event = CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE;
            Intent intent = new Intent("NotifyPersistentCallEvent");
            intent.putExtra("CallEvent", event);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO", bundle.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // This call's id is passed as the last answered call id, after any removal above.
        updateCallNotifications(useHeadsUp, id);
    }

    @Override
    public void updateCallNotifications(boolean useHeadsUp,
                                        int lastAnsweredCallId,
                                        boolean skipSticky)
    {
        // With no calls left, notifications are cleared and the last-notification record reset
        // instead of being rebuilt.
        int numCalls = getCallCount();
        if (numCalls > 0)
        {
            log.d("Update call notifications - useHeadsUp? " + useHeadsUp);
            context.getSipStatusNotify().notifyCalls(
                    getCallList(),
                    useHeadsUp,
                    lastAnsweredCallId,
                    skipSticky);
        }
        else
        {
            log.d("Clear call notifications");
            context.getSipStatusNotify().clearNotifications();
            context.getSipStatusNotify().resetLastNotification();
        }
    }

    /**
     * Keeps sticky notifications, unlike the refresh at the end of updateCurrentCall.
     */
    public void updateCallNotifications(boolean useHeadsUp, int lastAnsweredCallId)
    {
        updateCallNotifications(useHeadsUp, lastAnsweredCallId, false);
    }

    /**
     * Update the in-call UI, tones and notifications for the current calls.
     */
    @Override
    public void updateCurrentCall()
    {
        updateCurrentCall(-1, false, false, false);
    }

    /**
     * Passes -1 for the active, held and merged ids, so any in-call intent, which always carries a
     * real call id, counts as a change.
     */
    void updateCurrentCall(long returnTime, boolean calledAfterCallState, boolean useHeadsUp, boolean forceStart)
    {
        updateCurrentCall(returnTime,
                          calledAfterCallState,
                          -1L,
                          -1L,
                          -1L,
                          useHeadsUp,
                          forceStart);
    }

    /**
     * Finds the screen for the current calls and shows it only if it differs from the given
     * active, held and merged ids, then refreshes tones and notifications unless heads-up is in
     * use.
     */
    void updateCurrentCall(long returnTime,
                           boolean calledAfterCallState,
                           long active,
                           long held,
                           long merged,
                           boolean useHeadsUp,
                           boolean forceStart)
    {
        log.i("processRemainingCalls: time: ", returnTime,
                                             " background: ", calledAfterCallState,
                                             " active: ", active,
                                             " held: ", held,
                                             " merged: ", merged,
                                             " use headsup notification: ", useHeadsUp,
                                             " force start activity: ", forceStart);
        Intent toCall = null;

        // First attempt leaves hold states alone.
        toCall = getCallUI(returnTime);
        log.i("found UI for active call: ", toCall);

        // Only after a state change: when no call needs a screen, one call is resumed or un-waited
        // by findNextCall and the screen is computed again.
        if (toCall == null && calledAfterCallState)
        {
            findNextCall(active);

            toCall = getCallUI(returnTime);
            log.i("found UI for background call: ", toCall);
        }

        // Example: active 3, held 4 and merged -1 with an in-call intent carrying the same three
        // ids means nothing changes and no activity starts; any differing id, another activity
        // class, or no ids given starts it.
        if (toCall != null)
        {
            // Only start the activity if this intent will change something in the UI.
            if ((!toCall.getComponent().getClassName().equals(InAudioCallActivity.class.getName()) ||
                 (toCall.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1) != active) ||
                 (toCall.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1) != held) ||
                 (toCall.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", -1) != merged))
                && !useHeadsUp)
            {
                log.i("starting activity: ", toCall);
                // While the app is in the background, not forced and the display is on and
                // unlocked, the intent goes out as a local broadcast for a visible screen to act
                // on; otherwise the activity is started directly.
                if (!foregroundTracker.isForeground() &&
                    !forceStart &&
                    !mInteractivityUtils.isDisplayLockedOrOff())
                {
                    log.d("Send intent via local broadcast");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(toCall);
                }
                else
                {
                    log.d("Send intent via startActivity");
                    context.startActivity(toCall);
                }
            }
        }
        else if (calledAfterCallState)
        {
            // No call is left to show, so tell the UI.
            broadcastNoCalls();
        }

        if (!useHeadsUp)
        {
            log.i("Not heads-up - playing tone and clearing old heads-up notifications");
            // Skipped in heads-up mode, where tone and screen are left to the notification.
            playCorrectTone();

            // Clear existing heads-up notifications (e.g. upgraded call)
            updateCallNotifications(/* useHeadsUp */ false,
                                    /* lastAnsweredCallId */ (int)active,
                                    /* skipSticky */ true);
        }
    }

    /**
     * Picks the given call unless it is in state 6, or else the first call not in state 6 in the
     * map's iteration order. It then moves that call one step back to the foreground: waiting is
     * cleared, HELD_VOIP becomes ACTIVE and HELD_USER_BACKGROUND becomes HELD_USER. Other states
     * are only logged.
     */
    private void findNextCall(long active)
    {
        TrackedCall call = null;

        // Check if there is an active call
        if (active != NO_CALL)
        {
            call = getCall((int)active);
            if (call != null)
            {
                if (call.getCallState() == 6)
                {
                    // If the call is disconnected ignore it.
                    call = null;
                }
            }
        }

        // If there is no active calls, try to find the next available
        if (call == null)
        {
            for (TrackedCall c : getCallList())
            {
                if (c != null && c.getCallState() != 6)
                {
                    call = c;
                    break;
                }
            }
        }

        // If there is a call, switch to it.
        if (call != null)
        {
            log.d("Call ", call.getCallId(), " in state ", call.getCallState());

            if (call.isWaiting())
            {
                call.setWaiting(false);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_VOIP))
            {
                call.setHeld(HoldStatus.ACTIVE);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND))
            {
                call.setHeld(HoldStatus.HELD_USER);
            }
            else
            {
                log.w("Unexpectedly found call: ", call);
            }
        }
    }

    /**
     * Passes the media status to the call, records whether the remote side is sending media, then
     * re-evaluates the tone.
     */
    @Override
    public void onMediaState(int id, int mediaStatus, int direction)
    {
        TrackedCall call = getCall(id);
        if (call != null)
        {
            call.onMediaState(mediaStatus);

            // Incoming media means direction 1 with the bit of value 2 set in the status. Example:
            // status 3 gives 3 & 2 = 2, so the call has incoming media and playCorrectTone drops
            // the ringback.
            if ((direction == 1) &&
                ((mediaStatus & 2) == 2))
            {
                log.i("Stop any ringback tone");
                call.setIncomingMedia(true);
            }
            else
            {
                call.setIncomingMedia(false);
            }

            playCorrectTone();
        }
    }

    // Drop all calls when pjsip has an error
    @Override
    public void dropActiveCalls()
    {
        // Each call is passed to dropActiveCall while the lock is held, so the set cannot change
        // during the loop.
        synchronized(mCalls)
        {
            log.i("Dropping all calls - number currently active = " + mCalls.size());
            for (TrackedCall call : mCalls.values())
            {
                dropActiveCall(call);
            }
        }
    }

    /**
     * Hangs up a call at most once per error: after setErrorNoted, further drop requests for that
     * call do nothing until PJSUA reports the disconnect.
     */
    private void dropActiveCall(TrackedCall call)
    {
        if (call.isErrorNoted())
        {
            // we've already got an error on here;
            // something else will have to drop it.
        }
        else
        {
            // Hang up the call; this will generate a disconnected event only at
            // some later point. In the meantime, subsequent errors on this call
            // should be ignored; setErrorNoted() marks this.
            log.i("error => hang up call");
            call.setErrorNoted();
            context.getPJSUA().hangupCall(call.getCallId());
        }
    }

    @Override
    public void patchAllCalls()
    {
        log.i("Patching all calls");

        // Works on a copy of the ids, so calls added or removed meanwhile do not affect the loop.
        List <Integer> callIds = getCallIds();
        for(Integer id : callIds)
        {
            context.getPJSUA().patchCall(id);
        }
    }

    /**
     * Goes through all calls, swapping them to the specified call. If dropOthers is
     * true, it instead drops the others.
     */
    @Override
    public void switchToCall(int id, boolean dropOthers, boolean forceStartActivity)
    {
        log.i("switch to call ", id);
        TrackedCall call = getCall(id);

        // Does nothing unless the target is tracked and active.
        if ((call != null) && (call.isActive()))
        {
            for (TrackedCall other : getCallList())
            {
                if (other == call)
                {
                    // This is the call we are switching to.
                    continue;
                }
                else if (dropOthers)
                {
                    log.d("drop call ", other.getCallId());
                    context.getPJSUA().hangupCall(other.getCallId());
                }
                else if (other.isUnanswered())
                {
                    log.i("Call ", other.getCallId(), " is unanswered, so not putting it on hold.");
                }
                else
                {
                    log.d("hold call ", other.getCallId());
                    // A call the user had put on hold keeps that intent as HELD_USER_BACKGROUND,
                    // so findNextCall can later restore it to HELD_USER rather than ACTIVE.
                    if (other.hasHoldStatus(HoldStatus.HELD_USER))
                    {
                        other.setHeld(HoldStatus.HELD_USER_BACKGROUND);
                    }
                    else
                    {
                        other.setHeld(HoldStatus.HELD_VOIP);
                    }
                }
            }

            // The target is answered if unanswered, or resumed from background hold. An already
            // active call that matches none of the branches gets no UI refresh here.
            if (call.isUnanswered())
            {
                log.i("Answer switched call: ", call.getCallId(), ". Force start activity? ", forceStartActivity);
                call.answer();
                call.setWaiting(false);
                updateCurrentCall(-1, false, false, forceStartActivity);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND))
            {
                call.setHeld(HoldStatus.HELD_USER);
                updateCurrentCall(-1, false, false, forceStartActivity);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_VOIP))
            {
                call.setHeld(HoldStatus.ACTIVE);
                updateCurrentCall(-1, false, false, forceStartActivity);
            }
        }
    }

    /**
     * Merges two calls into a three-way call, hanging up any third tracked call first. If either
     * id is not tracked, only an error is logged.
     */
    void mergeCalls(int active, int held)
    {
        log.i("merge calls: active:", active, " held: ", held);
        TrackedCall activeCall = getCall(active);
        TrackedCall heldCall = getCall(held);

        if ((activeCall != null) && (heldCall != null))
        {
            for (TrackedCall c : getCallList())
            {
                if ((c != activeCall) &&
                    (c != heldCall))
                {
                    log.e("Unexpected call: ", c);
                    context.getPJSUA().hangupCall(c.getCallId());
                }
            }

            activeCall.merge(heldCall);
            updateCurrentCall();
        }
        else
        {
            log.e("Calls not found! active: ", activeCall, " held: ", heldCall);
        }
    }

    /**
     * Moves every active call to HELD_VOIP and every user-held call to HELD_USER_BACKGROUND. A
     * three-way call is only logged with a stack trace and keeps its status; other statuses are
     * left unchanged.
     */
    void backgroundAllCalls()
    {
        List<TrackedCall> calls = getCallList();
        log.i("Backgrounding all calls: ", calls);

        for (TrackedCall call : calls)
        {
            if (call.hasHoldStatus(HoldStatus.ACTIVE))
            {
                call.setHeld(HoldStatus.HELD_VOIP);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER))
            {
                call.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            }
            else if (call.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
            {
                // We should only be backgrounding when transferring/merging
                // calls. If we are trying to background a three way call we
                // have a problem, because we don't know what is held.
                log.exception("Attempted to put three way call into the background!", new Exception());
            }
        }
    }

    /**
     * Background hold for one call, with the same mapping as backgroundAllCalls; any other status
     * is only logged.
     */
    void backgroundCall(int callId, boolean merge)
    {
        log.i("background call:", callId);
        TrackedCall c = getCall(callId);

        if (c != null)
        {
            if (c.hasHoldStatus(HoldStatus.ACTIVE))
            {
                c.setHeld(HoldStatus.HELD_VOIP);
            }
            else if (c.hasHoldStatus(HoldStatus.HELD_USER))
            {
                c.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            }
            else
            {
                log.e("Unexpected call: ", c);
            }
        }
        else
        {
            log.e("Call not found: ", callId);
        }
    }

    void hangup(int callId)
    {
        log.i("hangup call:", callId);
        TrackedCall c = getCall(callId);

        if (c != null)
        {
            // The three-way legs are removed from the map before hangup is called on c, so later
            // state events for those ids return early in onCallState.
            if (c.getHoldStatus() == HoldStatus.ACTIVE_THREE_WAY)
            {
                /**
                 * Hanging up one leg of a three way call means losing both
                 * parts. This hack makes sure that both three way call legs go
                 * away when you hang up on one.
                 */
                clearThreeWayCalls();
            }

            c.hangup();
        }
        else
        {
            log.e("Call not found: ", callId);
        }
    }

    /**
     * Removes all three way calls from calls collection and clear its
     * notification.
     */
    private void clearThreeWayCalls()
    {
        // Iterates and removes directly on mCalls, then refreshes notifications; with no calls
        // left they are cleared.
        for (Iterator<Map.Entry<Integer, TrackedCall>> it =
            mCalls.entrySet().iterator();
            it.hasNext();)
        {
            Map.Entry<Integer, TrackedCall> entry = it.next();
            if (entry.getValue().getHoldStatus() ==
                HoldStatus.ACTIVE_THREE_WAY)
            {
                it.remove();
            }
        }

        updateCallNotifications(false, NO_CALL);
    }

    /**
     * Both calls must be tracked; the transfer itself is left to the active TrackedCall.
     */
    void attendedCallTransfer(int active, int held)
    {
        log.i("transfer call: active:", active, " held: ", held);
        TrackedCall activeCall = getCall(active);
        TrackedCall heldCall = getCall(held);

        if ((activeCall != null) && (heldCall != null))
        {
            activeCall.attendedCallTransfer(heldCall);
        }
        else
        {
            log.e("Calls not found! active: ", activeCall, " held: ", heldCall);
        }
    }

    void setMute(int callId, boolean on)
    {
        TrackedCall c = getCall(callId);
        // Logged before the null check, so an unknown id logs "null".
        log.i("Putting call ", c, (on ? " on " : " off "), "mute");
        if (c != null)
        {
            c.setMute(on);
        }
        else
        {
            log.e("Couldn't find: ", callId);
        }
    }

    /**
     * Only ACTIVE to HELD_USER when on is true, and HELD_USER to ACTIVE when on is false, are
     * performed. Example: asking to hold a call in HELD_VOIP is only logged as unexpected.
     */
    void setCallHold(int callId, boolean on)
    {
        TrackedCall c = getCall(callId);

        if (c != null)
        {
            if (c.hasHoldStatus(HoldStatus.ACTIVE) && on)
            {
                log.i("Putting call ", callId, " on user hold");
                c.setHeld(HoldStatus.HELD_USER);
            }
            else if (c.hasHoldStatus(HoldStatus.HELD_USER) && !on)
            {
                log.i("Taking call ", callId, " off user hold");
                c.setHeld(HoldStatus.ACTIVE);
            }
            else
            {
                log.e("Unexpected call status for call: ",
                      callId,
                      " status ",
                      c.getHoldStatus(),
                      " with call hold: ",
                      on);
            }
        }
        else
        {
            log.e("Couldn't find: ", callId);
        }

    }

    /**
     * Get the VoIP UI for the correct stage of the call process.
     * returnTime is passed on as the return-to-call time; -1 means now.
     */
    Intent getCallUI(long returnTime)
    {
        // Each active call always goes into activeList, into ringing or outgoingUnanswered when
        // those apply, and into exactly one of the buckets waiting, unanswered, three-way, active
        // (user-held calls included) or held, tested in that order. The screen is then chosen by
        // priority: reject during a meeting, waiting screen, answer screen, in-call screen, or
        // none.
        log.d("getCallUI");
        Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.UPDATE_IN_CALL_UI");
        int callCount = getCallCount();

        List<TrackedCall> ringing = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> unanswered = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> outgoingUnanswered = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> waiting = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> heldCalls = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> activeCalls = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> threeWayCalls = new ArrayList<TrackedCall>(callCount);
        List<TrackedCall> activeList = new ArrayList<TrackedCall>(callCount);

        log.i("Considering calls: ", getCallList());
        for (TrackedCall c : getCallList())
        {
            if (c.isActive())
            {
                activeList.add(c);
                if (c.isRinging())
                {
                    ringing.add(c);
                }
                if (c.isOutgoingUnanswered())
                {
                    outgoingUnanswered.add(c);
                }
                if (c.isWaiting())
                {
                    waiting.add(c);
                }
                else if (c.isUnanswered())
                {
                    unanswered.add(c);
                }
                else if (c.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
                {
                    threeWayCalls.add(c);
                }
                else if (c.hasHoldStatus(HoldStatus.HELD_USER))
                {
                    // A user-held call counts as the active call, so the in-call screen stays on
                    // it while it is on hold.
                    activeCalls.add(c);
                }
                else if (c.getHoldStatus().isHeld())
                {
                    heldCalls.add(c);
                }
                else
                {
                    activeCalls.add(c);
                }
            }
        }

        Class<?> cls = null;
        TrackedCall screenCall = null;

        // Rejected here rather than shown; cls stays null, so no intent is returned for this case.
        if (mMeetingInProgress && !unanswered.isEmpty())
        {
            // Calls that arrive during a meeting are rejected, with no UI.
            screenCall = unanswered.get(0);
            screenCall.reject();
        }
        else if ((!waiting.isEmpty()) && ringing.isEmpty())
        {
            screenCall = waiting.get(0);
            log.i("Call: ", screenCall, " is waiting with ", activeList.size(), " calls active");

            // activeList includes the waiting call itself. Example: one active call plus the
            // waiting call gives size 2 and the call-waiting screen; a lone waiting call gets the
            // single answer screen and loses its waiting flag.
            if (activeList.size() > 1)
            {
                cls = CallWaitingAnswerLockScreen.class;
            }
            else
            {
                cls = SingleCallAnswerLockScreen.class;
                screenCall.setWaiting(false);
            }

            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", screenCall.getCallId());

            // Lets the answer screen know an outgoing call is also still unanswered.
            if (!outgoingUnanswered.isEmpty())
            {
                log.i("There is also an outgoing unanswered call: ", outgoingUnanswered.get(0));
                intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.OUTGOING_UNANSWERED", true);
            }
        }
        else if (!unanswered.isEmpty())
        //unanswered covers the case of a call being ringing the local subscriber
        {
            screenCall = unanswered.get(0);
            log.i("Call: ", screenCall, " is unanswered");
            cls = SingleCallAnswerLockScreen.class;
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", screenCall.getCallId());
        }
        else if ((!activeCalls.isEmpty()) || (!threeWayCalls.isEmpty()) )
        {
            TrackedCall activeCall;
            TrackedCall heldCall = null;

            if (!activeCalls.isEmpty())
            {
                activeCall = activeCalls.get(0);
                log.i("Call ", activeCall, " is active");

                // Only the first held call is passed; any further held calls are not on screen.
                if (!heldCalls.isEmpty())
                {
                    heldCall = heldCalls.get(0);
                    log.i(" with held call: ", heldCall);
                    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", heldCall.getCallId());
                }
            }
            else
            {
                // With no ordinary active call, the first three-way leg is shown as active and the
                // second leg is passed as the merged call.
                activeCall = threeWayCalls.get(0);
                log.i("Call ", activeCall, " is active TWC");

                if (threeWayCalls.size() > 1)
                {
                    log.i(" with second leg: ", threeWayCalls.get(1));
                    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", threeWayCalls.get(1).getCallId());
                }
                else
                {
                    log.e("Only one three way call leg! ", getCallList());
                }
            }

            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", activeCall.getCallId());
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REMOTE_VIDEO", activeCall.isRemoteVideo());
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", activeCall.getCallState());
            cls = InAudioCallActivity.class;

            // Example: mCallInTransfer 0 with active call 1 and held call 0 gives the transfer
            // extra; with mCallInTransfer NO_CALL it is never set.
            if ((mCallInTransfer != activeCall.getCallId()) &&
                    (mCallInTransfer != NO_CALL) &&
                    (heldCall != null) &&
                    (heldCall.getCallId() == mCallInTransfer))
            {
                intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.CALL_TRANSFER", true);
            }
        }
        else
        {
            // Do no update the screen if there is no call to put on screen
        }

        // Include the Extra Identity URI for the call. If no call, pass nothing.
        String extraIdentityURI = screenCall != null ? screenCall.getExtraIdentityUri() : null;
        // screenCall is set only in the meeting, waiting and unanswered branches, so the in-call
        // screen never receives this extra from here.
        if (extraIdentityURI != null)
        {
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO", extraIdentityURI);
        }

        if (cls != null)
        {
            // A return time of -1 is replaced by the current time in milliseconds.
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", MailboxId.get())
                    .setClass(context, cls)
                    .addFlags(805568512)
                    .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL",
                            (returnTime == -1) ? System.currentTimeMillis() : returnTime);
        }

        // Null when no screen applies, including after a rejection during a meeting.
        return (cls != null) ? intent : null;
    }

    /**
     * These accessors take the lock and return a size or a fresh copy, so callers can iterate or
     * call back into this class without holding the lock.
     */
    private int getCallCount()
    {
        synchronized(mCalls)
        {
            return mCalls.size();
        }
    }

    private List<Integer> getCallIds()
    {
        synchronized(mCalls)
        {
            return new ArrayList<Integer>(mCalls.keySet());
        }
    }

    @Override
    public List<TrackedCall> getCallList()
    {
        synchronized(mCalls)
        {
            return new ArrayList<TrackedCall>(mCalls.values());
        }
    }

    /**
     * Broadcast when no call screen remains, carrying state 6 unless some call is neither waiting,
     * unanswered nor active; then the state of the last such call in map order is sent.
     */
    private void broadcastNoCalls()
    {
        log.i("All calls are no longer in progress from a UI point of view");

        int call_state = 6;
        for (TrackedCall call : getCallList())
        {
            if ((!call.isWaiting()) &&
                (!call.isUnanswered()) &&
                (!call.isActive()))
            {
                call_state = call.getCallState();
            }
        }

        Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", call_state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onMediaButton(KeyEvent event)
    {
        // Only key-up events for hook, stop, play and play-pause are handled, so each press acts
        // once.
        if (event.getAction() == KeyEvent.ACTION_UP &&
            (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK            ||
             event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP             ||
             event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY             ||
             event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            ))
        {
            // Each call is handled independently: held or waiting calls are ignored, unanswered
            // ones answered, and all others hung up. Example: one active and one waiting call, so
            // the active call is hung up and the waiting one is left.
            for (TrackedCall c : getCallList())
            {
                boolean unanswered = (c.isUnanswered());
                // An unanswered call counts as not held here, so it is answered even if its hold
                // status is set.
                boolean held = (c.isHeld() && !unanswered);
                boolean waiting = (c.isWaiting());

                if (held ||
                    waiting)
                {
                    log.i("Ignoring media button for call ", c,
                          " when ", held,
                          " waiting ", waiting,
                          " unanswered ", unanswered);
                }
                else if (unanswered)
                {
                    log.i("Pick up call using media button:", event);
                    c.answer();
                }
                else
                {
                    log.i("Hang up call using media button:", event);
                    context.getPJSUA().hangupCall(c.getCallId());
                }
            }
        }
    }

    @Override
    public void onContinuePostDial(Intent intent)
    {
        // An intent without an id, or with an untracked one, is ignored.
        int callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", NO_CALL);
        TrackedCall toProcess = getCall(callId);
        if (toProcess != null)
        {
            toProcess.processPostDial();
        }
    }

    @Override
    public void cancelAllCallsEvent(CallEvent event)
    {
        // On losing Wi-Fi or mobile data, each call records its current duration as its last
        // outage time, which markCallEventHit uses for its grace period.
        if (CallEvent.LOST_3G_CONNECTION.equals(event) ||
            CallEvent.LOST_WIFI_CONNECTION.equals(event))
        {
            for (TrackedCall call : getCallList())
            {
                long duration = call.getDurationMs();
                log.i("Lost network connection until after ", duration, "ms of call with ID ", call.getCallId());
                call.setLastNetworkOutage(duration);
            }
        }

        // Only persistent events are cancelled in the UI, through a local broadcast.
        if (event.isPersistent())
        {
            log.i("Cancelling persistent event: ", event);
            Intent intent = new Intent("CancelPersistentCallEvent").putExtra("CallEvent", event);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void markCallEventHit(int callId, CallEvent event)
    {
        log.i("Marking call ", callId, " as hitting event: ", event);
        markCallEventHit(callId, event, true);
    }

    /**
     * Marks one call only if the event falls outside its grace period after the last outage.
     * Example: outage at 60000 ms, grace 10000 ms, event at 65000 ms gives 5000, not above 10000,
     * so it is ignored.
     */
    private void markCallEventHit(int callId, CallEvent event, boolean sendBroadcast)
    {
        TrackedCall call = getCall(callId);

        if (call != null)
        {
            long duration = call.getDurationMs();

            if ((duration - call.getLastNetworkOutage()) > event.getGraceTimeInMillis())
            {
                log.i("Marking call ", callId, " as hitting event: ", event);
                getCall(callId).setCallEvent(event);
                // markAllCallsEventHit passes false, so the broadcast and the error tone happen
                // once for all calls rather than once per call.
                if (sendBroadcast && event.showToast())
                {
                    log.i("Sending broadcast that we hit CallEvent: ", event);
                    Intent intent = new Intent("NotifyPersistentCallEvent").putExtra("CallEvent", event);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    maybePlayErrorTone();
                }
            }
            else
            {
                log.i("Not marking CallEvent ", event, " as hit as event ", "occurred within ", event.getGraceTimeInMillis(), "ms of last network outage after duration ", duration, "ms");
            }
        }
    }

    /**
     * Requests the error tone only if no tracked call has its played flag set; it then sets the
     * flag on every call so later events during these calls stay silent.
     */
    private void maybePlayErrorTone()
    {
        // If we have not yet played an error tone for this event, mark it as having
        // been played so we don't let it fire again, and then actually play it.
        boolean shouldPlayTone = false;
        for (TrackedCall call : getCallList())
        {
            if (call.mHavePlayedErrorTone)
            {
                shouldPlayTone = true;
            }
        }

        if (!shouldPlayTone)
        {
            for (TrackedCall call : getCallList())
            {
                call.mHavePlayedErrorTone = true;
            }

            mPlayErrorTone = true;
            playCorrectTone();
        }
    }

    @Override
    public void markAllCallsEventHit(CallEvent event, String analyticsLabel)
    {
        log.i("Marking all calls as hitting event: ", event);
        // With no calls, nothing is broadcast, marked or sent to analytics.
        if (getCallCount() > 0)
        {
            if (event.showToast())
            {
                log.i("Sending broadcast that we hit CallEvent: ", event);
                Intent intent = new Intent("NotifyPersistentCallEvent").putExtra("CallEvent", event);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                maybePlayErrorTone();
            }

            for (TrackedCall call : getCallList())
            {
                // Not sending broadcast per call, as it was sent above.
                markCallEventHit(call.getCallId(), event, false);
            }

            // The analytics event carries the network parameters and the most recent SIP Call-ID
            // under "cid".
            AnalyticsParams params = AnalyticsUtils.getNetworkParamsWrapped(context);

            params.put("cid", AnalyticsUtils.getLatestSipCallId());
            AnalyticsAgent.logServiceUserEvent(analyticsLabel, params);
        }
    }

    // A call has moved to the call established state.  If we already had a
    // call active we won't need to change the audio mode here.
    @Override
    public void onCallConnected()
    {
        // Only the first connected call asks for in-call audio mode; later calls find it already
        // set.
        mNumConnectedCalls++;
        if (mNumConnectedCalls == 1)
        {
            audioRouteManager.requestInCallAudioMode();
        }
    }

    // A call has gone away.
    @Override
    public void onCallDisconnected()
    {
        // The counter goes down, but the audio mode stays as it is.
        mNumConnectedCalls--;
        // Don't change the audio mode here.
    }

    /**
     * A cell call has become active.  Put every VoIP call which is
     * active (i.e. not already on hold) onto cell hold, so that
     * it no longer uses the microphone and so on.  When the cell
     * call ends, we'll then move the VoIP call away from cell hold.
     */
    @Override
    public void onActiveCellCall()
    {
        for (TrackedCall c : this.getCallList())
        {
            if (c.hasHoldStatus(HoldStatus.ACTIVE))
            {
                // The toast is shown once for each call moved to cell hold.
                toastDisplayer.showToast(context.getString(R.string.call_voip_override, brandingUtils.getName()), Toast.LENGTH_LONG);
                c.setHeld(HoldStatus.HELD_CELL);
            }
        }
    }

    /**
     * A cell call has become inactive.  Take the first VoIP call on cell
     * hold off cell hold.
     */
    @Override
    public void onInactiveCellCall()
    {
        for (TrackedCall c : this.getCallList())
        {
            // Only the first cell-held call in map order is resumed; others stay on cell hold.
            if (c.hasHoldStatus(HoldStatus.HELD_CELL))
            {
                c.setHeld(HoldStatus.ACTIVE);
                this.updateCurrentCall();
                break;
            }
        }
    }

    @Override
    public boolean isActiveCall()
    {
        return getActiveCallCount() > 0;
    }

    @Override
    public int getActiveCallCount()
    {
        // Counts calls in any state except 6 and 100; makeCall compares this to maxCalls.
        int numActiveCalls = 0;
        for (TrackedCall c : this.getCallList())
        {
            if ((c.getCallState() != 6) &&
                (c.getCallState() != 100))
            {
                numActiveCalls++;
            }
        }
        return numActiveCalls;
    }

    @Override
    public boolean isIncomingCall()
    {
        // True if any call is in state 2 or 3; onCallState uses this for its heads-up and
        // force-start choices.
        for (TrackedCall c : this.getCallList())
        {
            int callState = c.getCallState();
            if ((callState == 2) ||
                (callState == 3))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a ringback generator for the current country, creating it if
     * needed. May return null.
     *
     * @return (PJSUA.PjsTonegen) the ringback generator
     */
    private PJSUA.PjsTonegen getRingbackGenerator()
    {
        // Created on first use with the region's country code; if creation returns null it is
        // tried again on the next call.
        if (mRingbackGenerator == null)
        {
            int countryCode =
                    KoinJavaComponent.get(PhoneNumbers.class).getCountryCodeForRegion();
            log.i("Country code for ringback: ", countryCode);
            mRingbackGenerator =
                    PJSUA.PjsTonegen.createPjsTonegen(countryCode);
        }
        return mRingbackGenerator;
    }

    @Override
    public void hangupAllCalls()
    {
        // Goes through hangup so three-way legs are cleared together; the loop works on a
        // snapshot, so removals during it do not disturb the iteration.
        for (TrackedCall call : getCallList())
        {
            int callId = call.getCallId();
            hangup(callId);
        }
    }
}
