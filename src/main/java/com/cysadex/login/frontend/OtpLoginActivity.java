/*
 * Collects a phone number from the user, checks it, and requests a validation code by SMS before
 * handing off to EnterValidationCodeActivity. The keyboard send action and the send button both
 * follow the same path: read and trim the number, check its length, check permissions, then either
 * run requestValidationCode or ask for permissions. If permissions are asked for,
 * allPermissionsGranted later resumes the request. requestValidationCode shows the shared progress
 * dialog and starts an InitialRequestValidationCodeTask, whose callback dismisses the dialog and
 * then either starts the next screen or shows an error dialog.
 */
package com.cysadex.login.frontend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginUtils;
import com.cysadex.permissions.PermissionsHelper;

import org.koin.java.KoinJavaComponent;

/**
 * An activity that asks users for their DN. After the user sends it, the DN is
 * submitted to the Validation Code Request API, and then the EnterValidationCodeActivity is
 * started for the user to enter the validation code.
 */
public class OtpLoginActivity extends StartLoginActivity {
    /**
     * These fields are filled by ButterKnife.bind in onCreate through
     * OtpLoginActivity_ViewBinding, so they are null before that call.
     */
    @BindView(R.id.otp_login_toolbar) Toolbar toolbar;
    @BindView(R.id.otp_login_toolbar_back) ImageView buttonBack;

    private static final Logger log = new Logger(OtpLoginActivity.class);

    protected final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    private final PermissionsHelper permissionsHelper = new PermissionsHelper(this, this);
    /**
     * Guards mErrorDialog so that showErrorDialog and onDestroy see the same dialog reference.
     */
    private final Object mErrorDialogLock = new Object();
    private EditText mNumberEditText;
    private Button mSendValidationSmsButton;
    protected ProgressDialog mProgressDialog;
    private AlertDialog mErrorDialog;
    /**
     * Holds the trimmed user entry, refreshed by getNumberFromUserField before every check. The
     * task callback also sends it unformatted as "user_name".
     */
    private String mNumber;

    /**
     * 15 seconds in milliseconds; RequestValidationCodeTask uses it for both the connect and the
     * read timeout.
     */
    public static final int OTP_REQUEST_TIMEOUT = 15 * 1000;
    public static final String EXTRA_E164_NUMBER = "e164_number";
    public static final String EXTRA_SAS_HEADER = "sas_header";

    public OtpLoginActivity() {
        super(StartLoginActivity.Type.LANDING_PAGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_login_activity);
        // Must run after setContentView so the bound views exist; the toolbar is used on the next
        // line.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(view -> onBackPressed());

        mSendValidationSmsButton = (Button) findViewById(R.id.sendValidationSmsButton);
        mNumberEditText = (EditText) findViewById(R.id.number_entry_box);

        TextView hintTextView = (TextView) findViewById(R.id.otp_login_entry_hint);
        hintTextView.setText(getApplicationContext().getString(R.string.otp_login_hint,
                getApplicationContext().getString(R.string.BRAND_NAME_LONG)));

        // Created once and reused for every request. requestValidationCode shows it, and the task
        // callback or onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        ImageView logo = (ImageView) findViewById(R.id.branding_logo);
        brandingUtils.drawServiceProviderLogo(logo, getWindowManager());

        // The number is read on every editor action, not only on send. The listener returns true
        // only when a request was started; every other case returns false.
        mNumberEditText.setOnEditorActionListener((v, actionId, event) -> {
            getNumberFromUserField();
            if (actionId == EditorInfo.IME_ACTION_SEND &&
                    mNumber.length() != 0  &&
                    !maybeShowMailboxLengthError()) {
                // When permissions are missing, no request is sent now; allPermissionsGranted
                // calls requestValidationCode once the helper reports that all are granted.
                if (haveAllPermissions(permissionsHelper)) {
                    log.user("Pressed the Done button - sending password reset POST request");
                    requestValidationCode();
                    return true;
                } else {
                    requestAllPermissions(permissionsHelper);
                }
            }
            return false;
        });

        mSendValidationSmsButton.setOnClickListener(mSendValidationSmsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While logged out this app should not stay the default SMS app. The non-cancelable
        // dialog's OK button opens the system change-default screen, which offers the other SMS
        // app returned by SmsAppUtils.
        if (!MailboxId.loggedIn() && SmsAppUtils.isDefaultMessagingApp(this)) {
            log.i("Currently the default SMS app, but we're logged out. " +
                    "Ask user to switch.");
            Intent myIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            myIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                    SmsAppUtils.getOtherDefaultSmsApp(this));
            new AlertDialog.Builder(this)
                           .setMessage(getString(R.string.switch_default_sms_app,
                                    getString(R.string.BRAND_NAME_LONG)))
                           .setNeutralButton(R.string.ok, (dialog, id) -> startActivity(myIntent))
                           .setCancelable(false)
                           .show();
        }
    }

    @Override
    protected void onDestroy() {
        // If an error dialog has been created and is currently visible, dismiss it
        synchronized(mErrorDialogLock) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                log.i("Dismissing the error dialog");
                mErrorDialog.dismiss();
            }
        }
        // Also close the progress dialog if a validation code request is still running
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Besides setting mNumber, this stores the trimmed number as LogHasher.salt.
     */
    private void getNumberFromUserField() {
        mNumber = mNumberEditText.getText().toString().trim();
        log.i("Setting user-entered DN as temporary LogHasher salt: ",
        mNumber);
        LogHasher.salt = mNumber;
    }

    private void requestValidationCode() {
        // Put up the progress dialog
        mProgressDialog.show();

        // The task sends this form in the request path and keeps it for the next screen.
        String e164Number = formatNumber(mNumber);
        new InitialRequestValidationCodeTask().execute(e164Number);
    }

    /**
     * Formats the number as E.164 and then strips a leading plus, for example "+15550001234"
     * becomes "15550001234".
     */
    private String formatNumber(String number) {
        String e164Number = KoinJavaComponent.get(PhoneNumbers.class).formatNumberAsE164(number);
        if (e164Number.substring(0,1).equals("+")) {
            e164Number = e164Number.substring(1);
        }
        return e164Number;
    }

    /**
     * Maps an HTTP status to a message. A status of 0, which the task returns on an IOException,
     * and any unlisted status fall to the default text. A 403 reuses the incorrect-code string.
     */
    protected void requestFailed(int respCode) {
        String errorMessage;

        switch (respCode) {
            case 400:
                errorMessage = getString(R.string.otp_request_failed_400);
                break;
            case 403:
                errorMessage = getString(R.string.otp_incorrect_code);
                break;
            case 429:
                errorMessage = getString(R.string.otp_request_failed_429);
                break;
            case 500:
                errorMessage = getString(R.string.otp_request_failed_500);
                break;
            default:
                errorMessage = getString(R.string.otp_request_failed_default);
                break;
        }

        showErrorDialog(errorMessage);
    }

    /**
     * Each call builds a new dialog and replaces the previous reference, so onDestroy can dismiss
     * only the most recently shown one.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.otp_request_failed);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.global_OK, (dialog, which) ->
            log.user("OTP request failed dialog dismissed"));
        synchronized(mErrorDialogLock) {
            mErrorDialog = builder.create();
            mErrorDialog.show();
        }
    }

    /**
     * Performs a check to see if the mailbox id is the right length and, if not, shows an error.
     *
     * @return true if the id entered was incorrectly sized, false otherwise
     */
    private boolean maybeShowMailboxLengthError() {
        // Returns true when the number is invalid, and shows the error dialog as a side effect, so
        // callers must not show their own.
        boolean incorrectPhoneNumberEntered = !LoginUtils.isValidNumber(this, mNumber);
        if (incorrectPhoneNumberEntered) {
            String errorMessage = getString(R.string.login_wrong_length_message,
                                            LoginUtils.getWrongPhoneNumberLengthMsg(this));
            log.user("Invalid number entered (" + mNumber + "). " + errorMessage);
            showErrorDialog(errorMessage);
        }
        return incorrectPhoneNumberEntered;
    }

    /**
     * The listener for when the send validation button is clicked on.
     */
    private final View.OnClickListener mSendValidationSmsListener = v -> {
        log.user("Send validation SMS click");

        getNumberFromUserField();
        if (mNumber.length() != 0 && !maybeShowMailboxLengthError()) {
            if (haveAllPermissions(permissionsHelper)) {
            requestValidationCode();
            } else {
                requestAllPermissions(permissionsHelper);
            }
        }
    };

    /**
     * The class used to request new validation codes
     */
    private class InitialRequestValidationCodeTask extends RequestValidationCodeTask {

        /**
         * Runs on the main thread after the request. e164Number and sasHeader are task fields set
         * in doInBackground, and sasHeader is read only on a 200 response.
         */
        @Override
        public void onResponseReceived(Integer result) {
            // Remove the progress dialog
            log.d("Got response to POST request: ", result);
            // Dismissed before branching so the spinner closes whether the request succeeded or
            // failed.
            mProgressDialog.dismiss();

            // For example, a 200 starts EnterValidationCodeActivity, while a 429 shows the
            // request-failed-429 message through requestFailed.
            if (result.intValue() == 200) {
                Intent intent = new Intent(getApplicationContext(),
                        EnterValidationCodeActivity.class);
                intent.putExtra("user_name", mNumber);
                intent.putExtra(EXTRA_E164_NUMBER,e164Number);
                intent.putExtra(EXTRA_SAS_HEADER, sasHeader);
                startActivity(intent);
            } else {
                log.d("Build and show the request failed dialog");
                requestFailed(result);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        log.user("Permissions ",
                PermissionsHelper.mapResultCodesToString(permissions, grantResults));

        // After each system permission result, the helper is asked to request the next permission
        // it still can.
        permissionsHelper.requestPermissionIfGrantable();
    }

    @Override
    protected void updateButtonsClickableStatus(boolean shouldBeClickable) {
        log.i("Send Validation SMS button now clickable: ", shouldBeClickable);
        mSendValidationSmsButton.setClickable(shouldBeClickable);
    }

    @Override
    protected void allPermissionsGranted() {
        // Resumes a request that was deferred because permissions were missing.
        log.i("All permissions have been granted. Can request a validation code");
        requestValidationCode();
    }
}
