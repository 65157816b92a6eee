/*
 * Drives the audio-call screen: it inflates the call layout, binds its buttons, and turns each tap
 * into an action Intent sent to AppService (foreground, background, hold, merge, switch, attended
 * transfer), while call changes come back through onNewIntent and the base class callbacks. Up to
 * three call IDs, active, held and merged, with -1 meaning none, decide which actions are offered
 * and whether video may start. When remote video appears with no held call and video is allowed,
 * the launch extras are handed to InVideoActivity and this screen finishes. Swapping calls flips
 * the call container in a two-half 3D rotation, pausing the call timer between halves, and
 * ButtonsHelper is refreshed after most state changes.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.call.CallEvent;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.common.BrandingUtils;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.util.frontend.EmptyAnimationListener;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.util.HashSet;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * The activity that appears for audio calls.
 */
public class InAudioCallActivity extends AbstractInCallActivity {

    // ButterKnife views
    @BindView(R.id.muteButton)
    public TwoStateButton muteButton;
    @BindView(R.id.speakerButton)
    public TwoStateButton speakerButton;
    @BindView(R.id.holdButton)
    public TwoStateButton holdButton;
    @BindView(R.id.meetingButton)
    public Button meetingButton;
    @BindView(R.id.in_video_arrow_downward)
    public ImageView downArrow;

    private static final Logger log = new Logger(InAudioCallActivity.class);
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    private FavsOverlay mFavsOverlay;
    /**
     * Sign of the swap rotation, 1 or -1; it is flipped after each completed swap so consecutive
     * swaps turn in alternate directions, and updateCallUI resets it to 1 when there is no held
     * call.
     */
    private int mSwapDirection = 1;
    private View mInCallContainer;
    /**
     * True from swapCall until the second half of the rotation starts; while it is set,
     * onNewIntent skips its own updateCallUI so the UI is refreshed only when the first half ends.
     */
    private boolean mSwappingCall;
    /**
     * Set in onResume and cleared in onPause; showCallEventToast reads it to decide whether a
     * native toast is needed besides the in-screen banner.
     */
    private boolean mInForeground = true;
    private boolean mIsVideoAllowed;
    private boolean mRemoteHasVideo;
    /**
     * Remembers that the proximity lock hid the keypad, so onProximityLockInactive reopens it only
     * in that case.
     */
    private boolean mDTMFWindowWasShowing;
    /**
     * The persistent CallEvent now shown in the banner, or null; its ordinal ranks it against each
     * new event in showCallEventToast.
     */
    private CallEvent mPersistentCallEvent;
    private View mPersistentCallEventToast;
    protected PopupWindow mAudioRouteWindow;
    private InCallMoreDialogFragment mInCallMoreDialogFragment;
    private CallHelper callHelper;
    private View contentView;
    /**
     * Kept apart from mHandler so onDestroy can drop every delayed uplift-text refresh with
     * removeCallbacksAndMessages(null) without touching other posted work.
     */
    private Handler mUpliftHandler;
    /**
     * Both runnables are timeouts posted on mHandler, after 2 seconds for a call jump and 5
     * seconds for a video start; the success and failure paths remove them.
     */
    private Runnable mEnablePushButtonRunnable;
    private Runnable mVideoUpliftFailedRunnable;

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        mUpliftHandler = new Handler();

        contactImageLoader = new IDContactImageLoader(
                this, new Handler(), ImageSize.LARGE);

        // Reload any data which was saved in onRetainCustomNonConfigurationInstance.
        InAudioCallActivity savedActivityState = (InAudioCallActivity) getLastCustomNonConfigurationInstance();
        // A previous instance saved across a configuration change hands over its call details map,
        // so details gathered before the restart are kept.
        if (savedActivityState != null) {
            mCallIdToCallDetailsMap = savedActivityState.mCallIdToCallDetailsMap;
        }

        // Koin builds CallHelper with this activity as its parameter; it is used later to dial a
        // number picked from the favourites overlay.
        callHelper = KoinJavaComponent.get(CallHelper.class,
                null,
                () -> DefinitionParametersKt.parametersOf(this));

        if (brandingUtils.isVoWiFiOnlyClient()) {
            downArrow.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAudioRouteManagerResolved() {
        mButtonsHelper.update();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so that code running inside the base resume already sees the
        // activity as foreground.
        mInForeground = true;
        super.onResume();
        // Tells AppService which calls this screen shows; the held and merged IDs may be -1 when
        // those slots are empty.
        startService(new Intent(this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.FOREGROUND_CALL")
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", mHeldCallId)
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.MERGED_CALL_ID", mMergedCallId));
        mButtonsHelper.update();

        // If the keypad popup stayed open across the pause, the buttons are shifted again to leave
        // room for it.
        if (mDTMFWindow.isShowing()) {
            mButtonsHelper.makeSpaceForKeypad(true);
        }

        // Let local listeners know that a call is in progress.
        Intent inCallBroadcast = new Intent(
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CallInProgress");
        LocalBroadcastManager.getInstance(this).sendBroadcast(inCallBroadcast);
    }

    @Override
    protected void onPause() {
        mInForeground = false;

        // The 'More' dialog is dismissed whenever the screen leaves the foreground, so it never
        // outlives a pause.
        if (mInCallMoreDialogFragment != null) {
            mInCallMoreDialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        try {
            // Video permission can only be read once the binding is up, since accountInterface
            // comes from it; on AccountException mIsVideoAllowed keeps its previous value and the
            // exception handles itself against this activity.
            mIsVideoAllowed = accountInterface.isVideoCallAllowed();
        } catch (AccountException e) {
            log.w("Account error");
            e.handle(this);
        }
        mButtonsHelper.update();
        log.d("Display buttons and logo");
        // Runs again here because a REMOTE_VIDEO flag from an earlier intent could not start video
        // while accountInterface was still null.
        checkShouldStartVideo();
        updateCallUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log.v("onNewIntent");
        // Captured before super.onNewIntent; the swap check below compares it with mCallId as
        // refreshed by the base class.
        int oldCall = mCallId;
        super.onNewIntent(intent);

        mCallInTransfer = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.CALL_TRANSFER", false);

        // Remove call details for any call IDs which no longer exist.
        HashSet<Integer> invalidCallIds = new HashSet<>();
        // IDs are collected first and removed afterwards, because removing inside the index loop
        // would shift keyAt positions and skip entries. Example: active 7, held 5 and map keys {3,
        // 5, 7} leave only 3 to remove.
        for (int i = 0; i < mCallIdToCallDetailsMap.size(); i++) {
            int callId = mCallIdToCallDetailsMap.keyAt(i);
            if ((callId != mCallId) && (callId != mHeldCallId)) {
                log.i("No longer have call with ID ", callId);
                invalidCallIds.add(callId);
            }
        }
        for (int id : invalidCallIds) {
            mCallIdToCallDetailsMap.remove(id);
        }

        // Detect swapping to an existing call.
        if ((oldCall != -1) && (oldCall != mCallId)) {
            // An old ID of -1 means the screen had no call before, so only a change from one real
            // ID to another counts as a swap; the swap animation then refreshes the UI itself.
            log.i("We have swapped calls");

            if (mCallState == 1) {
                // Switching away from a held calling call restores the calling text.
                mCallTimeView.setText(R.string.call_status_calling);
            } else if (mHeldCallId != -1) {
                // Switching from a held connected call to an active one changes the label to 'held'.
                mCallTimeView.setText(R.string.call_status_call_held);
            }

            swapCall();
        } else if (!mSwappingCall) {
            updateCallUI();
        }

        // Read on every new intent; a missing extra counts as no remote video, which lets
        // stopVideoView cancel a pending local start.
        mRemoteHasVideo = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.REMOTE_VIDEO", false);
        checkShouldStartVideo();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the favourites overlay and unchecks its button; only when the overlay
        // is not shown does the activity handle back normally.
        if (mFavsOverlay.isShown()) {
            mFavsOverlay.hide();
            mButtonsHelper.getFavouritesButton().setChecked(false);
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.close_call_screen)
    public void onCloseButtonPressed() {
        // If this is the task root, open the main screen before closing.
        if (isTaskRoot()) {
            // When the call screen is the only activity in its task, finishing it alone would
            // leave the app, so the main screen is started in a fresh, cleared task first.
            Intent startIntent = new Intent(this, MainActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startIntent);
        }
        finish();
        // Replaces the default exit transition with a fade-in and slide-out-to-bottom pair from
        // the bundled animation library.
        overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in, us.zoom.androidlib.R.anim.zm_slide_out_bottom);
    }

    /* Call this if you think video might have just started or stopped.
     *
     * It compares the current video setting with whether we are already playing
     * video,
     * and if it needs to make any changes, takes the necessary action.
     */
    private void checkShouldStartVideo() {
        // Video starts only when the remote side sends video and no call is held; the else-if is
        // the exact negation, so one branch always runs, and stopVideoView acts only if a local
        // start is pending.
        if (mRemoteHasVideo && (mHeldCallId == -1)) {
            log.i("Remote video and only one call in progress - start video if service connected");
            // With the service not yet bound nothing happens here; onServiceConnected calls this
            // method again once it is.
            if (accountInterface != null) {
                startVideoView();
            }
        } else if (!mRemoteHasVideo || (mHeldCallId != -1)) {
            stopVideoView();
        }
    }

    @Override
    protected void inflateLayoutAndFindViews() {
        // Inflated with a null parent and kept so getContentView can return it; ButterKnife.bind
        // must follow setContentView so the bound fields resolve.
        contentView = getLayoutInflater().inflate(R.layout.in_call_screen, null);
        setContentView(contentView);

        ButterKnife.bind(this);

        mInCallContainer = findViewById(R.id.inCallContainer);

        mButtonsHelper.inflate();

        ContactsAccountsHelper helper = new ContactsAccountsHelper(this);
        mFavsOverlay = new FavsOverlay(this, helper);
        mFavsOverlay.init();

        mCallTimeView = (TextView) findViewById(R.id.callTime);

        // Posted by onStartCallJump; after 2 seconds it puts the push button back to NONE unless a
        // failure callback has already removed it.
        mEnablePushButtonRunnable = new Runnable() {
            public void run() {
                log.d("Re enable the call push button");
                mButtonsHelper.setJumpState(ButtonsHelper.JumpState.NONE);
            }
        };

        // Posted by onVideoClicked; after 5 seconds it clears the pending flag, resets the video
        // button and shows a failure toast, unless startVideoView or stopVideoView removed it
        // first.
        mVideoUpliftFailedRunnable = new Runnable() {
            public void run() {
                log.d("Re enable the video push button");
                mPendingVideoStart = false;
                mButtonsHelper.setVideoState(ButtonsHelper.VideoState.NONE);
                toastDisplayer.showToastTop(R.string.video_start_failed, Toast.LENGTH_LONG);
            }
        };

        mPersistentCallEventToast = findViewById(R.id.call_event_persistent_toast);
    }

    @Override
    protected void onConnectingCall() {
        mButtonsHelper.setCallState(ButtonsHelper.CallState.CONNECTING);
    }

    @Override
    protected void onEarlyCall() {
        mButtonsHelper.setCallState(ButtonsHelper.CallState.EARLY);
    }

    @Override
    protected void setToggleStates() {
        setProximityLock();
    }

    @OnClick(R.id.call_video)
    public void onVideoClicked() {
        // Re-signal to add video stream so the user can send video.
        if (mMergedCallId != -1) {
            // Merged calls are refused first, then a held call; only with a single call is the
            // button marked STARTED, the 5-second timeout armed and video enabled.
            log.user("Video clicked, but merged call ", mMergedCallId);
            toastDisplayer.showToast(R.string.no_video_merged_calls, Toast.LENGTH_SHORT);
        } else if (mHeldCallId != -1) {
            log.user("Video clicked, but held call ", mHeldCallId);
            toastDisplayer.showToast(R.string.no_video_multiple_calls, Toast.LENGTH_SHORT);
        } else {
            log.user("Video clicked, attempt to re-signal");
            mButtonsHelper.setVideoState(ButtonsHelper.VideoState.STARTED);
            mHandler.postDelayed(mVideoUpliftFailedRunnable, 5 * 1000);
            setVideoEnabled(true);
            // Marks a local start, so startVideoView sends our video and skips the dialog, and
            // stopVideoView can report that the other side did not answer with video.
            mPendingVideoStart = true;
            AnalyticsAgent.logEvent("Video sent",
                                    "Call type", getCallType());
        }
    }

    @Override
    @OnClick(R.id.hang_up)
    public void onHangupClicked() {
        super.onHangupClicked();

        // If we've got a held call, we want the remote party to hang up, rather
        // than us. So make the held party the active one.
        if (mHeldCallId != -1) {
            swapCall();
        }
    }

    @Override
    @OnClick(R.id.hide_keypad)
    public void onHideKeypadClicked(View v) {
        // Looked up on each click rather than bound, then hidden together with the keypad.
        hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);

        if (mDTMFWindow.isShowing()) {
            mDTMFWindow.dismiss();

            hideKeypadButton.setVisibility(View.GONE);
            mButtonsHelper.makeSpaceForKeypad(false);

            // Make the buttons reappear smoothly if they were previously
            // hidden.
            mButtonsHelper.update();
        }
    }

    @OnClick(R.id.call_keypad)
    public void onKeypadClicked() {
        // The requested visibility is the inverse of the current one, so the same button both
        // opens and closes the keypad.
        boolean showing = mDTMFWindow.isShowing();
        AnalyticsAgent.logEvent("Call keypad",
                                "Button selected", !showing,
                                "Call type", getCallType());
        log.user("Keypad clicked ", showing);
        setKeypadVisible(!showing);
    }

    @OnClick(R.id.call_meeting)
    public void onMeetingClicked() {
        super.onMeetingClicked(meetingButton);
    }

    @OnClick(R.id.complete_call_transfer)
    public void onCompleteTransferClicked() {
        log.user("Complete transfer call: ", mCallId, " held: ", mHeldCallId,
                 " merged: ", mMergedCallId);

        // Attended transfer needs both an active and a held call and is blocked once calls are
        // merged; otherwise the click is only logged.
        if ((mHeldCallId != -1) && (mCallId != -1) && (mMergedCallId == -1)) {
            startService(new Intent(InAudioCallActivity.this, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.ATTENDED_CALL_TRANSFER")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", mHeldCallId));
            AnalyticsAgent.logEvent("Attended call transfer");
        }
    }

    @OnClick(R.id.add_call)
    public void onAddCallClicked() {
        log.user("Add call clicked");

        // Only one extra call is allowed: with a held or merged call the tap does nothing, though
        // analytics still records it.
        if ((mHeldCallId == -1) && (mMergedCallId == -1)) {
            addCall();
        }
        AnalyticsAgent.logEvent("Call add call", "Call type", getCallType());
    }

    private void addCall() {
        // Move to background.
        startService(new Intent(InAudioCallActivity.this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.BACKGROUND_CALL")
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.CALL_TRANSFER", true));

        // Open the add call screen on the contacts tab.
        startActivity(new Intent(getApplicationContext(), AddCallActivity.class)
            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus", TabEnum.CONTACTS));
    }

    @OnClick(R.id.call_merge)
    public void onMergeCallClicked() {
        log.user("Merge clicked: call: ", mCallId, " and call: ", mHeldCallId);

        // When tapped we build a conference from the foreground and
        // held calls.
        if ((mHeldCallId != -1) && (mCallId != -1)) {
            // Sent only when both an active and a held call exist; analytics records the tap
            // either way.
            startService(new Intent(InAudioCallActivity.this, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.MERGE_CALLS")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.HELD_CALL_ID", mHeldCallId));
        }
        AnalyticsAgent.logEvent("Call merge", "Call type", getCallType());
    }

    @OnClick(R.id.call_hold)
    public void onHoldClicked() {
        // The hold button's checked state is sent as the requested hold state; no request is sent
        // while there is no active call.
        boolean callInHold = holdButton.isChecked();
        log.user("Hold clicked ", callInHold);

        if (mCallId != -1) {
            startService(new Intent(InAudioCallActivity.this, AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.CALL_HOLD")
                    .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                    .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_HOLD", callInHold));
        }

        AnalyticsAgent.logEvent("Call hold", "Button selected", callInHold,
                "Call type", getCallType());
    }

    @OnClick(R.id.call_more)
    public void onMoreClicked() {
        log.user("Clicked 'More'");
        // Kept in a field so onPause and onCallDown can dismiss it; each tap creates a new
        // fragment.
        mInCallMoreDialogFragment = new InCallMoreDialogFragment();
        mInCallMoreDialogFragment.show(getSupportFragmentManager(), "moreOptions");
    }

    @OnClick(R.id.call_mute)
    public void onMuteClicked() {
        super.onMuteClicked(muteButton);
    }

    @OnClick(R.id.call_speaker)
    public void onSpeakerClicked() {
        super.onSpeakerClicked(speakerButton);
    }

    @Override
    protected void dismissKeypad() {
        super.dismissKeypad();
        mButtonsHelper.update();
    }

    @Override
    protected void setCallImAddress(String address) {
        super.setCallImAddress(address);
        mButtonsHelper.update();
    }

    @Override
    @OnClick(R.id.call_audio_route)
    public void onAudioRouteClicked() {
        super.onAudioRouteClicked();
    }

    @Override
    protected View getKeypadView() {
        return hangupButton;
    }

    @Override
    protected void onProximityLockActive() {
        log.i("Proximity lock activated");
        if (mDTMFWindow.isShowing()) {
            log.i("Hiding DTMF keypad while proximity lock activated");
            // The flag lets the release handler reopen the keypad; the lock background and
            // full-screen flag are then applied.
            mDTMFWindowWasShowing = true;
            setKeypadVisible(false);
        }
        getContentView().setBackgroundResource(R.drawable.call_pull_screen_bkg);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onProximityLockInactive() {
        log.i("Proximity lock deactivated");
        // The keypad comes back only if the lock hid it; both the container and content background
        // return to the normal call background and full-screen mode is cleared.
        if (mDTMFWindowWasShowing) {
            log.i("Restoring DTMF keypad after proximity lock");
            setKeypadVisible(true);
            mDTMFWindowWasShowing = false;
        }
        mInCallContainer.setBackgroundResource(R.drawable.phone_screen_bkg);
        getContentView().setBackgroundResource(R.drawable.phone_screen_bkg);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setUpliftingText() {
        TextView textView = (TextView) this.findViewById(R.id.meetingUplift);

        if (textView != null) {
            // Elapsed realtime keeps the windows unaffected by wall-clock changes. Failure text
            // shows for 60 000 ms after mUpliftFailedTime, uplifting text for 300 000 ms after
            // mUpliftTime, and zero means unset. Example: uplift at 1 000 000 shows the text until
            // 1 299 999.
            long elapsedTimeNow = SystemClock.elapsedRealtime();
            boolean upliftFailed = (mUpliftFailedTime != 0) && (elapsedTimeNow < (mUpliftFailedTime + 60 * 1000));
            boolean uplifting = (mUpliftTime > 0) && (elapsedTimeNow < (mUpliftTime + (60 * 1000 * 5)));

            if (uplifting || upliftFailed) {
                // Uplifting wins over failure when both windows are open.
                textView.setText(uplifting ? R.string.call_status_uplifting :
                                             R.string.call_status_uplift_failed);
            }
            // Visibility is set even when the text is left unchanged, so an expired window hides
            // the view.
            textView.setVisibility((uplifting || upliftFailed) ? View.VISIBLE : View.GONE);
        }
    }
    @Override
    protected void onCallDown() {
        // The call has now ended. If the 'more' dialog is open, close it.
        if (mInCallMoreDialogFragment != null) {
            // Dismissed before the ended label and DOWN state are applied; the base class then
            // does its own call-down handling.
            mInCallMoreDialogFragment.dismiss();
        }
        mCallTimeView.setText(R.string.call_status_call_ended);
        mButtonsHelper.setCallState(ButtonsHelper.CallState.DOWN);
        super.onCallDown();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending uplift refreshes so none run after the activity is gone.
        mUpliftHandler.removeCallbacksAndMessages(null);

        // cancel(false) is called on every lookup still held in the map; null entries are skipped.
        for (int i = 0; i < mCallIdToLookupMap.size(); i++) {
            BaseContactLookup lookup = mCallIdToLookupMap.valueAt(i);

            if (lookup != null) {
                lookup.cancel(false);
            }
        }

        // The popup is dismissed and released only while showing; a hidden one keeps its
        // reference.
        if ((mAudioRouteWindow != null) &&
            (mAudioRouteWindow.isShowing())) {
            mAudioRouteWindow.dismiss();
            mAudioRouteWindow = null;
        }

        if (contactImageLoader != null) {
            contactImageLoader.onDestroy();
            contactImageLoader = null;
        }

        mEnablePushButtonRunnable = null;
        mVideoUpliftFailedRunnable = null;

        super.onDestroy();
    }

    /**
     * Disable the push button while the call jump is in progress.
     */
    @Override
    protected ResultReceiver onStartCallJump() {
        // Marks the jump STARTED and arms the 2-second reset; the returned receiver calls
        // onCallJumpRequested on success and, on failure, resets the button at once and removes
        // the pending reset.
        mButtonsHelper.setJumpState(ButtonsHelper.JumpState.STARTED);

        mHandler.postDelayed(mEnablePushButtonRunnable, 2 * 1000);

        return new CallJumpResultReceiver(new Handler(), toastDisplayer, IN_CALL_PUSH_RESULT_TOASTS) {

            @Override
            protected void onSuccess() {
                InAudioCallActivity.this.onCallJumpRequested();
            }

            @Override
            protected void onFailure(CallJumpCallback.CallJumpStatus resultData) {
                log.d("reenable the push button due to failure");
                InAudioCallActivity.this.mButtonsHelper.setJumpState(ButtonsHelper.JumpState.NONE);

                if (InAudioCallActivity.this.mHandler != null) {
                    InAudioCallActivity.this.mHandler.removeCallbacks(mEnablePushButtonRunnable);
                }
            }
        };
    }

    /**
     * Start the 'both way video' UI only if remote video available and no other call
     * is in progress.
     */
    private void startVideoView() {
        log.i("startVideoView() mPendingVideoStart=", mPendingVideoStart);

        if (mHeldCallId == -1) {
            if (mIsVideoAllowed) {
                log.d("CoS allows video");

                // If the user clicked the 'video' button to start video,
                // then show the video activity with our preview image.
                // We shouldn't show the preview image if the other party
                // is starting video because they might not be ready to
                // receive ours.
                boolean showDialog = !mPendingVideoStart;

                // showDialog is the inverse of mPendingVideoStart: when the remote side started
                // video, the audio screen is hidden and made full screen before the video screen
                // opens.
                if (showDialog) {
                    // Make later transition to video look slicker by hiding
                    // audio screen now.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    contentView.setVisibility(View.INVISIBLE);
                }

                Intent newIntent = new Intent(this, InVideoActivity.class);
                // Copies this activity's launch extras, so the video screen gets the same call
                // data, plus whether to send our video and whether to show the dialog.
                newIntent.putExtras((Bundle) getIntent().getExtras().clone());
                newIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SEND_VIDEO", mPendingVideoStart);
                newIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.SHOW_DIALOG", showDialog);
                startActivity(newIntent);
                // The pending flag, button state and failure timeout are all cleared before
                // finish, so the timeout cannot show a failure toast afterwards.
                mPendingVideoStart = false;
                mButtonsHelper.setVideoState(ButtonsHelper.VideoState.DONE);
                mHandler.removeCallbacks(mVideoUpliftFailedRunnable);
                finish();
            } else {
                log.i("Not showing video as CoS does not allow it");
            }
        } else {
            log.i("Not showing video as in multiple calls");
        }
    }

    /* Call this to indicate that the other party has not opened a video stream towards us. */
    private void stopVideoView() {
        // Acts only when the user asked for video: the toast says the other party did not open
        // video, and the button and timeout are reset; otherwise it does nothing.
        if (mPendingVideoStart) {
            log.i("stopVideoView() in audio activity");
            toastDisplayer.showToastTop(R.string.video_start_other_party_failed, Toast.LENGTH_LONG);
            mPendingVideoStart = false;
            mButtonsHelper.setVideoState(ButtonsHelper.VideoState.NONE);
            mHandler.removeCallbacks(mVideoUpliftFailedRunnable);
        }
    }

    @Override
    protected void updateCallJumpUI() {
        log.d("updateCallJumpUI");

        // Refresh the buttons
        mButtonsHelper.update();
    }

    @Override
    protected void setUplifting() {
        // Stamps the uplift time, shows the text now, and posts one refresh 1 ms after the
        // 5-minute window so setUpliftingText finds it expired and hides the view.
        mUpliftTime = SystemClock.elapsedRealtime();
        setUpliftingText();
        mUpliftHandler.postDelayed(
                () -> setUpliftingText(),
                ((60 * 1000 * 5) + 1)); // sec * millisec * min
    }

    @Override
    protected void setUpliftFailed() {
        // Zeroing mUpliftTime stops uplifting text from winning over the failure text; the update
        // is run on the UI thread, and a refresh after 60 001 ms hides it.
        mUpliftFailedTime = SystemClock.elapsedRealtime();
        mUpliftTime = 0;
        runOnUiThread(() -> setUpliftingText());
        mUpliftHandler.postDelayed(
                () -> setUpliftingText(),
                ((60 * 1000) + 1)); // sec * millisec
    }

    @Override
    protected void initialiseProximitySensor() {
        proximityHelper = new ProximitySensorHelper(this, this);
        if (proximityHelper.usingCustomProximityLock()) {
            // Keep the screen on while the custom proximity lock is in use
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rotates the existing call UI in 3 dimensions, if it exists.
     */
    public void swapCall() {
        log.i("Swap call");

        // The keypad is closed and the timer stopped before the flip; the timer restarts from the
        // call's connect time when the first half ends.
        if (mDTMFWindow.isShowing()) {
            log.i("Hiding keypad as we've swapped calls");
            setKeypadVisible(false);
        }

        // The timer needs to be stopped whilst the UI is changing, to avoid visual glitches.
        if (callTimer != null) {
            callTimer.stopTimer();
        }

        mSwappingCall = true;
        // The first half turns from 0 to 90 degrees in the current direction, leaving the
        // container edge-on when its listener fires.
        applyRotation(0, mSwapDirection * 90, true);
    }

    /**
     * Animates the UI in 3 dimensions.
     * @param start start rotation angle
     * @param end end rotation angle
     * @param shouldCompleteSwap whether this is the beginning or end of the animation
     */
    private void applyRotation(float start, float end, boolean shouldCompleteSwap) {
        // Rotate around the centre of the container.
        float centerX = (mInCallContainer.getWidth() / 2.0f);
        float centerY = (mInCallContainer.getHeight() / 2.0f);

        Flip3dAnimation rotation =
                new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(300);
        // fillAfter holds the container edge-on after the first half until the second half begins,
        // so stale details never flash back.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // Only the first half gets a listener; the second half is started with false, so the chain
        // stops after two animations.
        if (shouldCompleteSwap) {
            rotation.setAnimationListener(new EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    updateCallUI();

                    if (callTimer != null) {
                        callTimer.startTimer(mCall.getConnectTime());
                    }

                    mSwappingCall = false;

                    // Rotate back in from the other side, then reverse the direction for the next swap.
                    applyRotation(-mSwapDirection * 90, 0, false);
                    mSwapDirection *= -1;
                }
            });
        }
        mInCallContainer.startAnimation(rotation);
    }

    private void updateCallUI() {
        // Active, held and merged calls are each refreshed in turn.
        updateCallDetails(mCall);
        updateCallDetails(mHeldCall);
        updateCallDetails(mMergedCall);

        // With no held call, reset the direction of the swap animation.
        if (mHeldCallId == -1) {
            mSwapDirection = 1;
        }

        // This is a bit of a hack to hide UI which gets shown above for merged
        // calls, but shouldn't be for non-merged ones.
        if (mMergedCallId == -1) {
            // Without a merged call the merged name, 'and' label and split picture container are
            // hidden, each null-checked since findViewById returns null when a view is absent.
            View mergedContactName = findViewById(R.id.mergedContactName);
            if (mergedContactName != null) {
                mergedContactName.setVisibility(View.GONE);
            }

            View mergedContactAnd = findViewById(R.id.mergedContactAnd);
            if (mergedContactAnd != null) {
                mergedContactAnd.setVisibility(View.GONE);
            }

            View contactBittenPie = findViewById(R.id.in_call_contact_picture_bitten_pie_container);
            if (contactBittenPie != null) {
                contactBittenPie.setVisibility(View.GONE);
            }
        }

        // Ends by re-applying the proximity lock through setToggleStates.
        setToggleStates();
    }

    @OnClick(R.id.swap_call)
    public void onSwapCall() {
        log.user("Pressed to swap from call with ID ", mCallId,
                 " to call with ID ", mHeldCallId);
        AnalyticsAgent.logEvent("Calls swapped");

        // Only the service request is sent here; the flip animation starts from onNewIntent once
        // an intent arrives with a different call ID.
        startService(new Intent(InAudioCallActivity.this, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.SWITCH_CALL")
                .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mHeldCallId));
    }

    @Override
    void showCallEventToast(CallEvent callEvent) {
        // A lower ordinal ranks higher: a new event is dropped when its ordinal equals or exceeds
        // the shown one. Example: with ordinal 2 shown, ordinals 2 and 3 are ignored and ordinal 1
        // replaces it.
        if ((mPersistentCallEvent != null) &&
                callEvent.ordinal() >= mPersistentCallEvent.ordinal()) {
            // Don't show the toast for a new CallEvent if we're already showing a more important one
            log.i("Already showing toast for CallEvent: ",
                  mPersistentCallEvent, " thus not showing toast for CallEvent: ", callEvent);
            return;
        }
        if (callEvent.isPersistent()) {
            log.i("Showing persistent toast for CallEvent: ", callEvent);
            // The previous persistent banner is cleared first, which also stops the switch-call
            // hint.
            hidePersistentCallEventToast(mPersistentCallEvent);
            TextView text = (TextView) mPersistentCallEventToast.findViewById(R.id.call_event_toast_text);
            if (text != null) {
                text.setText(getToastText(callEvent));
            }
            ImageView icon = (ImageView) findViewById(R.id.call_event_toast_icon);
            if (icon != null) {
                icon.setImageResource(callEvent.getToastIconResId());
            }
            mPersistentCallEventToast.setVisibility(View.VISIBLE);
            mPersistentCallEvent = callEvent;

            // We may not be in the foreground - if, say, the screen has locked.
            if (!mInForeground && !proximityHelper.isSensorEngaged()) {
                log.d("Probably not visible, so show native toast");
                showNativeCallEventToast(callEvent);
            }
        } else {
            // Passing the current persistent event always matches it, so any banner is removed
            // before the native toast appears.
            hidePersistentCallEventToast(mPersistentCallEvent);
            showNativeCallEventToast(callEvent);
        }
        // Events that switching could help start the switch-call hint, whichever way they were
        // shown.
        if (callEvent.willSwitchingHelp()) {
            mButtonsHelper.startSwitchCallEvent();
        }
    }

    @Override
    void hidePersistentCallEventToast(CallEvent callEvent) {
        // Hides only when the given event is the one displayed, so a request for another event
        // leaves the banner up.
        if ((mPersistentCallEvent != null) && mPersistentCallEvent.equals(callEvent)) {
            log.i("Hiding persistent toast for CallEvent: ", callEvent);
            mPersistentCallEventToast.setVisibility(View.GONE);
            mPersistentCallEvent = null;
            mButtonsHelper.stopSwitchCallEvent();
        }
    }

    @OnClick(R.id.switch_call)
    public void onSwitchClicked() {
        // A call jump is refused while a call is held; the user gets a toast instead.
        if (mHeldCallId == -1) {
            log.user("Clicked to switch call");
            switchCall();
        } else {
            log.user("Clicked to switch call when call on hold - displaying toast");
            toastDisplayer.showToast(R.string.call_jump_multiple, Toast.LENGTH_LONG);
        }
    }

    @OnClick(R.id.call_favourites)
    public void onFavsClicked() {
        log.user("Clicked 'Favourites'");
        // The listener unchecks the favourites button on every exit path; if show returns false,
        // the no-favourites toast appears and the button is unchecked here.
        boolean favsShown = mFavsOverlay.show(new FavsOverlay.FavsOverlayListener() {
            @Override
            public void onFavouriteSelected(Favourite favourite) {
                String favouriteNumber = favourite.getPhoneNumber();
                if (favouriteNumber != null) {
                    // Same background-with-transfer step as addCall, then the favourite's number
                    // is dialled as an extra call.
                    startService(new Intent(InAudioCallActivity.this, AppService.class)
                            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.BACKGROUND_CALL")
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", mCallId)
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.CALL_TRANSFER", true));

                    mButtonsHelper.getFavouritesButton().setChecked(false);
                    callHelper.startCall(favouriteNumber, null,
                                         "IN CALL ADDING FAVOURITES WITH SWIPE", true);
                } else {
                    log.e("User unexpectedly selected contact with no phone numbers");
                }
            }

            @Override
            public void openAllContacts() {
                mButtonsHelper.getFavouritesButton().setChecked(false);
                addCall();
            }

            @Override
            public void overlayExited() {
                mButtonsHelper.getFavouritesButton().setChecked(false);
            }
        });

        if (!favsShown) {
            toastDisplayer.showToast(getString(R.string.no_favourites), Toast.LENGTH_SHORT);
            mButtonsHelper.getFavouritesButton().setChecked(false);
        }
    }
}
