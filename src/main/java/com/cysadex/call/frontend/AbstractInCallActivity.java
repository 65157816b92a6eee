/*
 * Base screen for an active call, with audio and video subclasses supplying the layout, keypad
 * view, proximity sensor and per-state reactions. Call, held-call and merged-call IDs arrive as
 * intent extras (onCreate, onNewIntent or the UI-update broadcast); once the app service binds,
 * they are resolved into Call objects and the current state is applied. Local broadcasts deliver
 * call events, identity changes and the "no calls" notice, and each of these feeds
 * onCallStateChanged. An ended state schedules a delayed finish unless a held call remains. The
 * same class also runs the DTMF popup, audio route dialog, proximity lock, call jump and push to
 * cell, contact lookups and meeting uplift.
 */
package com.cysadex.call.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.call.AccountCallsInfo;
import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.AudioRouteManager.AudioRoute;
import com.cysadex.call.CallEvent;
import com.cysadex.call.CallStatus;
import com.cysadex.call.CallStatusTracker;
import com.cysadex.call.CallsInterface;
import com.cysadex.call.DTMFToneTranslator;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ViewContactDetails;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.CurrentCallsInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingCallback;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.pps.SipStore;
import com.cysadex.settings.Overrides;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.exceptions.AccountException;

import java.util.EnumMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.koin.java.KoinJavaComponent;

/**
 * Abstract base class responsible for holding common logic for in-call activities such as audio and video.
 * Activities which extend this should layer over specific UI or other features unique to audio or video
 * calls respectively.
 */
public abstract class AbstractInCallActivity extends LoggedInActivity implements Observer, CustomProximityInterface {

    protected ToastDisplayer toastDisplayer;

    protected IDContactImageLoader contactImageLoader;

    /**
     * Receives ButtonsHelper.CallState.ACTIVE from onCallActive, and is told when room must be
     * made for the DTMF popup or given back.
     */
    protected final ButtonsHelper mButtonsHelper = new ButtonsHelper(this);

    /**
     * Null until onServiceConnected, so onNewIntent resolves Call objects only when it has been
     * set. onServiceConnected repeats that resolution for IDs that arrived earlier.
     */
    protected CallsInterface callsInterface;

    /**
     * Set on service connect and cleared on disconnect; doCallJump uses it without a null check.
     */
    private CurrentCallsInterface currentCallsInterface;

    /**
     * Null until the service binds; onMeetingClicked checks for that and shows a "no SDK" toast
     * instead of uplifting.
     */
    protected MeetingInterface meetingInterface;

    /**
     * ID of the call which is being displayed by this screen, or -1 if there is none.
     */
    protected int mCallId = -1;

    /**
     * ID of any held call, or -1 if there is no held call.
     */
    protected int mHeldCallId = -1;
    /**
     * Resolved from mHeldCallId through callsInterface.getCall whenever the service connects or a
     * new intent arrives.
     */
    protected CallsInterface.Call mHeldCall;

    /**
     * ID of the call merged with the current call, or -1 if there is no merged call.
     */
    protected int mMergedCallId = -1;
    /**
     * Resolved from mMergedCallId in the same places as mHeldCall; when set, DTMF digits are also
     * sent to it.
     */
    protected CallsInterface.Call mMergedCall;

    /**
     * State of the call which is being displayed by this screen.
     */
    protected int mCallState = -1;

    /**
     * Supplies the username passed to callJump.
     */
    protected final SipStore sipStore = KoinJavaComponent.get(SipStore.class);

    /**
     * Built in onCreate around the callTime view. It is started from the call's connect time,
     * stopped when the call goes down, and nulled in onDestroy.
     */
    protected CallTimer callTimer;

    /**
     * Call object for mCallId. onDtmfClicked, onCallActive, setVideoEnabled and
     * switchCallToCellNow dereference it directly, so they expect a bound service and a resolved
     * call.
     */
    protected CallsInterface.Call mCall;
    /** Name of the remote party of the call ({@code mCallId}) */
    protected String mCallName;

    /** IM address of the remote party of the call (mCallId) */
    protected String mCallImAddress;

    protected TextView mCallTimeView;
    protected View hangupButton;
    protected View hideKeypadButton;

    protected boolean mCallInTransfer;

    /** Maps Call ID to Call Details held for a call */
    protected SparseArray<AbstractContactDetails> mCallIdToCallDetailsMap =
        new SparseArray<AbstractContactDetails>();

    /** Maps Call ID to Lookup Objects in progress */
    protected final SparseArray<BaseContactLookup> mCallIdToLookupMap =
            new SparseArray<BaseContactLookup>();

    /**
     * Set only by update(), on the UI thread, when CallStatusTracker reports. It stays null until
     * the first report, and doCallJump then shows a failure toast.
     */
    protected AccountCallsInfo accountCallsInfo;

    protected static final long UPLIFT_FAILED_DISPLAY_TIME = 60000; // 1 minute, in milliseconds.
    protected static final long UPLIFTING_DISPLAY_TIME = 300000; // 5 minutes, in milliseconds.

    protected long mUpliftFailedTime;
    protected long mUpliftTime; // Time at which the current uplift attempt started.
    /**
     * Handle returned by upliftCall. It is cleared on success and cancelled by onCallDown if the
     * call ends while the uplift is still running.
     */
    protected MeetingInterface.MeetingUpliftAttempt mUpliftMeetingAttempt;

    /**
     * Dialog ID passed to showDialog by showSwitchMenu and matched in onCreateDialog.
     */
    private static final int DIALOG_SWITCH_DEVICE = 1;

    /**
     * Elapsed-realtime when the first instance was created; a replacement instance after a
     * configuration change inherits it rather than restarting the clock.
     */
    private long mActivityStartTime;

    /**
     * Popup built by createDTMFPad before the layout is inflated; dismissed and nulled in
     * onDestroy.
     */
    protected PopupWindow mDTMFWindow;
    protected EditText mDialedNumber;
    /**
     * Created lazily on the first DTMF press and released in onDestroy.
     */
    private ToneGenerator mToneGenerator;
    /**
     * True while the mic is muted only because a DTMF digit was pressed. It lets repeated presses
     * extend the mute, and it tells the unmute runnable that it owns the mute.
     */
    private boolean mMuteForDtmf;

    /**
     * Every digit pressed so far is appended here, and the whole string is shown in the popup's
     * number field.
     */
    protected String mWholeNumber = "";

    private boolean mFinishPending; // Set true when a delayed call to finish() is posted.
    private static final int END_CALL_DELAY = 3500; // delay before actually finishing (ms)
    /**
     * Created on the main thread in onCreate. onDestroy removes all its callbacks and nulls it, so
     * a pending finish, DTMF unmute or jump-failure check cannot run after destroy.
     */
    protected Handler mHandler;
    /**
     * Removed from mHandler when the displayed call ends.
     */
    protected Runnable mPollingTask;
    /**
     * Carried over from the previous instance across a configuration change; reset to false on a
     * fresh start.
     */
    protected boolean mPendingVideoStart;

    /**
     * Inflated once in onCreate and reused as the view of every call event toast.
     */
    private View mNativeCallEventToast;

    /**
     * Assigned by the subclass in initialiseProximitySensor. onStop, dispatchTouchEvent and the
     * ended-call path use it without a null check, so the subclass must set it.
     */
    protected ProximitySensorHelper proximityHelper;

    /**
     * Listens for persistent call events, their cancellation, and requests to refresh the in-call
     * UI.
     */
    class CallEventBroadcastReceiver extends MaxMultiLocalBroadcastReceiver {
        @Override
        protected IntentFilter getIntentFilter() {
            // One filter carries all three actions, so a single registration covers them.
            IntentFilter filter = new IntentFilter("NotifyPersistentCallEvent");
            filter.addAction("CancelPersistentCallEvent");
            filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.UPDATE_IN_CALL_UI");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A remote-identity change updates the extra identity text in place. Every other event
            // goes to the subclass as a toast.
            if (action.equals("NotifyPersistentCallEvent")) {
                CallEvent callEvent = (CallEvent)intent.getSerializableExtra("CallEvent");
                log.d("Received notification of CallEvent: ", callEvent);
                if (callEvent == CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE) {
                    Bundle extras = intent.getExtras();
                    String originatingPartyIdentityInfo =
                            extras.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO");
                    TextView idInfoText = (TextView)findViewById(R.id.extraIdentityInfo);
                    // The text is shown only when the broadcast carries identity info; with no
                    // info the view is hidden, so stale info from an earlier change does not
                    // linger.
                    if ((originatingPartyIdentityInfo != null) && (idInfoText != null)) {
                        log.i("Have updated info to display");
                        idInfoText.setVisibility(View.VISIBLE);
                        idInfoText.setText(originatingPartyIdentityInfo);
                    } else if (idInfoText != null) {
                        idInfoText.setVisibility(View.GONE);
                    }
                } else {
                    showCallEventToast(callEvent);
                }
            } else if (action.equals("CancelPersistentCallEvent")) {
                // Cancellation names the event whose persistent toast the subclass should remove.
                CallEvent callEvent = (CallEvent)intent.getSerializableExtra("CallEvent");
                log.d("Received cancellation of CallEvent: ", callEvent);
                hidePersistentCallEventToast(callEvent);
            } else if (action.equals("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.UPDATE_IN_CALL_UI")) {
                log.d("Received update to the UI");
                // The broadcast intent is fed through onNewIntent, so its call IDs and state
                // replace the current ones exactly as a new launch intent would.
                onNewIntent(intent);
            }
        }
    }

    /**
     * Used to trigger the end Activity when the CallsEnded message is broadcasted.
     */
    private CallsEndedBroadcastReceiver callsEndedBroadcastReceiver;
    /**
     * Registered in onCreate; unregistered and nulled in onDestroy.
     */
    private CallEventBroadcastReceiver callEventBroadcastReceiver;

    /**
     * Listens only for the action that says no call needs the in-call UI any more.
     */
    class CallsEndedBroadcastReceiver extends MaxLocalBroadcastReceiver {
        CallsEndedBroadcastReceiver() {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // onDestroy nulls this field after unregistering, so a broadcast delivered after that
            // point is dropped here.
            if (callsEndedBroadcastReceiver == null) {
                log.w("Call ended broadcast after onDestroy");
                return;
            }
            if (action.equals(intent.getAction())) {
                log.i("No calls requiring UI any more");
                // If a finish is already pending, the end-of-call path has already run, so it is
                // not repeated and no second delayed finish is posted.
                if (!mFinishPending) {
                    // A missing extra defaults to 6, which onCallStateChanged handles as an ended
                    // call. No call is left, so neither is a held one, even if the update for the
                    // call left after it ended has not been delivered yet.
                    mCallState = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", 6);
                    mHeldCallId = -1;
                    onCallStateChanged();
                }
            }
        }
    }

    /**
     * Copy of the call-jump result toast map with NO_CALL added. The copy keeps the put below from
     * changing the shared source map.
     */
    protected static final EnumMap<CallJumpCallback.CallJumpStatus, Integer> IN_CALL_PUSH_RESULT_TOASTS =
            new EnumMap<CallJumpCallback.CallJumpStatus, Integer>(CallJumpResultReceiver.CALL_PUSH_RESULT_TOASTS);
    static {
        IN_CALL_PUSH_RESULT_TOASTS.put(CallJumpCallback.CallJumpStatus.NO_CALL, R.string.call_push_failed_error);
    }

    private static final Logger log = new Logger(AbstractInCallActivity.class);

    /**
     * Created in onCreate and registered with audioRouteManager; unregistered in onDestroy with
     * the same reference.
     */
    protected AudioRouteManager.Listener mAudioRouteListener;
    private Button audioRouteButton;
    protected AudioRouteManager audioRouteManager;
    /**
     * Created only when the account allows call jump. While it is null, the switch dialog drops
     * its jump item.
     */
    private CallStatusTracker callStatusTracker;

    /**
     * Exposes the account interface and mailbox ID held by LoggedInActivity.
     */
    public AccountManagementInterface getAccountInterface() {
        return accountInterface;
    }

    public long getMailboxId() {
        return mailboxId;
    }

    /**
     * False when no call has been resolved yet, as well as when the call is unmuted.
     */
    boolean isMuted() {
        return  mCall != null && mCall.isMuted();
    }

    /**
     * Reports only a hold the user placed; with no resolved call it reports not held.
     */
    boolean isHeld() {
        boolean isOnHold = mCall != null && mCall.isUserHeld();
        log.v("Call is", isOnHold ? "" : " not", " held");
        return isOnHold;
    }

    /**
     * Order matters. The handler must exist before onNewIntent runs because it may remove the
     * finishing task, and the popup and views must exist before state is applied. Receivers are
     * registered last, once the fields they touch are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toastDisplayer = new ToastDisplayer(this);

        // Turn the screen on, show over the lock screen and ignore cheek presses
        Window window = getWindow();
        // Lets the call screen wake the device and appear over the lock screen, and discards
        // touches the system flags as cheek presses.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        // Bound to the main looper because onCreate runs on the UI thread, so posted tasks may
        // touch views.
        mHandler = new Handler();

        // Initialise the proximity sensor helper as early as possible, after the
        // window flags have been set.
        initialiseProximitySensor();

        // Volume keys control the in-call volume
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The popup is built before the main layout, so it already exists when the subclass
        // inflates its views.
        createDTMFPad();
        inflateLayoutAndFindViews();

        // getContentView must return the inflated layout after inflateLayoutAndFindViews, or this
        // lookup fails.
        mCallTimeView = getContentView().findViewById(R.id.callTime);
        callTimer = new CallTimer(mCallTimeView);

        hangupButton = getContentView().findViewById(R.id.hangupButton);
        // Looked up on the whole window; updateAudioRouteButtonDrawable later uses it without a
        // null check.
        audioRouteButton = findViewById(R.id.audioRouteButton);

        // By default hide the 'Extra Identity Info' view.
        TextView idInfoText = (TextView)findViewById(R.id.extraIdentityInfo);
        if (idInfoText != null) {
            idInfoText.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // Non-null only when a previous instance handed itself over across a configuration change.
        // In that case its IDs and state are written into the intent, so the onNewIntent call
        // below restores them as if they had arrived as extras.
        AbstractInCallActivity oldActivity =
                (AbstractInCallActivity)getLastCustomNonConfigurationInstance();
        // Get hold of the previous activity if it exists.
        if (oldActivity == null) {
            // Fresh start: the held and merged IDs are cleared here, and onNewIntent then reads
            // whatever the launch intent carries.
            mActivityStartTime = SystemClock.elapsedRealtime();
            mPendingVideoStart = false;
            mHeldCallId = -1;
            mMergedCallId = -1;
        } else {
            mActivityStartTime = oldActivity.mActivityStartTime;
            mPendingVideoStart = oldActivity.mPendingVideoStart;
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", oldActivity.mHeldCallId);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", oldActivity.mMergedCallId);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", oldActivity.mCallId);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", oldActivity.mCallState);
        }

        // callsInterface is still null here, so only the IDs and mCallState are set.
        // mFinishPending is false, so the finish-cancel check skips the call lookup.
        onNewIntent(intent);

        // Route changes may be reported off the UI thread, so button updates are posted to it.
        mAudioRouteListener = new AudioRouteManager.Listener() {
            @Override
            public void onChangedAudioRoute(final AudioRoute oldRoute, final AudioRoute newRoute) {
                runOnUiThread(() -> {
                    setToggleStates();
                    updateAudioRouteButtonDrawable(newRoute);
                });
            }
        };

        audioRouteManager = AudioRouteManager.getInstance(getApplicationContext());
        // The subclass gets the manager before the listener is registered, so its setup is not
        // interrupted by a route callback.
        onAudioRouteManagerResolved();
        audioRouteManager.register(mAudioRouteListener);

        LayoutInflater inflater = getLayoutInflater();
        mNativeCallEventToast = inflater.inflate(R.layout.call_event_toast,
            (ViewGroup)findViewById(R.id.call_event_toast_root));

        callEventBroadcastReceiver = new CallEventBroadcastReceiver();
        callEventBroadcastReceiver.register();

        callsEndedBroadcastReceiver = new CallsEndedBroadcastReceiver();
        callsEndedBroadcastReceiver.register();

        log.d("oncreate end-ish");

        // Sends the current IDs to the service, which resolves them; in a replacement instance
        // these are the carried-over values.
        startService(new Intent(this, AppService.class)
                             .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.RESOLVE_CALLS")
                             .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                             .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", mHeldCallId)
                             .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", mMergedCallId));
    }

    /**
     * The button has already toggled when this runs, so isChecked is the state the user asked for.
     * No request is sent if no call ID is known, though the analytics event is still logged.
     */
    public void onMuteClicked(View v) {
        TwoStateButton muteButton = (TwoStateButton)v;
        boolean isMuted = muteButton.isChecked();
        log.user("Mute clicked ", isMuted);

        if (mCallId != -1) {
            startService(new Intent(this, AppService.class)
                                 .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.MUTE")
                                 .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                                 .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MUTE", isMuted));
        }

        AnalyticsAgent.logEvent("Call mute", "Button selected",isMuted,"Call type",getCallType());
    }

    /**
     * The toggle can only switch between speaker and earpiece; Bluetooth is reachable only through
     * the audio route dialog.
     */
    public void onSpeakerClicked(View v) {
        TwoStateButton speakerButton = (TwoStateButton)v;
        boolean newState = speakerButton.isChecked();
        log.user("Speaker clicked: ", newState);
        if (audioRouteManager != null) {
            AudioRoute route = newState ? AudioRoute.SPEAKER : AudioRoute.EARPIECE;
            audioRouteManager.requestAudioRoute(route);
        }
    }

    @Override
    protected void onResume() {
        // The tracker resumes before the superclass resume.
        if (callStatusTracker != null) {
            callStatusTracker.onResume();
        }
        super.onResume();
    }

    /**
     * Full-width, content-height popup. It is not shown until setKeypadVisible(true).
     */
    private void createDTMFPad() {
        LayoutInflater inflater = getLayoutInflater();
        View keypadContentView = inflater.inflate(R.layout.in_call_dtmf_pad, null);
        mDTMFWindow = new PopupWindow(keypadContentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected abstract void onAudioRouteManagerResolved();
    protected abstract View getContentView();
    protected abstract void inflateLayoutAndFindViews();
    protected abstract View getKeypadView();
    protected abstract void initialiseProximitySensor();

    /**
     * The service is now bound, so the Call objects for the IDs gathered in onCreate or
     * onNewIntent can be resolved, and the stored state is applied through onCallStateChanged.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        LocalBinderInterface binder = (LocalBinderInterface)service;
        currentCallsInterface = binder.getCurrentCallsInterface();
        meetingInterface = binder.getMeetingInterface();
        callsInterface = binder.getCallsInterface();

        mCall = callsInterface.getCall(mCallId);
        mHeldCall = callsInterface.getCall(mHeldCallId);
        mMergedCall = callsInterface.getCall(mMergedCallId);

        boolean mergeAllowed = false;
        boolean isCallJumpAllowed = false;

        // Both flags stay false if the account lookup throws, which hides merge and skips creating
        // the jump tracker.
        try {
            mergeAllowed = accountInterface.isThreeWayCallingAllowed();
            isCallJumpAllowed = accountInterface.isCallJumpAllowed();
        } catch (AccountException e) {
            e.handle(this);
        }

        if (isCallJumpAllowed) {
            callStatusTracker = new CallStatusTracker(this);
            callStatusTracker.addObserver(this);
        }

        View mergeCallsButton = findViewById(R.id.mergeCallsButton);
        // Not every layout has a merge button, so its absence is tolerated.
        if (mergeCallsButton != null) {
            mergeCallsButton.setVisibility(mergeAllowed ? View.VISIBLE : View.GONE);
        }

        // The UI is refreshed before the stored state is applied; an ended state may schedule the
        // finish.
        updateCallJumpUI();

        onCallStateChanged();

        // The timer is restarted from the call's own connect time, so elapsed time stays correct
        // after a rebind or recreation.
        if (callTimer != null && mCall != null) {
            callTimer.startTimer(mCall.getConnectTime());
        }
    }

    /**
     * Only the current-calls interface is dropped. callsInterface and meetingInterface keep their
     * last values.
     */
    @Override
    public void onServiceDisconnected(ComponentName component) {
        super.onServiceDisconnected(component);
        currentCallsInterface = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any valid call ID cancels a finish posted by the ended-call path. A new call arriving
        // within END_CALL_DELAY therefore keeps this screen open. An update for the call that has
        // ended, sent before it ended but delivered after the "no calls" broadcast, does not.
        mCallId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", -1);
        // For example: a finish is pending and an intent carries call 7, whose state is 6. The
        // finish stays scheduled. If it carries call 8 in state 5, the finish is cancelled and the
        // screen stays. Any valid ID with no finish pending clears the flag.
        if (mCallId != -1 && !(mFinishPending && callsInterface.getCall(mCallId).getCallState() == 6)) {
            log.i("Call in progress - ensure activity is not set to finish");
            mHandler.removeCallbacks(mFinishingTask);
            mFinishPending = false;
        }
        // A missing extra resets the held or merged ID to -1, so each intent must carry the full
        // set of IDs it wants kept.
        mHeldCallId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", -1);
        mMergedCallId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", -1);

        if (callsInterface != null) {
            mCall = callsInterface.getCall(mCallId);
            mHeldCall = callsInterface.getCall(mHeldCallId);
            mMergedCall = callsInterface.getCall(mMergedCallId);
        }

        // The state is applied only when the intent carries one. It is also skipped before the
        // service binds (mCall is still null), and onServiceConnected applies it later. While a
        // finish is pending, state changes are ignored.
        if (intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE")) {
            mCallState = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", 6);
            if (mCall != null && !mFinishPending) {
                onCallStateChanged();
            }
        }

        log.i("onNewIntent for call ", mCall, ":", mCallId,
              " with held call ", mHeldCall, ":", mHeldCallId,
              " with merged call ", mMergedCall, ":", mMergedCallId);
    }

    @Override
    protected void onStop() {
        // The proximity lock is released only if the screen is on when the activity stops; with
        // the screen off it is left as it is.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            proximityHelper.releaseProximityLock();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tracker pauses after the superclass pause.
        if (callStatusTracker != null) {
            callStatusTracker.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown removes handler tasks, the popup, receivers and listeners before the
        // superclass. Any callback arriving afterwards then finds null fields and returns, rather
        // than touching a dead activity.
        if (callTimer != null) {
            callTimer.stopTimer();
            callTimer = null;
        }

        if (callStatusTracker != null) {
            callStatusTracker.onDestroy();
        }

        if (proximityHelper != null) {
            proximityHelper.destroy();
        }

        if (mHandler != null) {
            // Passing null removes every pending runnable and message, including the delayed
            // finish, the DTMF unmute and the jump-failure check.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mDTMFWindow != null) {
            if (mDTMFWindow.isShowing()) {
                mDTMFWindow.dismiss();
            }
            mDTMFWindow = null;
        }

        // Both receivers are nulled after unregistering; CallsEndedBroadcastReceiver checks its
        // field to drop late deliveries.
        if (callEventBroadcastReceiver != null) {
            callEventBroadcastReceiver.unregister();
            callEventBroadcastReceiver = null;
        }

        if (callsEndedBroadcastReceiver != null) {
            callsEndedBroadcastReceiver.unregister();
            callsEndedBroadcastReceiver = null;
        }

        // The generator is released, but the field is not cleared.
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }

        if (audioRouteManager != null) {
            audioRouteManager.unregister(mAudioRouteListener);
            audioRouteManager = null;
        }

        super.onDestroy();
    }

    /**
     * Updates the states of the toggle buttons.
     */
    abstract void setToggleStates();

    /**
     * Update the jump and switch calls buttons.
     */
    abstract void updateCallJumpUI();

    abstract void showCallEventToast(CallEvent callEvent);

    abstract void hidePersistentCallEventToast(CallEvent callEvent);

    /**
     * Enable/disable buttons - contained here to ensure it is only called on the UI thread.
     */
    protected void onCallActive() {

        // The buttons move to the active layout and the timer starts from the call's connect time.
        // mCall must be resolved before this is called.
        mButtonsHelper.setCallState(ButtonsHelper.CallState.ACTIVE);
        if (callTimer != null) {
            callTimer.startTimer(mCall.getConnectTime());
        }

        // Mute the call on answer if the developer override is enabled.
        if (Overrides.MUTE_ON_ANSWER.isEnabled()) {
            log.w("Automatically muting call due to dev setting");
            mCall.setMuted(true);
        }
    }

    /**
     * Stops the timer and cancels any meeting uplift still running for this call.
     */
    protected void onCallDown() {
        if (callTimer != null) {
            callTimer.stopTimer();
        }

        if (mUpliftMeetingAttempt != null) {
            mUpliftMeetingAttempt.cancel();
        }
    }

    protected abstract void onConnectingCall();

    protected abstract void onEarlyCall();

    /**
     * Maps the numeric mCallState to subclass hooks. 6 and 100 take the ended path, 3 goes to
     * onEarlyCall, 0, 1 and 4 go to onConnectingCall, and 5 goes to onCallActive. Any other value
     * is ignored.
     */
    private void onCallStateChanged() {
        switch (mCallState) {
        case 6: case 100:
            onCallDown();

            log.i("Call ID ", mCallId, " has ended");

            // The polling task is stopped first, so it cannot run against an ended call.
            if (mHandler != null) {
                mHandler.removeCallbacks(mPollingTask);
            }

            // When a held call remains, the screen stays open and no finish is scheduled.
            if (mHeldCallId == -1) {

                // Initiate finish() of the in-call screen after a brief pause. This delay
                // allows the in-call screen to stay visible until an incoming call screen
                // is visible.
                log.i("No other call in progress so finishing");

                // Release the proximity lock if held
                proximityHelper.releaseProximityLock();

                // With a handler and a resolved call, the finish is delayed by END_CALL_DELAY, and
                // mFinishPending blocks further state handling until a new call clears it. Without
                // them, the activity finishes at once unless it is already finishing.
                if (mHandler != null && mCall != null) {
                    log.i("Finishing soon: ", hashCode());
                    mHandler.postDelayed(mFinishingTask, END_CALL_DELAY);
                    mFinishPending = true;
                } else if (!isFinishing()) {
                    log.i("Finishing immediately: ", hashCode());
                    finish();
                }
            }
            break;

        case 3:
            onEarlyCall();
            break;

        case 0:
            onConnectingCall();
            break;

        case 1:
            onConnectingCall();
            break;


        case 4:
            onConnectingCall();
            break;

        case 5:
            onCallActive();
            break;

        default:
            // Do nothing
        }
    }

    protected abstract void setUplifting();

    protected abstract void setUpliftFailed();

    /**
     * Each press appends the digit to the displayed string and sends it to the active call, and to
     * the merged call when there is one, so both remote parties receive it. It then plays a local
     * tone and briefly mutes the mic.
     */
    public void onDtmfClicked(View view) {
        String number = ((DTMFButtonView)view).getNumberValue();
        mWholeNumber += number;
        log.d("DTMF clicked ", number);
        mDialedNumber = mDTMFWindow.getContentView().findViewById(R.id.dialer_target_number);
        mDialedNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                //Set the cursor to the end of the text
                mDialedNumber.setSelection(mDialedNumber.getText().length());
            }
        });
        mDialedNumber.setText(mWholeNumber);
        // mCall must be resolved; the keypad is only useful during a bound call.
        mCall.sendDtmf(number);
        if (mMergedCall != null) {
            mMergedCall.sendDtmf(number);
        }
        // If the generator cannot be created, the failure is logged. The digit is still sent, but
        // there is no local tone and no DTMF mute.
        if (mToneGenerator == null) {
            try {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                log.exception("Failed to create DTMF tone generator", e);
            }
        }

        if (mToneGenerator != null) {
            // A user's own mute is left alone so the runnable cannot undo it. For example: the
            // user is unmuted and presses 5, so the mic mutes and an unmute is posted for 500 ms.
            // Pressing 6 at 300 ms finds mMuteForDtmf true and reposts the unmute, so the mic
            // reopens at 800 ms.
            if (mMuteForDtmf || !mCall.isMuted()) {
                // If not already temporarily unmuted for DTMF then
                // temporarily mute (or we're repeating and there
                // might be a lull between key presses).
                mMuteForDtmf = true;
                mHandler.removeCallbacks(mMuteForDtmfRunnable);
                mHandler.postDelayed(mMuteForDtmfRunnable, 500);
                mCall.setMuted(true);
                log.i("mute for DTMF");
            }

            // A missing system setting defaults to 1, so tones play unless the user turned them
            // off. Each tone lasts 100 ms.
            boolean tonesEnabled = Settings.System.getInt(getContentResolver(),
                                                          Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
            if (tonesEnabled) {
                mToneGenerator.startTone(DTMFToneTranslator.digitToToneType(number), 100);
            }
        }
    }

    /**
     * Posted 500 ms after the last DTMF press. It clears the flag and unmutes, restoring the state
     * that held before the DTMF mute.
     */
    private final Runnable mMuteForDtmfRunnable = () -> {
        // Unmute the mic after half a second.
        log.i("unmute for DTMF");
        mMuteForDtmf = false;
        mCall.setMuted(false);
    };

    /**
     * The hangup is sent only when a call ID is known. The screen finishes at once unless a held
     * call remains, in which case the state updates decide.
     */
    public void onHangupClicked() {
        log.user("Call hangup");
        if (mCallId != -1) {
            startService(new Intent(this, AppService.class)
                                 .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.HANGUP")
                                 .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId));
        }
        AnalyticsAgent.logEvent("Call hung up", "Call type",getCallType());

        // If there is no other call then force finish the current call.
        if (mHeldCallId == -1) {
            finish();
        }
    }

    protected abstract ResultReceiver onStartCallJump();

    /**
     * The button is looked up again on each click. It is hidden and the button space restored only
     * if the popup was actually showing.
     */
    public void onHideKeypadClicked(View view) {
        hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);
        if (mDTMFWindow.isShowing()) {
            mDTMFWindow.dismiss();
            hideKeypadButton.setVisibility(View.GONE);
            mButtonsHelper.makeSpaceForKeypad(false);
            mButtonsHelper.update();
        }
    }

    protected abstract void onProximityLockActive();
    protected abstract void onProximityLockInactive();

    /**
     * Set the proximity sensor (if it exists) based on
     * whether or not the speaker is already on.
     */
    protected void setProximityLock() {
        if (audioRouteManager != null) {
            if (audioRouteManager.getAudioRoute() == AudioRoute.SPEAKER) {
                log.d("Trying to set proximity lock with speaker on");
                this.proximityHelper.releaseProximityLock();
            } else {
                log.d("Speaker not on, acquire proximity lock.");
                this.proximityHelper.acquireProximityLock();
            }
        }
    }

    @Override
    public void respectCustomProximityLock(boolean isLockActive) {
        if (getContentView() == null) {
            log.i("No ContentView - don't attempt to activate proximity lock");
            return;
        } else if (isLockActive) {
            onProximityLockActive();
        } else {
            onProximityLockInactive();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If the custom proximity lock is active, ignore all touch events.
        if (proximityHelper.isCustomProximityLockActive()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Run by the delayed finish. The check stops a second finish if something else already closed
     * the activity.
     */
    private final Runnable mFinishingTask = () -> {
        if (!isFinishing()) {
            log.i("Finishing now: ", hashCode());
            finish();
        }
    };

    /**
     * All three must hold: the device has telephony, the account allows push to cell, and a mobile
     * number is stored. An account error gives false.
     */
    protected boolean pushToCellAllowed() {
        boolean allowed = false;
        if (accountInterface != null) {
            try {
                allowed = NativeTelephonyUtils.supportsTelephony() &&
                          accountInterface.isPushToCellAllowed() &&
                          (Constants.getString("mobilenumber", "").length() > 0);
            } catch (AccountException e) {
                log.exception("Account error: ", e);
            }
        }
        return allowed;
    }

    /**
     * Returns null unless push to cell is allowed. Otherwise the stored mobile number is formatted
     * as E.164 for the transfer.
     */
    protected String getPushToCellNumber() {
        String pushToCellNumber = null;
        if (pushToCellAllowed()) {
            String mobileNumber = Constants.getString("mobilenumber", "");
            if (mobileNumber.length() > 0) {
                PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
                pushToCellNumber = phoneNumbers.formatNumberAsE164(mobileNumber);
            }
        }
        return pushToCellNumber;
    }

    /**
     * A jump needs a jumpable call status and no active error-server error. If the status is null,
     * the merged-call and multiple-call checks only choose which toast to show. If neither
     * applies, nothing is shown.
     */
    protected void doCallJump() {
        log.user("doCallJump");
        AnalyticsAgent.logEvent("Jump pushed call");
        if (accountCallsInfo != null) {
            CallStatus callStatus = accountCallsInfo.getCallStatusForCallJump();
            if (callStatus != null) {
                ErrorsIntent intent = ErrorsIntent.get();
                ErrorsIntent.ErrorsMailbox errorsMailbox = (ErrorsIntent.ErrorsMailbox)intent.triggered();

                // During an error-server error the jump is refused with an error toast instead of
                // being attempted.
                if ((errorsMailbox != null) && (errorsMailbox.isEasError())) {
                    log.d("Tried to jump while EAS error");
                    ToastDisplayer toastDisplayer = new ToastDisplayer(this);
                    toastDisplayer.showToast(R.string.error_toast_preamble_jump,
                                             R.string.ERROR_SERVER_ERROR, Toast.LENGTH_LONG);
                } else {
                    log.d("Ok to try jump");

                    // The subclass's receiver is obtained first so it can track the result.
                    // currentCallsInterface must still be bound at this point.
                    ResultReceiver receiver = onStartCallJump();
                    currentCallsInterface.callJump(sipStore.getCPUsername(), false,
                            callStatus.callId, receiver);
                }
            } else if (mMergedCall != null) {
                log.i("Cannot jump call, have merged call ", mMergedCall);
                new ToastDisplayer(this).showToast(R.string.call_jump_merged, Toast.LENGTH_LONG);
            } else if (accountCallsInfo.getNumberOfConnectedCalls() > 1) {
                log.i("Cannot jump call, have multiple calls");
                new ToastDisplayer(this).showToast(R.string.call_jump_multiple, Toast.LENGTH_LONG);
            }
        } else {
            log.e("Tried to jump call with no AccountCallsInfo");
            new ToastDisplayer(this).showToast(R.string.call_jump_failed, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int type, final Bundle args) {
        // The item array is indexed as 0 = switch to mobile, 1 = jump, 2 = cancel. Without a
        // tracker, only items 0 and 2 are shown. Tapping position 1 then fails the tracker check
        // and falls through to dismiss, which matches the cancel label now at that position.
        if (type == DIALOG_SWITCH_DEVICE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] switchDialogList = getResources().getStringArray(R.array.switch_dialog_items);
            if (callStatusTracker == null) {
                switchDialogList = new String[] { switchDialogList[0], switchDialogList[2] };
            }

            builder.setTitle(R.string.switch_dialog_title)
                   .setItems(switchDialogList, (dialog, item) -> {
                       if (item == 0) {
                           log.user("Chose to switch to mobile");
                           switchCallToCellNow(args.getString("mobileNumber"));
                       } else if ((callStatusTracker != null) && (item == 1)) {
                           doCallJump();
                       } else {
                           dialog.dismiss();
                       }
            });
            return builder.create();
        } else {
            return super.onCreateDialog(type, args);
        }
    }

    /**
     * With a usable mobile number, the user chooses between mobile and jump; without one, the call
     * jumps directly.
     */
    protected void switchCall() {
        log.d("switchCall");
        String mobileNumber = getPushToCellNumber();

        if (mobileNumber != null) {
            showSwitchMenu(mobileNumber);
        } else {
            doCallJump();
        }
    }

    /**
     * The active call is transferred to the given number and a centred custom toast confirms it.
     * mCall must be resolved.
     */
    protected void switchCallToCellNow(String mobileNumber) {
        AnalyticsAgent.logEvent("Switch to cell");
        this.mCall.transferCall(mobileNumber);

        // Show a custom toast
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.call_switch_to_cell_toast, null);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * Show the Switch Device dialog
     *
     * @param mobileNumber The push to cell number
     */
    private void showSwitchMenu(String mobileNumber) {
        // The number travels in the bundle to onCreateDialog, where the "switch to mobile" item
        // reads it.
        Bundle args = new Bundle();
        args.putString("mobileNumber", mobileNumber);
        showDialog(DIALOG_SWITCH_DEVICE, args);
    }

    /**
     * The "switch" wording is chosen only when push to cell is allowed, there is no held or merged
     * call, and the event says switching would help. For example, with a held call (mHeldCallId
     * 4), the plain toast text is used even when switching would help.
     */
    protected int getToastText(CallEvent callEvent) {
        boolean twoWeCall = mHeldCallId != -1;
        boolean twoTheyCall = mMergedCallId != -1;
        boolean canSwitch = pushToCellAllowed()
                && !twoWeCall
                && !twoTheyCall
                && callEvent.willSwitchingHelp();

        return canSwitch ? callEvent.getToastTextResIdSwitch() : callEvent.getToastTextResId();
    }

    /**
     * Used to display a native toast in the in-call activity for common mid-call events
     */
    protected void showNativeCallEventToast(CallEvent callEvent) {
        log.i("Show native toast for CallEvent ", callEvent);

        // The same inflated view is refilled with the event's text and icon each time and shown in
        // a centred long toast.
        TextView toastText =
                (TextView)mNativeCallEventToast.findViewById(R.id.call_event_toast_text);
        ImageView toastIcon =
                (ImageView)mNativeCallEventToast.findViewById(R.id.call_event_toast_icon);
        toastText.setText(getToastText(callEvent));
        toastIcon.setImageResource(callEvent.getToastIconResId());

        Toast toast = new Toast(this);
          toast.setDuration(Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.setView(mNativeCallEventToast);
          toast.show();
    }

    /**
     * The call's video is toggled, and the new state is broadcast locally together with the call
     * ID for other components to follow.
     */
    protected void setVideoEnabled(boolean videoEnabled) {
        log.i("setVideoEnabled: ", videoEnabled);
        mCall.setVideoEnabled(videoEnabled);
        Intent intent = new Intent("video_enabled")
                .putExtra("is_video_enabled", videoEnabled)
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ten seconds after a jump request, if the activity is still open and the call has not reached
     * an ended state (6 or 100), the jump is treated as failed and a toast says so.
     */
    protected void onCallJumpRequested() {
        log.d("onCallJumpRequested");
        toastDisplayer.showToast(R.string.starting_call_switch, Toast.LENGTH_LONG);

        // This activity instance may be in the process of finishing, in which case
        // there is nothing more to do.
        if (isFinishing()) {
            return;
        }

        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                if (!isFinishing() && (mCallState != 6)
                        && (mCallState != 100)) {

                    log.i("Call failed to jump.  Showing toast");
                    toastDisplayer.showToast(R.string.failed_call_switch, Toast.LENGTH_LONG);
                }
            }, 10000);
        }
    }

    /**
     * Only the popup is dismissed. Unlike onHideKeypadClicked, button spacing and the hide button
     * are left unchanged.
     */
    protected void dismissKeypad() {
        if (mDTMFWindow.isShowing()) {
            mDTMFWindow.dismiss();
        }
    }

    public void onKeypadClicked(View view) {
        // Toggles the popup: it is shown if hidden and hidden if shown; analytics records the new
        // visibility.
        boolean dtmfShowing = mDTMFWindow.isShowing();
        AnalyticsAgent.logEvent("Call keypad", "Button selected",!dtmfShowing,"Call type",getCallType());
        log.user("Keypad clicked ", dtmfShowing);
        setKeypadVisible(!dtmfShowing);
    }

    public void onAudioRouteClicked() {
        log.user("Audio Route clicked");

        // The dialog is offered only once the audio route manager exists.
        if (audioRouteManager != null) {
            Dialog dialog = createAudioRouteDialog();
            dialog.show();
        }
    }

    /**
     * The item positions must match R.array.audio_routes: 0 = earpiece, 1 = speaker, 2 =
     * Bluetooth. Any route not listed preselects item 0.
     */
    private Dialog createAudioRouteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.dialogRadioButtons));

        // Find out which is the currently selected item
        int checkedItem = 0;
        switch(audioRouteManager.getAudioRoute()) {
            case SPEAKER:
                checkedItem = 1;
                break;
            case BLUETOOTH:
                checkedItem = 2;
                break;
        }

        builder.setTitle(R.string.audio_route)
            .setSingleChoiceItems(R.array.audio_routes, checkedItem, (dialog, which) -> {
                AudioRoute route;
                // Positions map back to routes with the same ordering; any unmatched position
                // falls back to earpiece.
                switch (which) {
                    case 1:
                        route = AudioRoute.SPEAKER;
                        break;
                    case 2:
                        route = AudioRoute.BLUETOOTH;
                        break;
                    default:
                        route = AudioRoute.EARPIECE;
                }
                log.user("Chose to use audio route: ", route);
                // Analytics records only whether the choice was the speaker.
                AnalyticsAgent.logEvent("Call speaker", "Button selected", AudioRoute.SPEAKER == route,"Call type",getCallType());
                audioRouteManager.requestAudioRoute(route);
                dialog.dismiss();
            })
            .setNegativeButton(R.string.global_Cancel, (dialog, which) ->
                    log.user("Chose to dismiss audio route selection"));

        return builder.create();
    }

    private void updateAudioRouteButtonDrawable(AudioRoute route) {
        // The icon sits on top of the button; a route not listed leaves the top drawable cleared.
        Drawable audioRouteDrawable = null;
        switch(route) {
            case SPEAKER:
                audioRouteDrawable = getResources().getDrawable(R.drawable.audio_route_speaker);
                break;
            case BLUETOOTH:
                audioRouteDrawable = getResources().getDrawable(R.drawable.audio_route_btsource);
                break;
            case EARPIECE:
                audioRouteDrawable = getResources().getDrawable(R.drawable.audio_route_earpiece);
                break;
            }
            audioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, audioRouteDrawable,
                                                                     null, null);
    }

    /**
     * Showing reserves button space and anchors the popup above the bottom. On screens taller than
     * 480 px, the gap below the keypad view is added. For example, with height 1920, the keypad
     * view at y=1400 and 48 dp = 144 px, the margin is 144 + 520 = 664. At 480 px or less, only
     * the 144 px is used.
     */
    protected void setKeypadVisible(boolean showKeypad) {
        if (showKeypad) {
            mButtonsHelper.makeSpaceForKeypad(true);
            View contentView = getKeypadView();
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            int[] locationInWindow = new int[2];
            contentView.getLocationOnScreen(locationInWindow);

            int lowerPopupMargin = ViewUtils.dpToPx(this, 48);
            int verticalGravity;

            if (screenHeight <= 480) {
                // Just anchor the popup window above the lower buttons.
                verticalGravity = Gravity.BOTTOM | Gravity.START;
            } else {
                // Anchor the popup window relative to the bottom of the screen, filling the gap
                // between the keypad view and the bottom of the screen.
                lowerPopupMargin += screenHeight - locationInWindow[1];
                verticalGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }

            mDTMFWindow.showAtLocation(contentView, verticalGravity, 0, lowerPopupMargin);
            // The hide button is found and shown here; the hide branch below relies on this lookup
            // having run.
            hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);
            hideKeypadButton.setVisibility(View.VISIBLE);
        } else {
            mDTMFWindow.dismiss();
            mButtonsHelper.makeSpaceForKeypad(false);
            hideKeypadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        // Only AccountCallsInfo updates are used. The field is assigned on the UI thread, so
        // doCallJump, which also runs there, sees a consistent value.
        if (object instanceof AccountCallsInfo) {
            runOnUiThread(() -> {
                accountCallsInfo = (AccountCallsInfo)object;
                log.i("Received updated AccountCallsInfo with number of connected calls ",
                        accountCallsInfo.getNumberOfConnectedCalls());
                updateCallJumpUI();
            });
        } else {
            log.w("Unexpected update received");
        }
    }

    /**
     * Store the call details in the map and then update the UI for a particular call
     *
     * @param call The call that we have looked up details for
     * @param contactDetails Details about the call and its remote party
     */
    private void storeResult(CallsInterface.Call call, AbstractContactDetails contactDetails) {
        // Called when a lookup completes; the stored details are then drawn for whichever role the
        // call now has.
        mCallIdToCallDetailsMap.put(call.getCallId(), contactDetails);
        updateCallDetails(call);
    }

    /**
     * The map has three states per call ID. With no entry, a lookup starts and null is stored as a
     * placeholder. With null, a lookup is still running and nothing is drawn. With details, they
     * are drawn for the held, active or merged role, checked in that order.
     */
    protected void updateCallDetails(CallsInterface.Call call) {
        log.d("Updating call details for call: ", call);
        if (call != null) {
            int callId = call.getCallId();
            int resultIndex = mCallIdToCallDetailsMap.indexOfKey(callId);
            if (resultIndex < 0) {
                log.i("No stored result for call: ", call);
                BaseContactLookup contactLookup = new BaseContactLookup(this,
                        new InAudioCallContactDetails(call), true);
                mCallIdToLookupMap.put(callId, contactLookup);
                // The null placeholder keeps a later update from starting a second lookup for the
                // same call.
                mCallIdToCallDetailsMap.put(callId, null);
                CallsInterface.CallNameAndNumber cnn = call.getNameAndNumber();
                // The lookup is keyed by the call's number and display name; its result comes back
                // through InAudioCallContactDetails.
                contactLookup.execute(cnn.getNumber(), cnn.getDisplayName());
            } else {
                AbstractContactDetails details = mCallIdToCallDetailsMap.get(callId);
                log.d("Found stored result: ", details, " for call", call);

                if (details != null) {
                    // The held call shows only a picture and initials, with no name view.
                    if (mHeldCallId == callId) {
                        log.i("Updating contact details for held call");
                        ViewContactDetails.updateContactDetails(this,
                                                                details,
                                                                -1,
                                                                null,
                                                                (ImageView)findViewById(R.id.contact_on_hold_picture),
                                                                null,
                                                                (TextView)findViewById(R.id.tv_in_call_swap_initials),
                                                                contactImageLoader,
                                                                false);
                    } else if (mCallId == callId) {
                        log.i("Updating contact details for active call");
                        ViewContactDetails.updateContactDetails(this,
                                                                details,
                                                                -1,
                                                                (TextView)findViewById(R.id.current_call_textview_name),
                                                                (ImageView)findViewById(R.id.wholeContactPicture),
                                                                null,
                                                                (TextView)findViewById(R.id.tv_in_call_full_contact_initials),
                                                                contactImageLoader,
                                                                true);
                        // The name is kept for messages such as the offline-contact and
                        // uplift-failure toasts.
                        mCallName = details.name;

                        // IM addresses are generated from the contact's unformatted number.
                        String imAddress = null;
                        // The IM address is cleared when there is no unformatted number or no
                        // matching chat address; otherwise the first address found is used.
                        if (details.unformattedNumber != null) {
                            ChatLookupUtils chatLookupUtils = KoinJavaComponent.get(ChatLookupUtils.class);
                            List<String> addresses =
                                    chatLookupUtils.chatAddressesFromNumber(
                                            details.unformattedNumber, true);
                            if (!addresses.isEmpty()) {
                                imAddress = addresses.get(0);
                            }
                        }
                        setCallImAddress(imAddress);

                        TextView idInfoText = (TextView)findViewById(R.id.extraIdentityInfo);
                        if (idInfoText != null) {
                            // Identity info comes from the activity's intent and is shown only
                            // when non-empty; otherwise the view is hidden.
                            String originatingPartyIdentityInfo = getIntent().getStringExtra(
                                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.EXTRA_ID_INFO");
                            if ((originatingPartyIdentityInfo != null) && (originatingPartyIdentityInfo.length() > 0)) {
                                log.i("Have extra originating party identity info to display");
                                idInfoText.setVisibility(View.VISIBLE);
                                idInfoText.setText(originatingPartyIdentityInfo);
                            } else {
                                idInfoText.setVisibility(View.GONE);
                            }
                        }
                    } else if (mMergedCallId == callId) {
                        log.i("Updating contact details for merged call");
                        ViewContactDetails.updateContactDetails(this,
                                                                details,
                                                                -1,
                                                                (TextView)findViewById(R.id.mergedContactName),
                                                                (ImageView)findViewById(R.id.wholeContactPicture),
                                                                null,
                                                                (TextView)findViewById(R.id.tv_in_call_full_contact_initials),
                                                                contactImageLoader,
                                                                true);
                        // The merged call fills the main picture, so the active call's details are
                        // redrawn into the smaller bitten-pie picture.
                        AbstractContactDetails activeCallDetails = mCallIdToCallDetailsMap.get(mCall.getCallId());
                        ViewContactDetails.updateContactDetails(this,
                                                                activeCallDetails,
                                                                -1,
                                                                (TextView)findViewById(R.id.current_call_textview_name),
                                                                (ImageView)findViewById(R.id.contactBittenPiePicture),
                                                                null,
                                                                (TextView)findViewById(R.id.tv_in_call_bitten_pie_initials),
                                                                contactImageLoader,
                                                                true);

                        // Show the merged contact picture now that the active call has been merged.
                        View mergedContactPictureContainer = findViewById(R.id.in_call_contact_picture_bitten_pie_container);
                        if (mergedContactPictureContainer != null) {
                            mergedContactPictureContainer.setVisibility(View.VISIBLE);
                        }

                       // Alter the merged call name visibility - if it has no name we won't join the contact names with "and".
                        if (!Strings.isEmpty(details.name)) {
                            View andTextView = findViewById(R.id.mergedContactAnd);
                            if (andTextView != null) {
                                andTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses can override this to react when the IM address changes.
     */
    protected void setCallImAddress(String imAddress) {
        log.i("Setting IM address to ", imAddress);
        mCallImAddress = imAddress;
    }

    /**
     * The checks run in order, and the first that fails gives its toast. For example, an uplift
     * started at 1,000,000 ms makes a click at 1,200,000 ms be ignored, because that is before
     * 1,300,000. An mUpliftTime of 0 never blocks.
     */
    public void onMeetingClicked(View view) {
        log.user("Clicked the meeting button");

        if (meetingInterface == null) {
            log.w("Unable to uplift as meeting interface is null");
            toastDisplayer.showToast(R.string.call_uplift_failed_no_sdk, Toast.LENGTH_LONG);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if ((now < mUpliftTime + UPLIFTING_DISPLAY_TIME) && (mUpliftTime > 0)) {
            log.w("Ignoring uplift as uplift already in progress since ", mUpliftTime);
        } else if (!IMHelper.isEnabledAndSignedIn()) {
            log.w("Can't uplift as not signed into IM");
            toastDisplayer.showToast(R.string.call_uplift_failed_sign_in, Toast.LENGTH_LONG);
        } else if (mCallImAddress == null) {
            log.w("Can't uplift as no IM address");
            toastDisplayer.showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG);
        } else {
            // Uplift needs the contact's presence to allow a meeting invitation, and needs no held
            // or merged call.
            LocalizedPresence lp = IMUtils.getPresence(this, mCallImAddress);
            if (lp == null) {
                log.w("Can't uplift as no presence for ", mCallImAddress);
                toastDisplayer.showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG);
            } else if (!lp.canBeInvitedToMeeting()) {
                log.w("Can't uplift as contact (", mCallImAddress, ") is not online");
                String message = getString(R.string.call_uplift_failed_contact_offline, mCallName);
                toastDisplayer.showToast(message, Toast.LENGTH_LONG);
            } else if (mHeldCallId != -1) {
                log.w("Can't uplift as there is a held call");
                toastDisplayer.showToast(R.string.call_uplift_failed_held_call, Toast.LENGTH_LONG);
            } else if (mMergedCallId != -1) {
                log.w("Can't uplift as there is a merged call");
                toastDisplayer.showToast(R.string.call_uplift_failed_merged_call, Toast.LENGTH_LONG);
            } else {
                doMeetingUplift();
            }
        }
    }

     private void doMeetingUplift() {
        AnalyticsAgent.logEvent("User Created new Meeting", "From", "Call");

        // The address is captured before the request so the callback works with the value used at
        // request time.
        final String imAddress = mCallImAddress;
        // The subclass shows the uplifting state before the request starts.
        setUplifting();
        if (meetingInterface != null) {
            mUpliftMeetingAttempt = meetingInterface.upliftCall(imAddress, mCallId, new MeetingCallback() {
                @Override
                public void onSuccess(String roomUrl) {
                    log.i("Succeeded in uplifting call", mCallId, " to ", roomUrl);
                    mUpliftMeetingAttempt = null;
                }

                @Override
                public void onFailure(MeetingError error) {
                    log.e("Uplift failed: ", error);
                    String message;
                    // Without a known name, the failure message uses the call's number; mCall must
                    // still be resolved then.
                    if (mCallName == null || mCallName.isEmpty()) {
                        message = getString(error.getResourceId(), mCall.getNameAndNumber().getNumber());
                    } else {
                        message = getString(error.getResourceId(), mCallName);
                    }
                    toastDisplayer.showToast(message, Toast.LENGTH_LONG);
                    setUpliftFailed();
                }
            });
        }
    }

    /**
     * Analytics label; subclasses for other call types can override it.
     */
    protected String getCallType() {
        return  "Audio";
    }

    /**
     * ContactDetails for a call shown by this activity. When the lookup completes, the result is
     * stored and the UI for the call is updated.
     */
    private class InAudioCallContactDetails extends AbstractContactDetails {

        /**
         * The call this lookup was started for; its ID is the key under which the result is
         * stored.
         */
        private final CallsInterface.Call mLookupCall;

        InAudioCallContactDetails(CallsInterface.Call call) {
            mLookupCall = call;
        }

        /**
         * Invoked when the lookup finishes; the result is stored under the call's ID and the UI
         * for that call is redrawn.
         */
        @Override
        public void updateContactDetails(Context context) {
            storeResult(mLookupCall, this);
        }
     }
}
