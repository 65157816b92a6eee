package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.common.AppDataRepository;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.PasswordStore;
import com.cysadex.common.Uris;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.LoginInterface;
import com.cysadex.engine.Mailbox;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.favourites.interactor.DeleteAllFavouritesUseCase;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoadingDialogListener;
import com.cysadex.login.LoginCallback;
import com.cysadex.login.LoginUtils;
import com.cysadex.login.SelfProvConfigCallback;
import com.cysadex.login.SelfProvConfigCallbackImpl;
import com.cysadex.login.SelfProvisioningInterface;
import com.cysadex.login.expiration.PasswordExpirationWorker;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.pps.SipStore;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.settings.frontend.ReportAProblemActivity;
import com.cysadex.util.InvalidSimHelper;
import com.cysadex.util.PasswordBox;
import com.cysadex.util.Strings;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

// This activity prompts the user for a phone number and password in order to connect and create an
// account.  The token is obtained.
public class LoginActivity extends EnhancedAccountAuthenticatorActivity
        implements LoginCallback, LoadingDialogListener
{
    private static final Logger log = new Logger(LoginActivity.class);
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_MAILBOX_NUMBER = "mailboxNumber";

    private static final String KEY_FAILED = "key failed";
    private static final int MESSAGE_RESOURCE_UNKNOWN = -1;

    private boolean mFailed;
    private boolean mBound;
    private long mMailboxId = -1;
    private String mMailboxNumber;
    private AccountManager accountManager;

    public LoginInterface loginInterface;
    protected AccountManagementInterface accountInterface;
    private SelfProvisioningInterface selfProvisioningInterface;
    private SelfProvConfigCallback selfProvisioningCallback;

    protected LoginAttempt mLoginAttempt;

    protected final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    private final PermissionsHelper permissionsHelper = new PermissionsHelper(this, this);

    private DeleteAllFavouritesUseCase deleteAllFavouritesUseCase;

    @BindView(R.id.main_screen_root) RelativeLayout mMainScreenRoot;
    @BindView(R.id.dynamic_login_screen_root) RelativeLayout mDynamicScreenRoot;
    @BindView(R.id.dynamicProgressBar) ProgressBar mDynamicProgressBar;

    // All the UI elements in the login activity are initialized in onCreate()
    private TextView mResetAccountLink;
    private EditText mURI;
    protected EditText mUserId;
    protected PasswordBox mPassword;
    private CheckBox mRememberPassword;
    private Button mLoginButton;

    @BindView(R.id.login_toolbar_back) ImageView buttonBack;

    @BindView(R.id.login_toolbar) Toolbar toolbar;

    public static Intent createIntent(Context c, Bundle b)
    {
        Intent intent = new Intent(c, LoginActivity.class);
        if (b != null)
        {
            intent.putExtras(b);
        }

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        log.i("Create login activity, task ID ", getTaskId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        buttonBack.setOnClickListener(v -> onBackPressed());

        AnalyticsAgent.logEvent("Login screen opened");

        selfProvisioningCallback = new SelfProvConfigCallbackImpl(this, this);

        mPasswordResetEnabled = brandingUtils.isPasswordResetEnabled();

        // Try and find all our controls
        mLoginButton = findViewById(R.id.loginButton);
        mResetAccountLink = findViewById(R.id.resetAccountLink);
        mURI = findViewById(R.id.uri_entry_box);
        mUserId = findViewById(R.id.number_entry_box);
        mPassword = findViewById(R.id.password_entry_box);
        mRememberPassword = findViewById(R.id.rememberPassword);

        mDynamicProgressBar.getIndeterminateDrawable().setColorFilter(
            ContextCompat.getColor(this, R.color.white),
            PorterDuff.Mode.SRC_IN
        );

        mRememberPassword.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            log.user("Remember password checkbox ", isChecked ? "checked" : "not checked");

            String passwordBoxPassword = mPassword.getPassword().getText().toString();
            String storedPassword = PasswordStore.retrieveCommPortalPassword();

            if (!isChecked && passwordBoxPassword.equals(storedPassword))
            {
                // The user has deselected 'remember password', so erase the saved credentials
                // (and clear the password box so it is clearly not being remembered)
                LoginUtils.clearSavedPassword();
                mPassword.getPassword().getText().clear();
            }
        });

        // The URI entry box is filled in but never shown to the user
        mURI.setVisibility(View.GONE);

        if (savedInstanceState == null)
        {
            // Initially make sure the IME is hidden.
            log.d("Ensuring keyboard is hidden");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        TextView numberEntryHintView = findViewById(R.id.number_entry_hint);
        numberEntryHintView.setText(
            getString(
                R.string.login_phone_number_hint,
                brandingUtils.getServiceProviderName()
            )
        );

        ImageView mSPLogoView = findViewById(R.id.spLogoAbove);
        brandingUtils.drawServiceProviderLogo(mSPLogoView, getWindowManager());

        mLoginAttempt = (LoginAttempt) getLastCustomNonConfigurationInstance();
        if (mLoginAttempt == null)
        {
            log.d("no stored login attempt");
            mLoginAttempt = new LoginAttempt();
        }

        if (savedInstanceState != null)
        {
            mFailed = savedInstanceState.getBoolean(KEY_FAILED, false);
        }

        mURI.setNextFocusDownId(R.id.number_entry_box);
        mUserId.setNextFocusDownId(R.id.password_entry_box);

        if (brandingUtils.isEmailLoginAllowed())
        {
            mUserId.setHint(R.string.login_phone_number_or_email_placeholder);
            mUserId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        mPassword.getPassword().setTypeface(Typeface.DEFAULT);
        mPassword.getPassword().setOnEditorActionListener((textView, actionId, event) ->
        {
            // Log in only if the user pressed the Done button AND has entered a phone number
            // or email address
            if (actionId == EditorInfo.IME_ACTION_DONE &&
                mUserId.getText().length() != 0)
            {
                log.user("Pressed the Done button - logging in");
                // Only bother trying the login if we have the required permissions
                if (haveAllPermissions(permissionsHelper))
                {
                    login(true);
                    return true;
                }
            }

            return false;
        });

        if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", false))
        {
            log.d("Use numeric keyboard");
            mPassword.getPassword().setKeyListener(new DigitsKeyListener());
            mPassword.getPassword().setRawInputType(InputType.TYPE_CLASS_PHONE);
            mPassword.getPassword().setHint(R.string.login_pin_placeholder);
            mRememberPassword.setText(R.string.login_remember_pin);
        }

        accountManager = AccountManager.get(this);

        // Find the mailbox number from the intent.
        Intent i = getIntent();
        mMailboxNumber = i.getStringExtra(PARAM_MAILBOX_NUMBER);
        log.i("Creating login activity with mailbox number ", mMailboxNumber);

        mLoginButton.setOnClickListener(loginClickListener);
        if (mPasswordResetEnabled)
        {
            mResetAccountLink.setOnClickListener(resetAccountListener);
        }

        Intent serviceIntent = new Intent(this, AppService.class);
        mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        deleteAllFavouritesUseCase = new DeleteAllFavouritesUseCase();

        showInvalidSimIfClicked(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showInvalidSimIfClicked(intent);
    }

    private void showInvalidSimIfClicked(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("EXTRA_INVALID_SIM_NOTIFICATION", false)) {
            showInvalidSimDialog();
        }
    }

    private void showInvalidSimDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.unsupported_sim_notify_title)
            .setMessage(getString(R.string.unsupported_sim_notify_body, brandingUtils.getServiceProviderName()))
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                InvalidSimHelper.dismissInvalidSimNotification(this);
                dialog.dismiss();
            })
        .create().show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check whether we need to display an 'account blocked' popup
        PasswordIntent.PasswordMailbox mailbox =
            (PasswordIntent.PasswordMailbox) PasswordIntent.get().triggered(mMailboxId);
        if ((mailbox != null) && (mailbox.isBlocked()))
        {
            log.i("Account is blocked, show error popup");
            mLoginAttempt.mErrorMsgResource = R.string.ERROR_ACCOUNT_BLOCKED;
            createAndShowLoginFailedDialog();
        }

        if (Constants.getBoolean("logged_out_invalid_sim_foreground", false)) {
            showInvalidSimDialog();
            Constants.remove("logged_out_invalid_sim_foreground");
        }

        // Ensure the stored password is filled in
        fillLoginPassword();
    }

    @Override
    protected void onDestroy()
    {
        if (mBound)
        {
            log.d("unbinding service");
            unbindService(mConnection);
        }

        // Remove the waiting for engine dialog
        removeDialog(20);
        mConnection.onServiceDisconnected(null);
        mLoginAttempt.noteDestroy();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        log.d("onRetainCustomNonConfigurationInstance");
        return mLoginAttempt;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(KEY_FAILED, mFailed);
        super.onSaveInstanceState(outState);
    }

    // Create the top action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        log.d("Creating menu bar");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);

        menu.findItem(R.id.login_menu_about).setIntent(new Intent(this, AboutActivity.class));

        return true;
    }

    protected void login(boolean showLoadingDialog)
    {
        login(mUserId.getText().toString().trim(), mPassword.getPassword().getText().toString(), showLoadingDialog);
    }

    protected void login(String number, String password, String username)
    {
        loginInterface.setAuthUsername(username);
        login(number, password, true);
    }

    protected void login(String number, String password, boolean showLoadingDialog)
    {
        if (showLoadingDialog) {
            showLoadingDialog();
        }

        String uri = getUri();
        log.d("Got URI entry:", uri);

        if (!number.isEmpty())
        {
            // We've prompted the user for a phone number or an email address.
            // If it's an email address then pass it straight to the engine. If it's a phone number,
            // remove the format added when entering it before sending to the engine.
            boolean usingEmailAddress =
                brandingUtils.isEmailLoginAllowed() && EmailAddressUtils.isValidEmailAddress(number);

            if (!(LoginUtils.isValidNumber(this, number)) && !usingEmailAddress)
            {
                mLoginAttempt.onLoginFailure(R.string.login_invalid_phone_number_or_email);
            }
            else
            {
                log.d("Got valid number (or don't need to check) or valid email (and email login is allowed)", number);
                mLoginAttempt.start();
                mLoginAttempt.setCallBack(this);

                if (!number.equals(mMailboxNumber) && mMailboxNumber != null)
                {
                    // if the phone number has changed since last time, assume they really
                    // want to log in to the new user

                    // Hang on to the old mailbox number for the log message before we modify it
                    String oldMailboxNumber = mMailboxNumber;

                    log.user("Changed number/email address to ", number, ", was ", oldMailboxNumber);

                    // Don't try to re-use the existing mailbox, we want to create a new one.
                    mMailboxId = -1;

                    // The user is switching account, so wipe the old account's data.
                    AnalyticsAgent.logEvent("Login different account");
                    wipeOldAccount();
                }

                if (mMailboxId == -1)
                {
                    log.i("No existing mailbox - log in from scratch");
                    // we need to use the new number for other operations even before
                    // the login is successful, eg to update saved credentials
                    mMailboxNumber = number;

                    // remove any dashes from the phone number
                    if (!usingEmailAddress)
                    {
                        number = LoginUtils.removeDashesFromNumber(number);
                        log.d("User logging in with number: ", number);
                    }
                    else
                    {
                        log.d("User logging in with email address: ", number);
                    }

                    deleteAllFavouritesUseCase.execute();
                    loginInterface.loginNew(uri, number, password, mLoginAttempt);
                }
                else
                {
                    // We already have a mailbox for this number, so log in to it
                    log.d("Login existing mailbox");
                    loginInterface.loginExisting(uri, mMailboxId, password, mLoginAttempt);
                }
            }
        }
        else
        {
            if (brandingUtils.isEmailLoginAllowed())
            {
                mLoginAttempt.onLoginFailure(R.string.login_missing_phone_number_or_email);
            }
            else
            {
                mLoginAttempt.onLoginFailure(R.string.login_missing_phone_number);
            }
        }
    }

    private void onLoginClicked(boolean showLoadingDialog)
    {
        log.user("Clicked Login");

        // Only bother trying the login if we have the required permissions
        if (haveAllPermissions(permissionsHelper))
        {
            login(showLoadingDialog);
        }
        else
        {
            requestAllPermissions(permissionsHelper);
        }
    }

    private void fillLoginID()
    {
        mMailboxId = getStoredMailboxId();

        // set initial stored login details from db
        String number = getStoredUserID();
        String uri = LoginUtils.getStoredUri();
        mUserId.setText(number);
        mURI.setText(uri);
    }

    private void fillLoginPassword() {
        mMailboxId = getStoredMailboxId();

        String storedUserID = getStoredUserID();
        String storedMailboxNumber = LoginUtils.getStoredMailboxNumber();

        if (storedUserID.equals(storedMailboxNumber)) {
            // if logged in as the logged in user, fill password
            String password = PasswordStore.retrieveCommPortalPassword();
            mPassword.getPassword().setText(password);
            LoginUtils.adjustPasswordBox(mPassword, password);
        }
        else if (storedMailboxNumber != null)
        {
            // The stored password belongs to a different mailbox number, so leave the
            // password box blank
            log.i("New mailbox number - set password text blank");
            mPassword.getPassword().setText("");
        }
    }

    private ContentValues getContentValues()
    {
        if ((accountInterface != null) && (mMailboxNumber != null))
        {
            return accountInterface.getMailboxData(mMailboxNumber);
        }
        else
        {
            return null;
        }
    }

    private String getStoredUserID()
    {
        ContentValues cv = getContentValues();
        return (cv != null) ? cv.getAsString("number") : "";
    }

    private long getStoredMailboxId()
    {
        ContentValues cv = getContentValues();
        return (cv != null) ? cv.getAsLong("_id") : -1;
    }

    // The outbound proxy from branding, or null if none is branded
    private String getUri()
    {
        String outboundProxy = brandingUtils.getOutboundProxy();
        return outboundProxy.isEmpty() ? null : outboundProxy;
    }

    private void maybeRememberPassword()
    {
        if (brandingUtils.useOtpLogin())
        {
            log.i("Using OTP for login - ignore remember password checkbox");
            return;
        }

        if (mRememberPassword.isChecked())
        {
            log.i("Remember password checkbox is checked, store credentials");
            LoginUtils.savePassword(mUserId.getText().toString().trim(),
                                    mPassword.getPassword().getText().toString(),
                                    getUri());
        }
        else
        {
            log.i("Remember password checkbox is not checked, clear stored credentials");
            LoginUtils.clearSavedPassword();
        }
    }

    public void onLoginFailure(String message, int reasonCode)
    {
        // Reason code 1 means the SIM isn't allowed by the service provider
        if (reasonCode == 1) {
            handleFailureDueToInvalidSim();
        }
        else {
            onLoginFailure(MESSAGE_RESOURCE_UNKNOWN);
        }
    }

    public void onLoginFailure(int messageResource)
    {
        // Need to run on the UI thread, as we can be called from the Engine thread
        runOnUiThread(() -> {
            log.d("onLoginFailure");

            log.i("Login failed");

            // Hide the loading dialog for display of the 'login failed' dialog
            hideLoadingDialog();

            showDynamicLogin(false);
            createAndShowLoginFailedDialog();
        });
    }

    private void handleFailureDueToInvalidSim()
    {
        runOnUiThread(() -> {
            log.i("Invalid SIM, doesn't match any of the MCC/MNC values provided by their service provider, force logout");

            InvalidSimHelper.logLogoutDueToInvalidSim();

            hideLoadingDialog();
            showDynamicLogin(false);
            showInvalidSimDialog();
        });
    }

    protected void createAndShowLoginFailedDialog()
    {
        showDialog(1);
    }

    public void onLoginSuccess(Mailbox box, String pat)
    {
        // Any exception here is logged rather than thrown
        try
        {
            Account account = new Account(box.getNumber(), Constants.ACCOUNT_TYPE);

            if (mMailboxId == -1)
            {
                // Turn on auto-sync.
                ContentResolver.setSyncAutomatically(
                        account, "com.cysadex.cp.Cable_Bahamas_Ltd_5126", true);
                ContentResolver.setSyncAutomatically(
                        account, ContactsContract.Contacts.CONTENT_URI.getAuthority(), true);

                mMailboxId = loginInterface.onLoggedInNew(box);
            }
            else
            {
                box.update(accountInterface);
            }

            accountInterface.setCurrentMailbox(mMailboxId);
            accountInterface.isPushToCellAllowed();

            Single.just("DELAY") // Emit any value, doesn't have to be a string
                .delay(3, TimeUnit.SECONDS) // Delay execution
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) // Redirect to main thread for UI operations
                .subscribe(new SingleObserver<String>()
                {
                    @Override
                    public void onSubscribe(@NonNull Disposable d)
                    {
                    }

                    @Override
                    public void onSuccess(@NonNull String s)
                    {
                        Intent result = new Intent();
                        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        result.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mMailboxId);

                        // Clean up any pending password intent so that it doesn't pop up after
                        // we've finished the login.
                        PasswordIntent.get().clear(LoginActivity.this, mMailboxId);

                        result.putExtra(AccountManager.KEY_AUTHTOKEN, pat);

                        // Notify listeners that the mailboxes have changed
                        Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED",
                                                   Uris.CONTENT_URI);
                        LocalBroadcastManager.getInstance(LoginActivity.this)
                            .sendBroadcast(intent);

                        setAccountAuthenticatorResult(result.getExtras());
                        setResult(RESULT_OK, result);

                        AnalyticsAgent.logEvent("Login success");

                        log.i("Logged in");
                        storeSharedPreferencesLogin();

                        // Start the IM Service if it's not already running
                        IMHelper.maybeStartIMService(LoginActivity.this);

                        // Dismiss any invalid sim notification now as the user can login with this sim
                        InvalidSimHelper.dismissInvalidSimNotification(LoginActivity.this);

                        // Schedule the check for whether the password is expiring
                        PasswordExpirationWorker.schedule();

                        showDynamicLogin(false);

                        finish();
                    }

                    @Override
                    public void onError(@NonNull Throwable e)
                    {
                    }
                });

            maybeRememberPassword();
        }
        catch (Throwable throwable)
        {
            log.exception("Exception on login", throwable);
        }
    }

    /**
     * Display any dialogs that are needed during the login process
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        log.i("create dialog ", id);

        switch (id)
        {
            // Login failed
            case 1:
                return buildLoginFailed();

            // Waiting for engine
            case 20:
                return createProgressDialog();

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Create a dialog that tells the user we're still working
     *
     * @return The progress dialog that we want to show
     */
    private ProgressDialog createProgressDialog()
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    private void lockUI(boolean lock)
    {
        log.d("lockUI ", lock);
        // Unlock UI elements if we've finished authenticating
        mPassword.setEnabled(!lock);
        mUserId.setEnabled(!lock);
        mURI.setEnabled(!lock);
        mLoginButton.setEnabled(!lock);
        mRememberPassword.setEnabled(!lock);
        if (mPasswordResetEnabled)
        {
            mResetAccountLink.setEnabled(!lock);
        }
    }

    /* LoadingDialogListener */
    public void showLoadingDialog()
    {
        lockUI(true);
        showDialog(20);
    }

    /* LoadingDialogListener */
    public void hideLoadingDialog()
    {
        lockUI(false);
        removeDialog(20);
    }

    /**
     * Instantiate a dialog that tells the user that the login failed.
     * Depending on the failure, it may offer an upgrade or details button as well as OK.
     */
    private Dialog buildLoginFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_failed_title);
        builder.setIcon(R.drawable.alert_dialog_icon);

        String errorMsg = null;
        int msgNo = mLoginAttempt.getErrorMsgResource();
        String appNotAllowedText = brandingUtils.getAppNotAllowedText();

        // Work out first what the error message should be, and whether we should display a
        // further button or not
        if (msgNo == R.string.ERROR_NOT_CONFIGURED && appNotAllowedText != null)
        {
            log.i("Attempt to login to account that does not allow use of app");
            errorMsg = appNotAllowedText;
            final String upgradeUrl = brandingUtils.getUpgradeUrl();
            if (upgradeUrl != null)
            {
                log.d("Upgrade URL present - display upgrade button");
                builder.setNeutralButton(R.string.login_upgrade,
                                         (dialog, id) ->
                                         {
                                             log.user("Clicked upgrade button");
                                             getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                                             Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
                                             upgradeIntent.setData(Uri.parse(upgradeUrl));
                                             startActivity(upgradeIntent);

                                             // Open the upgrade URL in the browser and dismiss the dialog.
                                             log.user("Dismissed 'Login Failed' dialog");
                                             removeDialog(1);
                                             AnalyticsAgent.logEvent("Login upgrade clicked");
                                         });
            }
        }
        else
        {
            // The invalid number error has its own text.
            if (msgNo == MESSAGE_RESOURCE_UNKNOWN)
            {
                // The message resource has been set to this in onLoginFailure(String, int).
                // The message return is a string, not a resource.
                log.d("Use error string");
                errorMsg = mLoginAttempt.mErrorString;
            }
            else if (msgNo == R.string.login_invalid_phone_number_or_email)
            {
                log.d("Error message - number wrong length or wrong email");
                errorMsg = getString(msgNo);
            }
            else if (msgNo == R.string.ERROR_ACCOUNT_BLOCKED)
            {
                log.d("Error message - account blocked");
                builder.setTitle(R.string.account_blocked_title);
                if (mPasswordResetEnabled)
                {
                    errorMsg = getString(R.string.account_blocked_reset_text);
                }
                else
                {
                    errorMsg = getString(msgNo);
                }
            }
            else
            {
                log.d("Use error resource");
                errorMsg = getString(msgNo);
            }

            final String statusUrl = brandingUtils.getStatusUrl();

            // Under certain (network-related) circumstances, allow the user to find out more
            // details of the failure
            if ((statusUrl != null) &&
                ((msgNo == R.string.ERROR_SERVER_UNAVAILABLE_ERROR) ||
                 (msgNo == R.string.ERROR_SERVER_ERROR) ||
                 (msgNo == R.string.ERROR_SERVER_BUSY)))
            {
                log.d("Error connecting to server - show details button");
                // Offer the option of checking the details
                builder.setNeutralButton(R.string.details,
                                         (dialog, id) -> {
                                             log.user("Clicked on Details button");
                                             getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                             Intent statusIntent = new Intent(Intent.ACTION_VIEW);
                                             statusIntent.setData(Uri.parse(statusUrl));
                                             startActivity(statusIntent);

                                             // Open the status page and dismiss the dialog.
                                             log.user("Dismissed 'Login Failed' dialog via details button");
                                             removeDialog(1);
                                         });
            }
        }

        // The missing phone number error has its own title.
        if (getString(R.string.login_missing_phone_number).equals(errorMsg) ||
            getString(R.string.login_missing_phone_number_or_email).equals(errorMsg))
        {
            builder.setTitle(R.string.login_no_phone_number);
        }

        builder.setMessage(errorMsg);

        AnalyticsAgent.logEvent("Login failed", "Reason", errorMsg);

        builder.setPositiveButton(R.string.global_OK,
                                  (dialog, which) -> {
                                      log.user("Dismissed 'Login Failed' dialog via OK button");
                                      removeDialog(1);
                                  });
        builder.setOnCancelListener(dialog -> {
            log.user("Dismissed 'Login Failed' dialog via back button");
            removeDialog(1);
        });

        Dialog dlg = builder.create();
        dlg.setOnDismissListener(mLoginAttempt);
        return dlg;
    }

    // This method is called when a login succeeds. It records in shared preferences that the
    // user has logged in.
    private void storeSharedPreferencesLogin()
    {
        if (!Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false))
        {
            // First time we've logged in. Update the flag, and log the CDAP analytics event
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", true);
            AnalyticsAgent.logEvent("CDAP provider confirmed",
                                    "Using CDAP",
                                    false,
                                    "Provider",
                                    brandingUtils.getServiceProviderName());
        }
    }

    // Handler to add some activity to the 'Password reset' link when it is clicked.
    private final View.OnClickListener resetAccountListener = v -> {
        log.user("Clicked 'Password reset'");
        final Intent resetIntent = new Intent(getApplicationContext(), PasswordResetActivity.class);
        startActivity(resetIntent);
    };

    // Handlers to add some activity to the 'Create account' link when it is clicked.
    // Create account link should be visible if and only if branding provides a non-empty URL
    private void setupLinks()
    {
        // If branding provides an account creation URL, we will display a link.
        // Hide the 'signup' link if no URL is provided by branding
        final String createAcctUrl = brandingUtils.getCreateAccountUrl();
        View createAcctLink = findViewById(R.id.createAccountLink);
        if (!Strings.isEmpty(createAcctUrl))
        {
            log.d("Show activate link");
            createAcctLink.setOnClickListener(view -> {
                log.d("Clicked on create account link");
                boolean isSelfProv = "SELF_PROV".equals(createAcctUrl);
                if (isSelfProv)
                {
                    log.user("Clicked to create account using self prov");
                    selfProvisioningInterface.requestUrlParameters(selfProvisioningCallback);

                    // We will create the self-prov dialog when onUrlParametersReceived gets
                    // called back
                    showLoadingDialog();
                }
                else
                {
                    log.user("Clicked to create account using bespoke URL");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(createAcctUrl)));
                }

                AnalyticsAgent.logEvent("Login create account", "Create with", isSelfProv ? "Self-prov" : "Bespoke URL");
            });
        }
        else
        {
            log.d("Hide create account link");
            createAcctLink.setVisibility(View.GONE);
        }

        // Set up the forgotten details links
        LoginUtils.handleForgotPasswordUI(this,
                                          findViewById(R.id.forgottenDetailsLink),
                                          findViewById(R.id.forgottenDetailsText),
                                          mResetAccountLink,
                                          selfProvisioningInterface,
                                          selfProvisioningCallback,
                                          this);

        // Hide the phone helpdesk link if no telephony or helpdesk number branded.
        // If device has telephony, show the link AND show the helpdesk number.
        // Otherwise, hide the link view and show instructions instead.
        // If no helpdesk number is branded, hide both link and text.
        final String helpdeskNumber = brandingUtils.getHelpdeskNumber();
        View phoneHelpdeskLink = findViewById(R.id.phoneHelpdeskLink);
        TextView phoneHelpNoTelephony = findViewById(R.id.phoneHelpdeskNoTelephonyText);
        final boolean isHelpdeskNumberBranded = !Strings.isEmpty(helpdeskNumber);
        if (isHelpdeskNumberBranded && NativeTelephonyUtils.supportsTelephony())
        {
            log.i("Device supports telephony and helpdesk number branded - ",
                  "give option to call helpdesk");

            phoneHelpdeskLink.setOnClickListener(view -> {
                log.user("Clicked on link to call helpdesk");
                AnalyticsAgent.logEvent("Called helpdesk", "Using", getClass().getName());
                NativeTelephonyUtils.makeNativeCall(LoginActivity.this, brandingUtils.getHelpdeskNumber(), null, null);
            });

            // We do have telephony, so we don't want to show the "can't call helpdesk" text
            phoneHelpNoTelephony.setVisibility(View.GONE);
        }
        else if (isHelpdeskNumberBranded)
        {
            log.i("Helpdesk number but no telephony");

            // No telephony, so just hide the "call the helpdesk" link
            phoneHelpdeskLink.setVisibility(View.GONE);
            // Update phoneHelpNoTelephony to include the number to call.
            String helpdeskText = getString(R.string.login_phone_helpdesk_no_telephony_text, helpdeskNumber);
            phoneHelpNoTelephony.setText(helpdeskText);
        }
        else
        {
            log.i("Phone helpdesk link not supported - hiding");
            // Hide both the link and the "can't call the helpdesk" text
            phoneHelpdeskLink.setVisibility(View.GONE);
            phoneHelpNoTelephony.setVisibility(View.GONE);
        }

        // Always show the link to report a problem, if the layout has one
        View submitDiagsLink = findViewById(R.id.submitDiagsLink);
        if (submitDiagsLink != null) {
            submitDiagsLink.setVisibility(View.VISIBLE);
            submitDiagsLink.setOnClickListener(view -> {
                log.user("Clicked forgotten submit diags from login screen");
                final Intent diagIntent = new Intent(getApplicationContext(), ReportAProblemActivity.class);
                startActivity(diagIntent);
            });
        }
    }

    // Create a listener that calls the backend to do the login, and create and launch the
    // intent to create the account, with the resulting token.
    private final View.OnClickListener loginClickListener = view -> onLoginClicked(true);

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            log.i("onServiceConnected: ", className, ", ", service);
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            LocalBinderInterface b = (LocalBinderInterface) service;
            loginInterface = b.getLoginInterface();
            accountInterface = b.getAccountInterface();
            selfProvisioningInterface = b.getSelfProvisioningInterface();

            // See if there are links to "create account" and
            // "forgotten phone number/extension" in the config. Replace views and listeners
            // (or hide if no branding) accordingly
            if (!brandingUtils.useOtpLogin())
            {
                setupLinks();
            }

            LoginActivity.this.fillLoginID();
            LoginActivity.this.fillLoginPassword();
            mRememberPassword.setChecked(Constants.getBoolean("remember password", true));

            mLoginAttempt.noteCreate();
            mLoginAttempt.setCallBack(LoginActivity.this);

            // Shift focus to the password box if the phone number box is disabled.
            if (!mLoginAttempt.isStarted() && !mUserId.isEnabled() && mPassword.isEnabled())
            {
                boolean success = mPassword.requestFocus();
                log.d("Phone number box disabled, focus on password box ", "instead (succeeded=", success, ")");
            }

            showDynamicLoginIfDataProvided();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            log.i("onServiceDisconnected: ", className);
            // This is called when the connection with the service has been lost,
            // and also when the activity is destroyed.
            loginInterface = null;
            accountInterface = null;
            mLoginAttempt.clearCallback();
        }
    };

    private void showDynamicLogin( boolean showDynamicLogin ) {
        mMainScreenRoot.setVisibility( showDynamicLogin ? View.GONE : View.VISIBLE );
        mDynamicScreenRoot.setVisibility( showDynamicLogin ? View.VISIBLE : View.GONE );
    }

    private void showDynamicLoginIfDataProvided() {
        final boolean dynamicLinkPresent = getIntent().hasExtra("DYNAMIC_LINK_ANDROID_ID_KEY");
        String subscriberValue = null;
        String password = null;

        if ( dynamicLinkPresent ) {
            subscriberValue = getIntent().getStringExtra("DYNAMIC_LINK_SUBSCRIBER_KEY");
            password = getIntent().getStringExtra("DYNAMIC_LINK_PASSWORD_KEY");
        }

        if ( !Strings.isEmpty( subscriberValue ) ) {
            mUserId.setText(subscriberValue);
            log.i("Phone number received from dynamic link, pre filling phone number input, phone number = " + subscriberValue);
        }

        if ( !Strings.isEmpty( password ) ) {
            log.i("Password received from dynamic link, starting login immediately");
            mPassword.getPassword().setText(password);
            showDynamicLogin(true);
            onLoginClicked(false);
        } else {
            showDynamicLogin(false);
        }
    }

    static class LoginAttempt
            implements LoginCallback, DialogInterface.OnDismissListener
    {
        private static final Logger log = new Logger(LoginAttempt.class);

        public static final int INIT = 0;
        public static final int STARTED = 1;
        public static final int COMPLETE = 2;
        public static final int FAILED = 3;

        private LoginCallback mLoginCallback;
        private String mPat;
        private Mailbox mMailbox;
        private int mState = INIT;
        private int mErrorMsgResource = MESSAGE_RESOURCE_UNKNOWN;
        private String mErrorString;
        private int mDialogCount;
        private boolean mActivityCreated;

        private void process(int reasonCode)
        {
            if (mLoginCallback != null)
            {
                switch (mState)
                {
                    case COMPLETE:
                        log.d("complete");
                        mLoginCallback.onLoginSuccess(mMailbox, mPat);
                        break;

                    case FAILED:
                        if (mErrorString == null)
                        {
                            log.d("failed, no string to display");
                            mLoginCallback.onLoginFailure(mErrorMsgResource);
                        }
                        else
                        {
                            log.d("failed, message ", mErrorString);
                            mLoginCallback.onLoginFailure(mErrorString, reasonCode);
                        }
                        break;

                    default:
                        // there is nothing to do
                        break;
                }
            }
        }

        void reset()
        {
            log.d("reset");
            mState = INIT;
            mPat = null;
            mMailbox = null;
        }

        public synchronized void onLoginSuccess(Mailbox mailbox, String pat)
        {
            log.d("onLoginSuccess");
            mState = COMPLETE;
            mMailbox = mailbox;
            mPat = pat;
            process(-1);
        }

        public synchronized void onLoginFailure(int resource)
        {
            log.d("onLoginFailure");
            if (resource <= 0)
            {
                log.e("Told login failed but no reason given", new Exception());
                resource = R.string.ERROR_SERVER_UNAVAILABLE_ERROR;
            }
            mState = FAILED;
            mErrorMsgResource = resource;
            mErrorString = null;
            process(-1);
        }

        public synchronized void onLoginFailure(String errorMsg, int reasonCode)
        {
            log.d("onLoginFailure ", errorMsg);
            mState = FAILED;
            mErrorString = errorMsg;
            mErrorMsgResource = MESSAGE_RESOURCE_UNKNOWN;
            process(reasonCode);
        }

        synchronized int getErrorMsgResource()
        {
            mDialogCount++;
            return mErrorMsgResource;
        }

        synchronized boolean isStarted()
        {
            log.d("isStarted ", mState);
            return (mState != INIT);
        }

        synchronized boolean isFailed()
        {
            log.d("isFailed ", mState);
            return (mState == FAILED);
        }

        synchronized void start()
        {
            log.d("start");
            mState = STARTED;
        }

        synchronized void setCallBack(LoginCallback lc)
        {
            log.d("setCallback");
            mLoginCallback = lc;
            process(-1);
        }

        synchronized void clearCallback()
        {
            log.d("clearCallback");
            mLoginCallback = null;
        }

        public synchronized void onDismiss(DialogInterface dialog)
        {
            log.d("onDismiss (count ", mDialogCount, ")");
            mDialogCount--;
            if ((mDialogCount == 0) && (mActivityCreated))
            {
                // dismissed the dialogs through other means than the computation of the
                //   LoginAttempt, return to the initialize state
                log.d("return to initialize state");
                reset();
            }
        }

        // an activity using this object has been created
        void noteCreate()
        {
            mActivityCreated = true;
        }

        // an activity using this object has been destroyed
        void noteDestroy()
        {
            mActivityCreated = false;
        }
    }

    private boolean mPasswordResetEnabled;

    @Override
    public void onBackPressed()
    {
        log.user("Pressed back on Login");

        // Go to the landing page if meetings are allowed and the user has logged in before
        if (KoinJavaComponent.get(BrandingUtils.class).isMeetingAllowed() &&
            Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false))
        {
            startActivity(new Intent(this, LandingPageActivity.class)
                              .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsFirstActivity", true)
                              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                              .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        log.user("Permissions ", PermissionsHelper.mapResultCodesToString(permissions, grantResults));
        permissionsHelper.requestPermissionIfGrantable();
    }

    @Override
    protected void updateButtonsClickableStatus(boolean makeClickable)
    {
        log.i("Login button now clickable: ", makeClickable);
        mLoginButton.setClickable(makeClickable);
    }

    @Override
    protected void allPermissionsGranted()
    {
        // The user may press 'Login' before they've responded to the
        // permissions requests, in which case we give them a shout as soon
        // as all the permissions have been granted
        log.i("All permissions have been granted. Allowing user to log in");
        login(true);
    }

    /*
     * Wipe all the existing data from the current account ready
     * for a user to use a different account to the previous one.
     */
    private void wipeOldAccount()
    {
        if (!"".equals(mMailboxNumber))
        {
            Account account = new Account(mMailboxNumber, Constants.ACCOUNT_TYPE);
            accountManager.removeAccount(account, null, null);
        }
        IMUtils.deleteAccount();

        KoinJavaComponent.get(SipStore.class).clear();
        KoinJavaComponent.get(AppDataRepository.class).reset();
        CommonPreferences.reset();

        // Need to reset default preferences
        Constants.reset();
    }
}
