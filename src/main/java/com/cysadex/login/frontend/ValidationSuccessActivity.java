/*
 * Drives account registration after a successful OTP validation and moves the user into the app
 * once the service reports success. onCreate starts a retry loop: the first attempt asks
 * AppService to log in with the passed credentials, and later attempts re-register every 10 s. The
 * loop stops automatically after 240 s, and a Try Again button appears after 150 s. A local
 * receiver for "otp_reg_state_change" waits for code 200, then marks otpAuthComplete, logs in and
 * hands off to StartLoginHelper. If the screen is destroyed before success, the service is told to
 * unregister and clear its data.
 */
package com.cysadex.login.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.Constants;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;

public class ValidationSuccessActivity extends LoginActivity {

    private static final Logger log = new Logger(ValidationSuccessActivity.class);
    /**
     * These Handlers are created on the thread that builds the activity, so every posted runnable
     * runs on the UI thread and may touch views.
     */
    private final Handler registerAttemptHandler = new Handler();
    private final Handler tryAgainButtonHandler = new Handler();
    private final Handler cancelAutoRegistrationHandler = new Handler();

    private String mNumber;
    private String mPassword;
    private String mAuthUsername;
    private boolean initialLoginAttempt;
    /**
     * Set once code 200 arrives. It stops any further broadcast handling and keeps onDestroy from
     * unregistering.
     */
    private boolean registerSuccess;
    /**
     * True only between an Enter App tap and the next broadcast, so just that one result may raise
     * the account-not-ready dialog.
     */
    private boolean showDialogOnFailure;
    private ProgressBar activityIndicator;
    private Button tryAgainButton;
    private Button enterAppButton;
    private TextView infoText;
    private Dialog accountNotReadyDialog;
    private Runnable registerAttemptRunnable;
    private Runnable tryAgainButtonRunnable;
    private Runnable cancelAutoRegistrationRunnable;
    /**
     * Timings are in milliseconds. Auto retries run for 4 minutes, Try Again appears after 2.5
     * minutes, and attempts are spaced 10 seconds apart. That gives roughly 25 attempts before the
     * loop is cancelled.
     */
    private static final int MAX_REGISTER_ATTEMPT_TIME = 240000;
    private static final int SHOW_TRY_AGAIN_BUTTON_DELAY = 150000;
    private static final int REGISTER_ATTEMPT_INTERVAL = 10000;

    private final View.OnClickListener tryAgainButtonListener = buttonView -> {
        log.user("Try Again button click");
        returnToOtpLoginActivity();
    };

    /**
     * Enter App forces an immediate attempt outside the timed loop and arms the failure dialog for
     * its result.
     */
    private final View.OnClickListener enterAppButtonListener = buttonView -> {
        log.user("Enter App button click");
        showDialogOnFailure = true;
        attemptRegister();
    };

    private final MaxLocalBroadcastReceiver mReceiver = new
    MaxLocalBroadcastReceiver("otp_reg_state_change") {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as 0 and is handled like any other failure.
            int code = intent.getIntExtra("code", 0);
            log.i("Received registration code: ", code);
            // Once registration has succeeded, later broadcasts are ignored, which also prevents
            // the mailbox from being launched twice.
            if (registerSuccess) return;

            if (code == 200) {
                log.d("Proceeding to actual login");
                registerSuccess = true;
                Constants.putBoolean("otpAuthComplete",true);

                showLoadingDialog();

                login(mNumber, mPassword, mAuthUsername);
                // The first attempt clears initialLoginAttempt, so this call normally sends a
                // REGISTER action rather than the credentials again.
                attemptRegister();

                StartLoginHelper.launchMailboxOrTutorials(getApplicationContext(),
                        accountInterface.getCurrentMailbox().getAsLong("_id"),
                        accountInterface, null, null, null);
            } else if (showDialogOnFailure) {
                // The check stops repeated failures from showing the dialog again while it is
                // already open.
                if(!accountNotReadyDialog.isShowing())
                {
                    accountNotReadyDialog.show();
                }
            }
            showDialogOnFailure = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validation_success_activity);
        Toolbar toolbar = findViewById(R.id.validation_success_login_toolbar);
        ImageView backButton = findViewById(R.id.validation_success_login_toolbar_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        backButton.setOnClickListener(v -> onBackPressed());
        infoText = findViewById(R.id.validation_success_info);
        Intent extras = getIntent();

        mNumber = extras.getStringExtra("user_name");
        mPassword = extras.getStringExtra("password");
        mAuthUsername = extras.getStringExtra("auth_user_name");
        log.d("Got extras, number: ", mNumber, "Auth Username: ", mAuthUsername);

        // These flags are reset on each creation, so a recreated activity starts again with the
        // credential-bearing first attempt.
        initialLoginAttempt = true;
        registerSuccess = false;
        showDialogOnFailure = false;

        activityIndicator = findViewById(R.id.activity_indicator);
        enterAppButton = findViewById(R.id.enterAppButton);
        enterAppButton.setOnClickListener(enterAppButtonListener);

        // The runnable reschedules itself after each attempt; only cancelAutoRegistrationRunnable
        // or onDestroy removes it.
        registerAttemptRunnable = new Runnable() {
            @Override
            public void run() {
                attemptRegister();
                registerAttemptHandler.postDelayed(this, REGISTER_ATTEMPT_INTERVAL);
            }
        };
        registerAttemptHandler.post(registerAttemptRunnable);

        // When the time limit is hit, retries stop and the spinner gives way to a failure text.
        // Enter App still lets the user try manually.
        cancelAutoRegistrationRunnable = () -> {
            log.d("Max auto registration time reached");
            registerAttemptHandler.removeCallbacks(registerAttemptRunnable);
            activityIndicator.setVisibility(View.GONE);
            infoText.setText(R.string.auto_login_failed_info);
        };
        cancelAutoRegistrationHandler.postDelayed(cancelAutoRegistrationRunnable,
                MAX_REGISTER_ATTEMPT_TIME);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.account_not_ready_title);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setMessage(R.string.account_not_ready_message);
        builder.setPositiveButton(R.string.global_OK, (dialog, which) -> log.user(
                "Account not ready dialog dismissed"));
        accountNotReadyDialog = builder.create();

        // Registered only after the dialog is built, because onReceive may show it.
        mReceiver.register();

        tryAgainButton = findViewById(R.id.tryAgainButton);
        tryAgainButton.setOnClickListener(tryAgainButtonListener);
        tryAgainButton.setVisibility(View.GONE);
        tryAgainButtonRunnable = () -> {
            log.d("Displaying Try again button");
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            tryAgainButton.setAnimation(fadeIn);
            tryAgainButton.setVisibility(View.VISIBLE);
        };
        tryAgainButtonHandler.postDelayed(tryAgainButtonRunnable, SHOW_TRY_AGAIN_BUTTON_DELAY);

        ImageView serviceProviderLogo = this.findViewById(R.id.service_provider_logo);
        brandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());
    }

    @Override
    public void onBackPressed() {
        returnToOtpLoginActivity();
    }

    private void returnToOtpLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), OtpLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // All pending runnables are removed, so none touches views or starts service work after
        // the activity is gone.
        mReceiver.unregister();
        registerAttemptHandler.removeCallbacks(registerAttemptRunnable);
        tryAgainButtonHandler.removeCallbacks(tryAgainButtonRunnable);
        cancelAutoRegistrationHandler.removeCallbacks(cancelAutoRegistrationRunnable);

        // Without a successful registration, the service is told to unregister and clear its
        // stored data, so a half-finished setup is not left behind.
        if (!registerSuccess) {
            log.i("registerSuccess is false, destroying sipManager");
            unregister();
        }
        super.onDestroy();
    }

    private void attemptRegister() {
        // Only the first attempt sends the credentials, with the LOGGED_IN action. Every later
        // call sends a bare REGISTER action without them.
        if (initialLoginAttempt) {
            log.d("Inital OTP login attempt");
            // Clear the auth complete flag until registration succeeds
            Constants.putBoolean("otpAuthComplete",false);

            Intent authAttemptIntent = new Intent(getApplicationContext(), AppService.class);
            authAttemptIntent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.LOGGED_IN");
            authAttemptIntent.putExtra("password", mPassword);
            authAttemptIntent.putExtra("user_name", mNumber);
            authAttemptIntent.putExtra("auth_user_name", mAuthUsername);
            getApplicationContext().startService(authAttemptIntent);
            initialLoginAttempt = false;
        } else {
            Intent regAttemptIntent = new Intent(getApplicationContext(), AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER");
            getApplicationContext().startService(regAttemptIntent);
        }
    }

    private void unregister() {
        Intent unreg = new Intent(getApplicationContext(), AppService.class);
        unreg.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        getApplicationContext().startService(unreg);
    }
}
