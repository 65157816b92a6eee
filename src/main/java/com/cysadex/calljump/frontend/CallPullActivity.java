/*
 * Screen that offers to pull onto this client an active call, which arrives as a CallStatus intent
 * extra. onCreate fills in the remote name and starts two contact lookups, but the pull button
 * stays disabled until onServiceConnected supplies the CurrentCallsInterface. A click arms a 10
 * second timeout and sends the callJump request. The request's CallJumpResultReceiver then marks
 * the pull as succeeded, resets the UI after a retryable error, or fades the screen out. Meanwhile
 * CallPullStatusTracker pushes AccountCallsInfo updates that fade the screen out once the call can
 * no longer be pulled, and each fade-out posts a finish one second later.
 */
package com.cysadex.calljump.frontend;

import android.content.ComponentName;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.AccountCallsInfo;
import com.cysadex.call.CallStatus;
import com.cysadex.calljump.CallJumpCallback.CallJumpStatus;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactLookup;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.CurrentCallsInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pps.SipStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

public class CallPullActivity extends LoggedInActivity implements Observer {
    private static final Logger log = new Logger(CallPullActivity.class);

    private Handler handler;

    /**
     * These failures leave the call pullable, so onFailure restores the button for them; any other
     * non-success status, such as FAILED or INVALID_TARGET, fades the screen out.
     */
    private static final Set<CallJumpStatus> RETRYABLE_ERRORS;

    static {
        RETRYABLE_ERRORS = new HashSet<>();
        RETRYABLE_ERRORS.add(CallJumpStatus.NO_RESPONSE);
        RETRYABLE_ERRORS.add(CallJumpStatus.FEATURE_ALREADY_SET);
        RETRYABLE_ERRORS.add(CallJumpStatus.SERVICE_NOT_SUPPORTED);
    }

    private ContactLookup contactLookup;            // Lookup for call contact details in dialog
    private ContactLookup otherContactLookup;       // Lookup for the contact name and picture shown in the UI
    private CallStatus callToJump;
    private CurrentCallsInterface currentCallsInterface;
    private CallPullStatusTracker callPullStatusTracker;
    private AccountCallsInfo accountCallsInfo;
    private ToastDisplayer toastDisplayer;
    private TextView remoteNameTextView;
    private CircleImageView contactPicture;
    private TextView description;
    private ProgressBar progressBar;
    /**
     * Set only by a successful result; from then on updateUI ignores tracker updates and onStop
     * finishes the activity.
     */
    private boolean callPullSucceeded;
    private ImageView pullCallButton;
    private ImageView pullCallIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsAgent.logEvent("Jump opened pull screen");

        // Initialise the class for keeping track of the call pull state
        callPullStatusTracker = new CallPullStatusTracker(this);
        // The observer is removed again in onDestroy, before the tracker itself is torn down.
        callPullStatusTracker.addObserver(this);

        // Initialise the toast displayer
        toastDisplayer = new ToastDisplayer(this);

        // Created in onCreate, so it runs on the UI thread; it carries both the 10 second timeout
        // and the one second delayed finish.
        handler = new Handler();

        // Get details of the call which triggered the call pull
        callToJump = getIntent().getParcelableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallStatus");

        // Display the dialog
        setContentView(R.layout.call_pull_screen);
        pullCallButton = findViewById(R.id.pull_button);
        // Kept disabled until onServiceConnected provides currentCallsInterface, which pullCall
        // needs.
        pullCallButton.setEnabled(false);
        pullCallIcon = findViewById(R.id.pull_icon);
        description = findViewById(R.id.description);
        remoteNameTextView = findViewById(R.id.contact_name);
        contactPicture = findViewById(R.id.caller_picture);
        progressBar = findViewById(R.id.call_pull_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.INCALL_BUTTON_PRESSED), PorterDuff.Mode.SRC_IN);
        // callToJump is read without a null check, so the launching intent must carry the
        // CallStatus extra.
        String remoteName = callToJump.remoteName;
        // A missing or empty name falls back to the remote number formatted for display, and that
        // text is also the name passed to both lookups.
        if (remoteName == null || remoteName.length() == 0) {
            log.d("no remote name, use number");
            remoteName = KoinJavaComponent.get(PhoneNumbers.class).formatNumberToDisplay(callToJump.remoteNumber);
        }
        remoteNameTextView.setText(remoteName);

        // Start an AsyncTask to look up the contact for the "call with" text
        contactLookup = new ContactLookup(this, null, R.string.call_pull_call_with);
        contactLookup.execute(callToJump.remoteNumber, remoteName);

        // Start an AsyncTask to fill in the contact name and picture
        otherContactLookup = new ContactLookup(this, remoteNameTextView, contactPicture);
        otherContactLookup.execute(callToJump.remoteNumber, remoteName);
    }

    @Override
    protected void onStop() {
        // Once the pull has succeeded, leaving the screen finishes it; a stop that is already part
        // of finishing does not call finish() again.
        if (callPullSucceeded && !isFinishing()) {
            log.d("not yet finishing");
            // Once the call pull has been triggered, the user should not be
            // able to abort, so it's safe to kill with fire
            finish();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (callPullStatusTracker != null) {
            callPullStatusTracker.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (callPullStatusTracker != null) {
            callPullStatusTracker.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (callPullStatusTracker != null) {
            callPullStatusTracker.deleteObserver(this);
            callPullStatusTracker.onDestroy();
        }
        // Pending runnables are removed so neither the timeout nor the delayed finish runs against
        // a destroyed activity; the lookups are cancelled for the same reason.
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(timeoutRunnable);
        contactLookup.cancel(true);
        otherContactLookup.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Only from this point can a click reach pullCall with a usable currentCallsInterface,
        // which is why the button is enabled here.
        currentCallsInterface = ((LocalBinderInterface) service).getCurrentCallsInterface();
        pullCallButton.setEnabled(true);
        description.setText(R.string.call_jump_instruction);
        progressBar.setVisibility(View.GONE);
    }

    public void onCallJumpClicked(View view) {
        log.user("onCallJumpClicked");
        pullCallButton.setEnabled(false);
        description.setText(R.string.call_status_pulling_call);
        AnalyticsAgent.logEvent("Jump pulled call");
        progressBar.setVisibility(View.VISIBLE);
        pullCallIcon.setVisibility(View.GONE);
        // Both result callbacks and onDestroy remove this timeout; if no result arrives within 10
        // seconds, timeoutRunnable shows the failure text and fades the screen out.
        handler.postDelayed(timeoutRunnable, 10000);
        // When offline the request is never sent: the user sees the network error toast, and the
        // screen fades out and finishes about a second later.
        if (KoinJavaComponent.get(NetworkRepository.class).isNotConnected()) {
            // No point trying to pull the call if the phone is not connected to a network
            log.i("Network is not connected");
            toastDisplayer.showToast(R.string.call_jump_network_error, Toast.LENGTH_LONG);
            fadeOutActivity();
        } else {
            log.d("Network is connected");
            pullCall();
        }
    }

    /**
     * Try to pull the other call onto this client.
     */
    private void pullCall() {
        log.d("pullCall");
        // The receiver's Handler is bound to the looper of the thread that calls pullCall, so
        // onSuccess and onFailure run on that thread and update views from there.
        CallJumpResultReceiver resultReceiver = new CallJumpResultReceiver(new Handler(), toastDisplayer, CallJumpResultReceiver.CALL_PULL_RESULT_TOASTS) {

            @Override
            public void onSuccess() {
                // Now the request has been sent, the call pull is uninterruptible.
                // We can put the activity aside and slowly close it.
                log.d("Call jump success, setting mFinishOnStop.");
                // Cancelling the timeout first stops a late timeoutRunnable from overwriting the
                // success text and fading the screen out.
                handler.removeCallbacks(timeoutRunnable);
                callPullSucceeded = true;
                description.setText(R.string.call_status_pulling_call);
            }

            @Override
            public void onFailure(CallJumpStatus status) {
                // For retryable failures the user probably wants to try again,
                // so we need to reset the UI for another go.
                log.d("update the UI given the failure type");
                handler.removeCallbacks(timeoutRunnable);
                // Example: NO_RESPONSE first shows the network error toast from the base class,
                // then this branch restores the button and icon for another click; FAILED shows
                // its toast and fades out.
                if (RETRYABLE_ERRORS.contains(status)) {
                    log.d("reset the UI for another go");
                    description.setText(R.string.call_status_active_call);
                    pullCallButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    pullCallIcon.setVisibility(View.VISIBLE);
                } else {
                    log.d("no sense in trying again with this failure");
                    fadeOutActivity();
                }
            }
        };

        // Get the username for the call jump request
        String cpUsername = KoinJavaComponent.get(SipStore.class).getCPUsername();
        // currentCallsInterface is set by onServiceConnected, the same callback that enables the
        // button leading here.
        currentCallsInterface.callJump(cpUsername, true, callToJump.callId, resultReceiver);
    }

    /**
     * Check the call pull is still possible, and if not change the UI
     */
    protected void updateUI() {
        log.d("updateUI");
        // accountCallsInfo is the last value delivered through update(); once the pull has
        // succeeded, no update can fade the screen.
        if (!callPullSucceeded &&
                !callPullStatusTracker.isCallPullCurrentlyAvailable(accountCallsInfo)) {
            int descriptionId;
            // The message separates the two causes: if the client is still registered the call
            // itself has ended, otherwise registration was lost.
            if (callPullStatusTracker.isRegistered()) {
                log.i("Can't pull call as it has ended");
                descriptionId = R.string.call_status_call_ended;
            } else {
                log.i("Can't pull call because client is no longer registered");
                descriptionId = R.string.call_status_not_registered;
            }
            description.setText(descriptionId);
            fadeOutActivity();
        }
    }

    // Fade out the activity
    private void fadeOutActivity() {
        log.d("fadeOutActivity");
        // disable the button and gray the words
        pullCallButton.setEnabled(false);
        // Greying uses one disabled colour for the spinner background, the name and the
        // description.
        progressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        remoteNameTextView.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        description.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        progressBar.setVisibility(View.GONE);

        // Remove call pull screen after a second
        handler.postDelayed(finishRunnable, 1000L);
    }

    private final Runnable finishRunnable = () -> {
        log.d("finish after timer");
        if (!isFinishing()) {
            log.d("finish CallPullActivity");
            finish();
        }
    };

    /**
     * Runs only if neither result callback removed it within 10 seconds of the click.
     */
    private final Runnable timeoutRunnable = () -> {
        log.i("Call pull timed out - probably due to unreported server error");
        description.setText(R.string.call_pull_failed_error);
        progressBar.setVisibility(View.GONE);
        fadeOutActivity();
    };

    @Override
    public void onServiceDisconnected(ComponentName name) {
        currentCallsInterface = null;
        super.onServiceDisconnected(name);
    }

    // Update from call pull status tracker
    @Override
    public void update(Observable observable, Object data) {
        // Both the field write and updateUI are posted with runOnUiThread, so they happen on the
        // UI thread whatever thread sends the notification; any other payload is only logged.
        if (data instanceof AccountCallsInfo) {
            runOnUiThread(() -> {
                accountCallsInfo = (AccountCallsInfo) data;
                log.i("Received updated AccountCallsInfo with number of connected calls ", accountCallsInfo.getNumberOfConnectedCalls());
                updateUI();
            });
        } else {
            log.w("Unexpected update received");
        }
    }

    public void onCloseButtonPressed(View view) {
        // Called right after finish(), it replaces the default exit animation with a fade-in and a
        // slide out to the bottom.
        finish();
        overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in, us.zoom.androidlib.R.anim.zm_slide_out_bottom);
    }
}
