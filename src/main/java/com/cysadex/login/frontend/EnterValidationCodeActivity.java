/*
 * Lets the user enter the code sent by SMS and sends it in a PUT request to the OTP login URL on a
 * background task. A 200 reply that holds an id and a password opens the success screen. Each 403
 * reply is counted, and the third one opens the failure screen instead. The count is kept in the
 * saved instance state, so recreating the activity does not reset it. A resend button runs a
 * request task; on a 200 reply it replaces the SAS trail id, so later code submissions send the
 * newer value.
 */
package com.cysadex.login.frontend;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Provide activity to facilitate entry of validation code.
 */
public class EnterValidationCodeActivity extends OtpLoginActivity
{
    /**
     * Name of the request header that carries the SAS trail id on each code submission.
     */
    public static final String SAS_HEADER_TITLE = "X-SAS-HTTP-Branch-ID";

    /**
     * Bundle key that keeps mAttempts across activity recreation.
     */
    private static final String ATTEMPTS_SAVED_STATE = "AttemptsSavedState";
    /**
     * Number of 403 replies after which the failure screen replaces this one; other response codes
     * do not count.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Exact length the trimmed input must have before it is sent. Any other length, shorter or
     * longer, only shows the invalid-code dialog.
     */
    private static final int CODE_LENGTH = 6;
    private static final Logger log = new Logger(EnterValidationCodeActivity.class);

    /**
     * Number shown in the hint; it is also passed on as both the user name and the mailbox number
     * on success.
     */
    private String mNumber;
    /**
     * Used as a URL path segment for the code submission and as the argument of the resend
     * request.
     */
    private String e164Number;
    /**
     * SAS header value from the starting intent; a successful resend overwrites it.
     */
    private String sasTrailId;

    /**
     * Count of 403 replies so far. It starts at 0 on a fresh launch and is restored from the
     * bundle after recreation.
     */
    private int mAttempts;

    private EditText mCode;
    private Button mSendValidationSmsAgainButton;
    private Button mContinueButton;

    private ToastDisplayer toastDisplayer;

    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);


    private final View.OnClickListener mContinueButtonListener = v -> submitCode();


    /**
     * The progress dialog shown here is dismissed in
     * ReRequestValidationCodeTask.onResponseReceived, whatever the outcome.
     */
    private final View.OnClickListener mSendValidationSmsAgainListener = v -> {
        log.user("Send Validation SMS Again button click");
        mProgressDialog.show();
        new ReRequestValidationCodeTask().execute(e164Number);
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_validation_code_activity);
        Toolbar toolbar = findViewById(R.id.enter_validation_login_toolbar);
        ImageView buttonBack = findViewById(R.id.enter_validation_login_toolbar_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(v -> onBackPressed());

        // On a fresh launch the bundle is null, so mAttempts keeps its default of 0.
        if (savedInstanceState != null)
        {
            mAttempts = savedInstanceState.getInt(ATTEMPTS_SAVED_STATE);

            log.d("Got the number of times the user has already " +
                  "attempted to enter a valid code from the saved instance state: ", mAttempts);
        }

        toastDisplayer = new ToastDisplayer(this);

        // The extras are read again on every creation, since the starting intent is kept when the
        // activity is recreated.
        Intent intent = getIntent();
        mNumber = intent.getStringExtra("user_name");
        e164Number = intent.getStringExtra("e164_number");
        sasTrailId = intent.getStringExtra("sas_header");

        log.d("Got extras, number: ", mNumber, " E164 number: ", e164Number,
              " SasTrailId: ", sasTrailId);

        TextView hint=findViewById(R.id.enter_validation_code_hint);
        hint.setText(getString(R.string.enter_validation_code_hint, mNumber));

        mCode = findViewById(R.id.code_entry_box);
        mContinueButton = findViewById(R.id.continueButton);
        mContinueButton.setOnClickListener(mContinueButtonListener);

        mSendValidationSmsAgainButton = findViewById(R.id.sendValidationSmsAgainButton);
        mSendValidationSmsAgainButton.setOnClickListener(mSendValidationSmsAgainListener);

        // The keyboard's send action submits the code. Returning submitCode's result marks the
        // action as handled only when a request was actually started.
        mCode.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_SEND) {
                return submitCode();
            }
            return false;
        });

        ImageView serviceProviderLogo = findViewById(R.id.login_logo);
        brandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Runs before the activity may be destroyed, so the attempt count survives rotation or
        // process recreation.
        log.d("Saving the number of times the user has already " +
              "attempted to enter a valid code to the saved instance state: " + mAttempts);

        savedInstanceState.putInt(ATTEMPTS_SAVED_STATE, mAttempts);

        super.onSaveInstanceState(savedInstanceState);
    }

    private boolean submitCode()
    {
        // Surrounding whitespace is trimmed before the length check, so "123456 " counts as 6
        // characters and is accepted.
        String code = mCode.getText().toString().trim();

        if(code.length() == CODE_LENGTH)
        {
            log.user("Submitted code:", code);

            mProgressDialog.show();

            // The argument order must match params[0], params[1] and params[2] in
            // SendValidationCodeTask.doInBackground.
            new SendValidationCodeTask().execute(e164Number, code, sasTrailId);
            return true;
        }
        else
        {
            showInvalidCodeDialog();
        }
        return false;
    }

    protected void showInvalidCodeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.otp_invalid_code_title);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setMessage(R.string.otp_invalid_code);
        builder.setPositiveButton(R.string.global_OK,
                                  (dialogInterface, i) -> log.user("Invalid code dialog dismissed"));
        builder.create().show();
    }

    /**
     * Task which sends the verification code to Bifrost,
     * and on success retrieves the user's credentials and shows
     * the account setup screen.
     */
    private class SendValidationCodeTask extends AsyncTask<String, Void, Integer>
    {
        /**
         * These fields shadow the outer activity's logger and branding helper inside the task.
         */
        private final Logger log = new Logger(SendValidationCodeTask.class);
        private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        private String mFormattedNumber;
        private String mCode;
        private String mAuthUsername;
        private String mPassword;
        private String sasHeader;

        /**
         * Runs off the UI thread and returns the HTTP status, or 0 when no usable response was
         * obtained.
         */
        @Override
        protected Integer doInBackground(String... params)
        {
            mFormattedNumber = params[0];
            mCode = params[1];
            sasHeader = params[2];

            Uri uri = Uri.parse(brandingUtils.getOtpLoginURL());
            Uri.Builder builder = uri.buildUpon();
            // Builds <OTP login URL>/<formatted number>/impi; Uri.Builder encodes each appended
            // segment.
            builder.appendPath(mFormattedNumber).appendPath("impi");
            String urlString = builder.build().toString();

            log.i("URL for PUT request: ", urlString);

            // Stays 0 if an exception is thrown before getResponseCode returns; onPostExecute then
            // sends 0 to requestFailed.
            int responseCode = 0;
            StringBuilder responseData = new StringBuilder();

            HttpURLConnection urlConnection = null;
            OutputStream out = null;
            BufferedWriter writer = null;
            BufferedReader reader = null;

            // The request body is {"code": <code>, "domain": <branding domain>}.
            JSONObject json = new JSONObject();
            try
            {
                json.put("code", mCode);
                json.put("domain", brandingUtils.getDomain());

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(SAS_HEADER_TITLE, sasHeader);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("PUT");
                // The connect timeout and the read timeout are 15 seconds each.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                out = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(json.toString());
                writer.flush();

                // Reading the status completes the request, after which the body has already been
                // written.
                responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    // Lines are joined without separators, which leaves a single-line JSON body
                    // unchanged.
                    while ((line = reader.readLine()) != null)
                    {
                        responseData.append(line);
                    }

                    log.i("Response body length: ", responseData.length());
                }
            }
            catch (JSONException e)
            {
                log.exception("Failed to turn request data into JSON", e);
            }
            catch (MalformedURLException e)
            {
                log.exception("Failed to build Bifrost URL", e);
            }
            catch (IOException e)
            {
                log.exception("IOException in processing Bifrost request", e);
            }
            finally
            {
                // Closing happens in finally so that a failed request still releases the streams
                // before the connection is dropped.
                CloseableUtils.safeClose(writer);
                CloseableUtils.safeClose(out);
                CloseableUtils.safeClose(reader);
                // Always disconnect if need be
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }

            // Parsing happens only after the connection is closed, and only for a 200 reply.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    JSONObject jsonResponse = new JSONObject(responseData.toString());
                    mAuthUsername = jsonResponse.getString("id");
                    mPassword = jsonResponse.getString("password");

                    log.i("Auth Username: ", mAuthUsername);
                }
                catch (JSONException e)
                {
                    log.exception("Failed to parse Bifrost response, showing error dialog", e);
                    // A 200 reply without "id" or "password" is downgraded to 0, so the success
                    // screen is never opened with empty credentials.
                    responseCode = 0;
                }
            }

            return responseCode;
        }

        /**
         * Runs on the UI thread, which allows it to dismiss the dialog and start activities.
         */
        @Override
        protected void onPostExecute(Integer responseCode)
        {
            log.i("Response code: ", responseCode);
            mProgressDialog.dismiss();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                dismissKeyboard();

                Intent accountSetupIntent;
                accountSetupIntent = new Intent(getApplicationContext(),
                                                ValidationSuccessActivity.class);

                accountSetupIntent.putExtra("auth_user_name", mAuthUsername);
                accountSetupIntent.putExtra("user_name", mNumber);
                accountSetupIntent.putExtra("mailboxNumber", mNumber);
                accountSetupIntent.putExtra("password", mPassword);

                // These flags start a fresh task, so pressing back cannot return to the login
                // screens.
                accountSetupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(accountSetupIntent);

                finish();
            }
            else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                // Worked example: starting at 0, the first 403 makes it 1 and shows an error, the
                // second makes it 2, and the third reaches 3 and opens the failure screen.
                mAttempts++;

                if(mAttempts == MAX_ATTEMPTS)
                {
                    dismissKeyboard();

                    Intent validationFailedIntent = new Intent(getApplicationContext(),
                                                               ValidationFailedActivity.class);

                    validationFailedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(validationFailedIntent);

                    finish();
                }
                else
                {
                    requestFailed(responseCode);
                }
            }
            else
            {
                // Every other code, including 0 after an exception, goes to requestFailed without
                // using up an attempt.
                requestFailed(responseCode);
            }
        }
    }//SendValidationCodeTask

    /**
     * We received a successful response from the server saying that
     * a new code will be generated and sent to the phone.
     *   Tell the user.
     */
    private class ReRequestValidationCodeTask extends RequestValidationCodeTask
    {
        /**
         * Called with the status of the resend request. sasHeader is inherited from
         * RequestValidationCodeTask.
         */
        @Override
        public void onResponseReceived(Integer responseCode)
        {
            EnterValidationCodeActivity.log.i("Got response to POST request: ", responseCode);

            mProgressDialog.dismiss();
            // Only a 200 reply adopts the new header and confirms the resend to the user.
            if (responseCode == 200)
            {
                // Use the newly received SAS header for later requests.
                sasTrailId = sasHeader;

                toastDisplayer.showToast(R.string.sending_validation_sms_again, Toast.LENGTH_SHORT);
            }
            else
            {
                requestFailed(responseCode);
            }
        }
    }//ReRequestValidationCodeTask

    /**
     * Hides the soft keyboard before this screen hands over to another activity.
     */
    private void dismissKeyboard() {
        InputMethod.hideSoftInputIfAcceptingText(this);
    }
}
