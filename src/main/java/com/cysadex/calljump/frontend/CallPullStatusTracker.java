package com.cysadex.calljump.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.cysadex.call.AccountCallsInfo;
import com.cysadex.call.CallStatus;
import com.cysadex.call.CallStatusTracker;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;

import java.util.ArrayList;

import us.zoom.sdk.MeetingStatus;

/**
 * Tracks whether there are calls available to pull. Availability depends on
 * the connected calls reported for the account and on us being registered.
 */
public class CallPullStatusTracker extends CallStatusTracker implements VoipCallStatusTracker {
	private static final Logger log = new Logger(CallPullStatusTracker.class);

	private final Context context;
	private RegistrationStateListener.RegistrationState registrationState;
	private VoipCallStatusChangeReceiver voipCallStatusChangeReceiver;
	/**
	 * Set only while bound; onDestroy clears it before unbinding, so a second onDestroy never
	 * unbinds twice.
	 */
	private SipRegistrationInterface sipRegistrationInterface;
	private int previousNumberOfCalls;
	private boolean isCallWithOurVoicemail;
	private Handler handlerLongStop;
	private boolean isSipServiceBound;
	private boolean isInMeetingOrConnected;


	public CallPullStatusTracker(Context context) {
		super(context);
		this.context = context;

		// Pull any known state from mailboxes... this will be overridden if any notifications arrive.
		SoftphoneStatusIntent.SoftphoneStatusMailbox softphoneStatus =
				(SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered();
		// With no mailbox state the field stays null, so isRegistered() is false until the first
		// registration callback arrives.
		if (softphoneStatus != null) {
			this.registrationState = softphoneStatus.getState();
			log.d("Setting initial registration state ", this.registrationState);
		}

		Intent intent = new Intent(context, AppService.class);
		isSipServiceBound = context.getApplicationContext().bindService(intent, sipServiceConnection, Context.BIND_AUTO_CREATE);
		voipCallStatusChangeReceiver = new VoipCallStatusChangeReceiver(this);
		voipCallStatusChangeReceiver.register();
		// Registers a receiver for the intent from pjsip that there are no calls in progress.
		noCallBroadcastReceiver.register();
		meetingStateReceiver.register(context);
	}

	public boolean isRegistered() {
		return (registrationState == RegistrationStateListener.RegistrationState.ACTIVE);
	}

	private final ServiceConnection sipServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			log.d("SipService unbound");
			if (sipRegistrationInterface != null) {
				sipRegistrationInterface.unregisterRegListener(registrationStateListener);
				sipRegistrationInterface = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			log.d("SipService bound");
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  We have the interface.
			sipRegistrationInterface = ((LocalBinderInterface) service).getSipRegistrationInterface();
			if (sipRegistrationInterface != null) {
				sipRegistrationInterface.registerRegListener(registrationStateListener);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Teardown happens only once no observers remain; while any are still attached this does
		// nothing and every receiver stays registered.
		if (countObservers() == 0) {
			log.d("onDestroy");
			super.onDestroy();
			if (voipCallStatusChangeReceiver != null) {
				log.d("Destroying VOIP call status receiver");
				voipCallStatusChangeReceiver.unregister();
				voipCallStatusChangeReceiver = null;
			}

			if (isSipServiceBound) {
				log.d("Disconnecting from SipService");
				isSipServiceBound = false;
				context.getApplicationContext().unbindService(sipServiceConnection);
				// Android does not call onServiceDisconnected after an explicit unbind, so it is
				// called here to unregister the listener and drop the interface.
				sipServiceConnection.onServiceDisconnected(null);
			}

			if (noCallBroadcastReceiver != null) {
				noCallBroadcastReceiver.unregister();
				noCallBroadcastReceiver = null;
			}

			if (meetingStateReceiver != null) {
				meetingStateReceiver.unregister(context);
			}
		}
	}

	private final RegistrationStateListener registrationStateListener = new RegistrationStateListener() {
		@Override
		public void onStateChange(RegistrationState state) {
			log.i("Registration state now ", state);
			registrationState = state;
			notifyObserversOfStatus(getAccountCallsInfo());
		}
	};

	/**
	 * Lets us see broadcasts sent from pjsip to say that there are no calls
	 * in progress. If the broadcast signals a reject, we assume the call is
	 * going to our voicemail.
	 */
	private MaxLocalBroadcastReceiver noCallBroadcastReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress") {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (action.equals(intent.getAction())) {
				boolean isRejecting = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.Rejecting", false);
				log.i("Received no calls in progress broadcast", (isRejecting ? " signalling reject" : ""));
				if(isRejecting){
					setVoicemailIndicator();
				}
				notifyObserversOfStatus(getAccountCallsInfo());
			}
		}
	};

	private final MaxBroadcastReceiver meetingStateReceiver = new MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE") {
		@Override
		public void onReceive(final Context context, Intent intent) {
			log.i("Received broadcast, action: ", intent.getAction());
			if (action.equals(intent.getAction())) {
				MeetingStatus status = (MeetingStatus) intent.getSerializableExtra("meeting state");
				log.i("Meeting status: ", status);
				isInMeetingOrConnected = (status == MeetingStatus.MEETING_STATUS_INMEETING) ||
						(status == MeetingStatus.MEETING_STATUS_CONNECTING);
				notifyObserversOfStatus(getAccountCallsInfo());
			}
		}
	};

	/**
	 * If there is an active call on this device, a meeting in progress, an
	 * EAS error, or we are not registered, we suppress all call jump
	 * availability.
	 * 
	 * We also suppress the call jump availability if we think that there is an
	 * active call going to our voicemail system.
	 */
	@Override
	protected void notifyObserversOfStatus(AccountCallsInfo status) {
		log.d("notifyObserversOfStatus");
		boolean suppressCallJumpAvailability;
		boolean isRegistered = (registrationState == RegistrationStateListener.RegistrationState.ACTIVE);
		int numberOfCalls = (status != null) ? status.getNumberOfConnectedCalls() : 0;
		ErrorsIntent.ErrorsMailbox mailbox = (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered();
		boolean hasEasError = (mailbox != null && mailbox.isEasError());

		// The checks run in priority order. Only the voicemail branch updates
		// previousNumberOfCalls; the other branches leave it untouched.
		if (PJSUA.isActiveCall()) {
			log.i("Active call on this device - so suppress ", numberOfCalls, " calls to pull");
			suppressCallJumpAvailability = true;
		} else if (isInMeetingOrConnected) {
			log.i("Meeting in progress - so suppress");
			suppressCallJumpAvailability = true;
		} else if (!isRegistered) {
			log.i("Not registered - so suppress ", numberOfCalls, " calls to pull");
			suppressCallJumpAvailability = true;
		} else if (hasEasError) {
			log.i("There is an EAS error - so suppress ", numberOfCalls, " calls to pull");
			suppressCallJumpAvailability = true;
		} else if (isCallWithOurVoicemail) {
			log.i("Assuming connected to voicemail - so suppress ", numberOfCalls, " calls to pull");
			suppressCallJumpAvailability = true;
			// However if there were calls last time and now there are not, 
			// assume call has ended.
			if (numberOfCalls == 0 && previousNumberOfCalls > 0) {
				clearVoicemailIndicator();
			} else {
				// Otherwise just update number of calls
				previousNumberOfCalls = numberOfCalls;
			}
		} else {
			log.i("Notifying observers that there are ", numberOfCalls, " calls available to pull");
			suppressCallJumpAvailability = false;
		}

		// Substitute an empty list of calls if we should suppress
		// call jump availability.
		super.notifyObserversOfStatus(suppressCallJumpAvailability ?
				new AccountCallsInfo(new ArrayList<>()) : status);
	}

	private void setVoicemailIndicator() {
		isCallWithOurVoicemail = true;
		previousNumberOfCalls = 0;
		// Start the long stop timer if it isn't already started,
		// this prevents the timer from being restarted without first
		// being cleared. This doesn't affect the voicemail indicator.
		if (handlerLongStop == null) {
			log.i("Starting logstop timer");
			// new Handler() binds to the calling thread's Looper, so the timer runs on the thread
			// that handled the reject broadcast.
			handlerLongStop = new Handler();
			handlerLongStop.postDelayed(() -> {
				log.i("Longstop timer fired");
				handlerLongStop = null;
				clearVoicemailIndicator();
			}, 10000);
		}
	}

	private void clearVoicemailIndicator() {
		if (handlerLongStop != null) {
			log.i("Clearing connected to voicemail flag and cancelling longstop timer");
			// We remove the timer callbacks in case
			// the voicemail indicator has been cleared 
			// without the timer being cancelled, i.e.
			// when the call ends.
			handlerLongStop.removeCallbacksAndMessages(null);
			handlerLongStop = null;
		} else {
			log.i("Clearing connected to voicemail flag");
		}
		isCallWithOurVoicemail = false;
	}

	/**
	 * Needs a non-null info, exactly one connected call with a call-jump status, and ACTIVE
	 * registration.
	 */
	public boolean isCallPullCurrentlyAvailable(AccountCallsInfo callInfo) {
		return ((callInfo != null)
				&& isCallJumpCurrentlyAvailable(callInfo)
				&& isRegistered());
	}

	/** Called when the VoipCallStatusReceiver observes a call status change. 
	 * We recalculate the calls to pull.
	 */
	@Override
	public void onVoipCallStatusChanged(int callState, int callDuration, int callStatusCode) {
		log.i("State changed to ", callState, " duration ", callDuration);
		// The call state arguments are only logged; the result is recomputed from the current
		// account calls.
		notifyObserversOfStatus(getAccountCallsInfo());
	}

	/**
	 * Call jump is available when there is exactly one connected call and it
	 * has a call status for call jump.
	 */
	private static boolean isCallJumpCurrentlyAvailable(AccountCallsInfo callInfo) {
		int callCount = callInfo.getNumberOfConnectedCalls();

		// Check that there is exactly one call with a call status for call jump
		CallStatus callStatus = callInfo.getCallStatusForCallJump();

		// Two or more connected calls give false even when a call-jump status exists.
		boolean isCallJumpCurrentlyAvailable = ((callCount == 1) && (callStatus != null));
		log.i("Call jump currently available? ", isCallJumpCurrentlyAvailable);
		return isCallJumpCurrentlyAvailable;
	}

}
