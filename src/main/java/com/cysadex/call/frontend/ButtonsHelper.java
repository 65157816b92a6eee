package com.cysadex.call.frontend;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Helper for the buttons on the in-call page
 */
class ButtonsHelper {
	private static final Logger log = new Logger(ButtonsHelper.class);

	private final AbstractInCallActivity activity;

	// Call features allowed by the account.
	private boolean callHoldAllowed;
	private boolean videoCallAllowed;
	private boolean attendedCallTransferAllowed;
	private boolean threeWayCallingAllowed;
	private boolean callJumpAllowed;
	private boolean pushToCellAllowed;
	private boolean meetingAllowed;

	// Containers for buttons
	private LinearLayout topRow;
	private LinearLayout bottomRow;
	private boolean dtmfKeypadShowing;

	private View contactAvatarsAndSwapButtonContainer;

	// Used to control whether the relevant button should be enabled or disabled
	private CallState callState;
	private JumpState jumpState;
	private VideoState videoState;

	// Buttons and other elements influenced by the above
	private Button switchButton;
	private Button videoButton;
	private Button keypadButton;
	private TwoStateButton muteButton;
	private Button audioRouteButton;
	private TwoStateButton speakerButton;
	private TwoStateButton holdButton;
	private Button addTransferButton;
	private Button meetingButton;
	private Button moreButton;
	private TwoStateButton favouritesButton;
	private FrameLayout swapCallWrapper;
	private TextView onHoldText;
	private View mergeTransferCallsCompleteContainer;
	private View dummyView;
	private TextView completeTransferButton;
	private TextView mergeCallsButton;

	private View contactInfoContainer;

	private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

	private boolean isVideoView;

	ButtonsHelper(AbstractInCallActivity activity) {
		callState = CallState.INITIAL;
		jumpState = JumpState.NONE;
		videoState = VideoState.NONE;
		this.activity = activity;
		// The video activity hides the hold, favourites, add/transfer and video buttons.
		if (activity instanceof InVideoActivity) {
			isVideoView = true;
		}
	}

	/**
	 * Must run before update() or any setter, because those use the views looked up here without
	 * null checks.
	 */
	void inflate() {
		topRow = (LinearLayout) activity.findViewById(R.id.topButtonRow);
		bottomRow = (LinearLayout) activity.findViewById(R.id.bottomButtonRow);
		contactAvatarsAndSwapButtonContainer = activity.findViewById(R.id.contact_avatars_and_swap_button_container);
		switchButton = (Button) activity.findViewById(R.id.switchButton);
		videoButton = (Button) activity.findViewById(R.id.videoButton);
		keypadButton = (Button) activity.findViewById(R.id.keypadButton);
		muteButton = (TwoStateButton) activity.findViewById(R.id.muteButton);
		audioRouteButton = (Button) activity.findViewById(R.id.audioRouteButton);
		speakerButton = (TwoStateButton) activity.findViewById(R.id.speakerButton);
		holdButton = (TwoStateButton) activity.findViewById(R.id.holdButton);
		addTransferButton = (Button) activity.findViewById(R.id.addTransferButton);
		meetingButton = (Button) activity.findViewById(R.id.meetingButton);
		moreButton = (Button) activity.findViewById(R.id.moreButton);
		favouritesButton = (TwoStateButton) activity.findViewById(R.id.favoritesButton);
		swapCallWrapper = (FrameLayout) activity.findViewById(R.id.swap_calls_wrapper);
		onHoldText = (TextView) activity.findViewById(R.id.on_hold_text);
		mergeTransferCallsCompleteContainer = activity.findViewById(R.id.merge_transfer_buttons_container);
		dummyView = activity.findViewById(R.id.in_call_dummy_view);
		completeTransferButton = (TextView) activity.findViewById(R.id.completeTransferButton);
		mergeCallsButton = (TextView) activity.findViewById(R.id.mergeCallsButton);
		contactInfoContainer = activity.findViewById(R.id.contact_info_container);

		// Runs before update() so the VoWiFi-only label and the hidden complete-transfer button
		// are in place before the first layout.
		applyBrandingSpecials();

		update();
	}

	private void applyBrandingSpecials() {
		if (brandingUtils.isVoWiFiOnlyClient()) {
			log.i("This is a Rhino instance, remove transfer features");
			addTransferButton.setText(R.string.add_call_vowifi_btn);
			completeTransferButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Do some relevant stuff and update the UI to match buttons state
	 */
	public void update() {
		log.i("Update button states, call state: ", callState);

		// Get the account features.  Note we could cache these to avoid re-fetching
		// each time, but that would introduce scope for updates not to get
		// through.
		updateAllowedAccountFeatures();

		// The order matters. Account features are refreshed before getButtons reads them.
		// configureVisibilities runs after arrangeButtons so the keypad and transfer layouts can
		// override the row visibility set there. Button states come last because setButtonState
		// skips any button that is not VISIBLE.
		arrangeButtons(getButtons());

		configureVisibilities();
		configureButtonStates();
	}

	/**
	 * Update enabled / disabled and checked state
	 */
	private void configureButtonStates() {
		setEnabled(muteButton, callNotDown());
		setEnabled(speakerButton, callNotDown());
		setEnabled(audioRouteButton, callNotDown());
		// The keypad button is disabled if the call is on hold
		setEnabled(keypadButton, callNotDown() && !activity.isHeld());
		setEnabled(holdButton, isCallActive() && !isMergedCall());
		setEnabled(moreButton, isCallActive());
		setEnabled(favouritesButton, isCallActive());
		setEnabled(addTransferButton, isCallActive() && !isTransferCallOnHold() && !isMergedCall());
		setEnabled(completeTransferButton, isCallActive() && isCallInTransfer());
		setEnabled(mergeCallsButton, isCallActive() && isCallInTransfer());
		setSwitchButtonEnabled();
		setVideoButtonEnabled();
		setMeetingButtonEnabled();

		// The mute, speaker and hold buttons are toggles.
		muteButton.setChecked(activity.isMuted());
		// With no audio route manager the speaker toggle always shows unchecked.
		speakerButton.setChecked((activity.audioRouteManager != null) &&
				(activity.audioRouteManager.getAudioRoute() == AudioRouteManager.AudioRoute.SPEAKER));
		holdButton.setChecked(activity.isHeld());
	}

	/**
	 * Update visibilities for the button rows, transfer controls, keypad space, etc
	 */
	private void configureVisibilities() {
		// Every view is reset to its default first, so a keypad or transfer layout from an earlier
		// update never lingers.
		mergeTransferCallsCompleteContainer.setVisibility(View.GONE);
		swapCallWrapper.setVisibility(View.GONE);
		onHoldText.setVisibility(View.GONE);
		dummyView.setVisibility(View.GONE);
		contactInfoContainer.setVisibility(View.VISIBLE);
		contactAvatarsAndSwapButtonContainer.setVisibility(View.VISIBLE);
		// The DTMF keypad takes precedence over the transfer layout; both are never shown
		// together.
		if (dtmfKeypadShowing) {
			bottomRow.setVisibility(View.GONE);
			topRow.setVisibility(View.GONE);
			dummyView.setVisibility(View.VISIBLE);
			contactInfoContainer.setVisibility(View.INVISIBLE);
			contactAvatarsAndSwapButtonContainer.setVisibility(View.GONE);
		} else if (isCallInTransfer() || isTransferCallOnHold()) {
			// A VoWiFi-only client keeps the bottom row during transfer, where the add button is
			// relabelled.
			bottomRow.setVisibility(brandingUtils.isVoWiFiOnlyClient() ? View.VISIBLE : View.GONE);
			mergeTransferCallsCompleteContainer.setVisibility(View.VISIBLE);
			swapCallWrapper.setVisibility(View.VISIBLE);
			onHoldText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCallInTransfer() {
		return activity.mCallInTransfer;
	}

	private boolean isMergedCall() {
		// -1 means there is no merged call.
		return activity.mMergedCallId != -1;
	}

	private boolean isCallActive() {
		return callState == CallState.ACTIVE;
	}

	private boolean callNotDown() {
		return callState != CallState.DOWN;
	}

	private boolean isTransferCallOnHold() {
		// -1 means there is no held transfer call.
		return activity.mHeldCallId != -1;
	}

	/**
	 * Get the allowed call features from the account.
	 */
	private void updateAllowedAccountFeatures() {
		// If the account interface is null or throws, the flags keep their previous values, which
		// start out false.
		try {
			AccountManagementInterface mi = activity.getAccountInterface();

			if (mi != null) {
				attendedCallTransferAllowed = mi.isAttendedCallTransferAllowed();
				threeWayCallingAllowed = mi.isThreeWayCallingAllowed();
				callHoldAllowed = mi.isCallHoldAllowed();
				videoCallAllowed = mi.isVideoCallAllowed();
				callJumpAllowed = mi.isCallJumpAllowed();
				// Push to cell also needs the device to support native telephony.
				pushToCellAllowed = NativeTelephonyUtils.supportsTelephony() && mi.isPushToCellAllowed();
				// Meetings also need IM to be allowed.
				meetingAllowed = (mi.isMeetingAllowed() && mi.isIMAllowed());
			}
		} catch (AccountException e) {
			log.w("Account error");
			e.handle(activity);
		}
	}

	/**
	 * Add a button to list buttons and set its visibility
	 */
	private void addButton(List<TextView> buttons, TextView button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				buttons.add(button);
			}
		}
	}

	/**
	 * Set the visibilities for switchButton, videoButton, etc according to client type etc
	 */
	List<TextView> getButtons() {
		List<TextView> buttons = new ArrayList<>();

		// A null audio route manager counts as a headset being available, so the audio route
		// button shows instead of the speaker toggle. Exactly one of the two is ever shown.
		final boolean headsetAvailable = (activity.audioRouteManager == null ||
				activity.audioRouteManager.getBluetoothManager().isAvailable());

		// The call order sets display priority, because surplus buttons are trimmed from the end
		// of the list.
		addButton(buttons, muteButton, true);
		addButton(buttons, keypadButton, true);
		addButton(buttons, speakerButton, !headsetAvailable);
		addButton(buttons, audioRouteButton, headsetAvailable);
		addButton(buttons, holdButton, callHoldAllowed && !isMergedCall() && !isVideoView);
		addButton(buttons, favouritesButton, !isVideoView && !brandingUtils.isVoWiFiOnlyClient());
		// Transfer needs at least one of three-way calling, attended transfer or hold, and no held
		// or merged call.
		boolean transferAllowed = (!isTransferCallOnHold() &&
				(threeWayCallingAllowed || attendedCallTransferAllowed || callHoldAllowed) &&
				!isMergedCall());
		addButton(buttons, addTransferButton, transferAllowed && !isVideoView);
		addButton(buttons, meetingButton, meetingAllowed && !isMergedCall());
		addButton(buttons, videoButton, isVideoAllowed() && !isVideoView);
		addButton(buttons, switchButton, isSwitchAllowed());

		putSurplusButtonsInMore(buttons);

		return buttons;
	}

	private void putSurplusButtonsInMore(List<TextView> buttons) {
		// Up to 8 buttons all fit. Beyond that, the first 7 are kept and More becomes the 8th. For
		// example, 10 buttons become 7 plus More. The trimmed buttons stay VISIBLE but are not
		// re-added to either row.
		if (buttons.size() > 8) {
			while (buttons.size() > 7) {
				buttons.remove(buttons.size() - 1);
			}
			addButton(buttons, moreButton, true);
		} else {
			addButton(buttons, moreButton, false);
		}
	}

	/**
	 * Mutate the buttons so that they fill the rows nicely
	 *   > 5 or 6 buttons are added to two rows, with 3 in the first row
	 *   > 7 or 8 buttons are added to two rows, with 4 in the first row
	 *   > up to 4 buttons are added to one row, no 2nd row
	 */
	private void arrangeButtons(List<TextView> buttons) {
		int numberOfButtons = buttons.size();
		int maxButtonsPerRow = 4;
		// 5 buttons split 3+2 and 6 split 3+3, while 7 split 4+3 and 8 split 4+4. A list never
		// exceeds 8 here.
		if ((numberOfButtons > 4) && (numberOfButtons <= 6)) {
			maxButtonsPerRow = 3;
		}
		int count = 0;

		// Both rows are cleared first because a button can move between rows, and Android rejects
		// adding a view that still has a parent.
		topRow.removeAllViews();
		bottomRow.removeAllViews();

		for (TextView button : buttons) {
			if (count < maxButtonsPerRow) {
				topRow.addView(button);
			} else {
				bottomRow.addView(button);
			}
			count++;
		}

		topRow.setVisibility(View.VISIBLE);

		// use count <= maxButtonsPerRow instead of count < maxPerrow in case it
		// equals 4, i.e. exactly 4 buttons
		bottomRow.setVisibility(count <= maxButtonsPerRow ? View.GONE : View.VISIBLE);
	}

	/**
	 * Set the enabled state of a button.
	 *
	 * @param button   the button to update
	 * @param enabled  whether the button should be enabled
	 */
	private void setEnabled(TextView button, boolean enabled) {
		// Visual state and touch state are always kept in step here.
		setButtonState(button, enabled, enabled);
	}

	/**
	 * Set the enabled state of a button
	 *
	 * @param button  the button to update
	 * @param isGrey  whether the button visual should indicate it is enabled
	 * @param setDisabled  whether the button should be enabled for touch
	 */
	private void setButtonState(TextView button, boolean isGrey, boolean setDisabled) {
		// Hidden buttons are left alone, so they keep their last state until they are shown and
		// updated again.
		if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
			log.i("Set ", activity.getResources().getResourceEntryName(button.getId()),
					" button visually:", (isGrey ? "enabled" : "disabled"),
					" touch:", (setDisabled ? "enabled" : "disabled"));

			// 255 is fully opaque; 150 dims the icons to about 59%.
			int alpha = isGrey ? 255 : 150;
			Drawable[] drawables = button.getCompoundDrawables();
			for (Drawable d : drawables) {
				if (d != null) {
					d.setAlpha(alpha);
				}
			}

			button.setEnabled(setDisabled);
		}
	}

	/**
	 * Set the enabled state of the swap button, as controlled by the jumpState field and, if :
	 *   - not on transferred calls
	 *   - not busy during a call merge
	 *   - the call can be jumped or pushed to cell
	 * Stays enabled for touch if there are multiple connected calls or a held transfer call
	 */
	private void setSwitchButtonEnabled() {
		// The switch button can stay touchable while dimmed, when there are several connected
		// calls or a held transfer call.
		boolean isGrey = (jumpState != JumpState.STARTED && !isTransferCallOnHold() && !isMergedCall() && isCallActive() &&
				((activity.accountCallsInfo != null &&
						activity.accountCallsInfo.getCallStatusForCallJump() != null) ||
				 (activity.pushToCellAllowed())));
		boolean hasMultipleCalls = (activity.accountCallsInfo != null) &&
				(activity.accountCallsInfo.getNumberOfConnectedCalls() > 1);
		boolean isDisabled = isGrey || hasMultipleCalls || isTransferCallOnHold();
		setButtonState(switchButton, isGrey, isDisabled);
	}

	/**
	 * Set the enabled state of the meeting button
	 */
	private void setMeetingButtonEnabled() {
		boolean isGrey = ((isVideoView || isCallActive()) && (activity.mCallImAddress != null) &&
				IMHelper.isEnabledAndSignedIn() && !isTransferCallOnHold());
		// The meeting button is touchable in the video view or on an active call, even if it is
		// dimmed.
		boolean isDisabled = (isVideoView || isCallActive());
		setButtonState(meetingButton, isGrey, isDisabled);
	}

	/**
	 * Set the enabled state of the video button
	 */
	private void setVideoButtonEnabled() {
		boolean isGrey = (videoState != VideoState.STARTED && !isMergedCall()
				&& !activity.mPendingVideoStart && !isTransferCallOnHold() && isCallActive());
		// The video button stays touchable while dimmed during a held transfer or a merged call.
		boolean isDisabled = isGrey || isTransferCallOnHold() || isMergedCall();
		setButtonState(videoButton, isGrey, isDisabled);
	}

	public void setCallState(CallState callState) {
		this.callState = callState;
		update();
	}

	public void setJumpState(JumpState state) {
		jumpState = state;
		update();
	}

	public void setVideoState(VideoState state) {
		videoState = state;
		update();
	}

	void startSwitchCallEvent() {
		if (activity.pushToCellAllowed()) {
			// Only pulses when the background drawable is at level 1. Opacity runs 0.5 to 1.0 over
			// 500 ms with REVERSE, and 40 repeats give 41 runs, about 20.5 seconds.
			if (switchButton.getBackground().getLevel() == 1) {
				Animation hideShowAlarmAnimation = new AlphaAnimation(0.5f, 1.0f);
				hideShowAlarmAnimation.setDuration(500);
				hideShowAlarmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				hideShowAlarmAnimation.setRepeatCount(40);
				hideShowAlarmAnimation.setRepeatMode(Animation.REVERSE);
				switchButton.startAnimation(hideShowAlarmAnimation);
			}
		}
	}

	void stopSwitchCallEvent() {
		switchButton.clearAnimation();
	}

	public TwoStateButton getFavouritesButton() {
		return favouritesButton;
	}

	/**
	 * The keypad state feeds configureVisibilities, so a full update is needed.
	 */
	public void makeSpaceForKeypad(boolean makeSpace) {
		dtmfKeypadShowing = makeSpace;
		update();
	}

	protected boolean isVideoAllowed() {
		return videoCallAllowed;
	}

	protected boolean isSwitchAllowed() {
		return callJumpAllowed || pushToCellAllowed;
	}

	enum CallState {
		INITIAL,
		CONNECTING,
		EARLY,
		ACTIVE,
		DOWN
	}

	enum JumpState {
		NONE,
		STARTED,
	}

	enum VideoState {
		NONE,
		STARTED,
		DONE,
	}
}
