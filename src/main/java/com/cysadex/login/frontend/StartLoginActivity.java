package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.cdap.CDAPResults;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginFlow;
import com.cysadex.meeting.MeetingSdk;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.pps.SipStore;
import com.cysadex.qrscanner.frontend.ScannerActivity;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.util.Strings;

import java.io.IOException;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for activities that bind to the AppService and decide how to log the user in
 * when the app starts.
 */
public abstract class StartLoginActivity extends EnhancedAccountAuthenticatorActivity
    implements AccountManagerCallback<Bundle> {

    private static final Logger log = new Logger(StartLoginActivity.class);

    protected final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    protected final Type          activityType;

    public enum Type {
        SPLASHSCREEN,
        LANDING_PAGE,
        CHOOSE_PROVIDER,
        POST_CDAP,
        FIND_LOGIN_DETAILS,
        QR_SCANNER
    }

    public StartLoginActivity(final Type type) {
        activityType = type;
    }

    protected TabEnum             tabToOpen;
    protected LocalBinderInterface binder;
    protected AccountManagementInterface accountInterface;
    protected CDAPRetrieval       cdapRetrieval;
    protected boolean             serviceBound;
    public static final BinderFactory binderFactory = new BinderFactory();
    private boolean               providerSelectedByDynamicLink;
    protected String              dynamicCdapId;
    protected String              dynamicSubscriber;
    protected String              dynamicPassword;
    private static final String   CDAP_ID_DEV_PREFIX = "cdapdev_";

    public static final String DYNAMIC_LINK_ANDROID_ID_KEY   = "DYNAMIC_LINK_ANDROID_ID_KEY";
    public static final String DYNAMIC_LINK_SUBSCRIBER_KEY   = "DYNAMIC_LINK_SUBSCRIBER_KEY";
    public static final String DYNAMIC_LINK_PASSWORD_KEY     = "DYNAMIC_LINK_PASSWORD_KEY";

    private final MaxLocalBroadcastReceiver cdapResultReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CdapRequestComplete") {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The sender's int is used as an index into CDAPResults.values(), so both sides must
            // keep the same enum order. A missing extra falls back to CDAP_UNEXPECTED_ERROR, which
            // takes the default branch. A value outside the enum range throws instead.
            CDAPResults cdapResult =
                CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CdapResult",
                                                        CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal())];
            log.i("Received CDAP result: ", cdapResult);

            // Dialog 20 is the progress dialog from onCreateDialog. It is removed whatever the
            // result.
            removeDialog(20);

            // This must run before the switch. The default branch logs dynamicCdapId, and the
            // success path reaches addAccount through launchNextActivity, and both need these
            // fields filled. Removing the stored keys means a later result cannot pick up the same
            // link details again.
            if (StartLoginActivity.this instanceof FindLoginDetailsActivity) {
                // Pick up the dynamic link details stored for us, then clear them
                dynamicCdapId = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicCdapId");
                dynamicSubscriber = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicSubscriber");
                dynamicPassword = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicPassword");

                Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicCdapId");
                Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicSubscriber");
                Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicPassword");
            }

            switch (cdapResult) {
                case CDAP_BRANDING_SUCCESS:
                    onCDAPBrandingSuccess();
                    log.i("CDAP retrieval successful");
                    break;
                case CDAP_LIST_SUCCESS:
                    log.i("CDAP retrieval successful");
                    break;
                case CDAP_UNKNOWN_HOST:
                    log.i("Cannot resolve host");
                    if (StartLoginActivity.this instanceof ScannerActivity) {
                        ((ScannerActivity)StartLoginActivity.this).handleNoNetworkAfterQRScan();
                    }
                    break;
                default:
                    // Every result other than the three listed lands here, including the fallback
                    // for a missing extra.
                    logDynamicLinkProvider("False");
                    log.i("CDAP retrieval was not successful, reason: " + cdapResult.name() +
                          " CDAP ID = " + dynamicCdapId + ", taking user to CDAP selection screen");
                    launchServiceProviderActivity();
                    break;
            }
        }
    };

    /**
     * The callers here pass "True", "False" or "Not required".
     */
    public static void logDynamicLinkProvider(final String successfulResult) {
        AnalyticsParams params = new AnalyticsParams();
        params.add("service provider identified\u2019", successfulResult);
        AnalyticsAgent.logEvent("App launched using CDAP login link", params);
    }

    protected void fetchUrlParams(final Uri launchUrl) {
        // Keys match case-insensitively. If the same name appears twice, getQueryParameter returns
        // its first value. Names that differ only in case are separate entries, and the last one
        // iterated wins.
        for (String key : launchUrl.getQueryParameterNames()) {
            if ("android_id".equalsIgnoreCase(key)) {
                dynamicCdapId = launchUrl.getQueryParameter(key);
                log.i("Deep link CDAP ID = " + dynamicCdapId);
            } else if ("subscriber".equalsIgnoreCase(key)) {
                dynamicSubscriber = launchUrl.getQueryParameter(key);
                log.i("Deep link subscriber number = " + dynamicSubscriber);
            } else if ("password".equalsIgnoreCase(key)) {
                dynamicPassword = launchUrl.getQueryParameter(key);
            }
        }
        if (!Strings.isEmpty(dynamicCdapId)) {
            // If the CDAP ID starts with "cdapdev_" we use the dev CDAP, otherwise the live one
            if (dynamicCdapId.startsWith(CDAP_ID_DEV_PREFIX)) {
                // startsWith guarantees indexOf returns 0, so this strips just the prefix. For
                // example, "cdapdev_abc" becomes "abc" and the dev CDAP flag is set to true.
                dynamicCdapId = dynamicCdapId.substring(dynamicCdapId.indexOf(CDAP_ID_DEV_PREFIX)
                                                        + CDAP_ID_DEV_PREFIX.length());
                Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UseDevCdap", true);
            } else {
                Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.UseDevCdap", false);
            }

            // If we have an existing service provider but also a dynamic link, log this case.
            if(Constants.contains("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID")) {
                // A dynamic link that arrives while a provider ID is already stored is reported as
                // "Not required".
                logDynamicLinkProvider("Not required");
            }
        }
    }

    /**
     * Binds to the AppService, then continues through the login flow once connected.
     */
    public void launchNextActivity() {
        bindServices();
    }

    /**
     * Binds to the AppService to obtain an implementation of the AccountManagementInterface.
     */
    private void bindServices() {
        // When already bound, the flow proceeds straight away. If the service has since
        // disconnected, accountInterface is null and onServicesConnected does nothing until a
        // reconnect.
        if (serviceBound) {
            onServicesConnected();
        } else {
            // Otherwise bind to the AppService, creating it if needed
            log.i("Bind to AppService");
            // bindService only starts the connection. The flow continues from onServiceConnected,
            // not from here.
            serviceBound = bindService(new Intent(this, AppService.class), appServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    // Call back and tell you once the connection has occurred
    private final ServiceConnection appServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connected to AppService
            log.i("onServiceConnected: ", className, ", ", service);
            binder = binderFactory.get(service);
            accountInterface = binder.getAccountInterface();
            log.i("with accountInterface: ", accountInterface);

            // Launch the next activity
            onServicesConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.i("onServiceDisconnected: ", className);
            // binder is left as it is. Callers gate on accountInterface alone.
            accountInterface = null;
        }

    };

    public void unbindServices() {
        if (serviceBound) {
            // Detach existing connection
            super.unbindService(appServiceConnection);
            serviceBound = false;
        }

    }

    /**
     * A login is required when VoIP or native voice is allowed but no PPS data is stored, or when
     * a password trigger is pending for this mailbox.
     */
    private boolean requiresLogin(final long id) {
        // Is the user triggered?
        MailboxSticky.Entry triggered = PasswordIntent.get().triggered(id);

        // Has user required to enter client/system PPS password?
        boolean noPPSLogin = (Utils.isAccountVoipAllowed() || Utils.isNativeVoiceAllowed()) &&
                             KoinJavaComponent.get(SipStore.class).getPPSData() == null;

        // Need to login iff explicitly triggered or don't have necessary credentials
        return noPPSLogin || triggered != null;
    }

    private void launchMailbox(final long id) {
        // Do we need to force the user to log in again?
        if (!requiresLogin(id)) {
            // No need to force user to log in again
            StartLoginHelper.launchMailboxOrTutorials(this, id, accountInterface, tabToOpen,
                    getIntent().getExtras(), getIntent().getData());
        } else {
            // Make user re-enter password for this mailbox
            ContentValues mailbox = accountInterface.getMailboxData(id);
            // With no stored data for the ID, a fresh account is added instead of re-confirming
            // credentials.
            if (mailbox == null) {
                log.w("No mailbox data found for mailbox ", id);
                addAccount();
            } else {
                log.i("Force user to login again to mailbox ", id);
                // The mailbox becomes current before the credential prompt, so the result applies
                // to it.
                accountInterface.setCurrentMailbox(id);
                confirmCredentials(mailbox, this, this);
            }
        }
    }

    protected void addAccount() {
        log.i("Add a new account");
        Bundle loginData = getBundleWithLoginData();
        // Login data is passed only when a dynamic-link CDAP ID exists. Otherwise the options are
        // null.
        AccountManager.get(this).addAccount(Constants.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE,
            null, dynamicCdapId == null ? null : loginData, this, this, null);
    }


    private Bundle getBundleWithLoginData() {
        // The subscriber and password are copied even when null, as long as a CDAP ID is set.
        Bundle loginData = new Bundle();
        if (dynamicCdapId != null) {
            loginData.putString(DYNAMIC_LINK_ANDROID_ID_KEY, dynamicCdapId);
            loginData.putString(DYNAMIC_LINK_SUBSCRIBER_KEY, dynamicSubscriber);
            loginData.putString(DYNAMIC_LINK_PASSWORD_KEY, dynamicPassword);
        }
        return loginData;
    }

    private void confirmCredentials(final ContentValues mailbox, final Activity activity,
                                    final AccountManagerCallback<Bundle> callback) {
        String accountName = mailbox.getAsString("number");
        log.i("Make user login again for account ", accountName);

        Account account = new Account(accountName, Constants.ACCOUNT_TYPE);
        Bundle loginData = getBundleWithLoginData();
        AccountManager.get(activity).confirmCredentials(account, dynamicCdapId == null ? null : loginData,
            activity, callback, null);
    }

    private void retrieveBranding(final String serviceProviderId) {
        log.user("Service provider id from dynamic link: ", serviceProviderId);

        // Store service provider id in shared preferences
        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID", serviceProviderId);

        // Remove the Branding revision to ensure branding will always be fetched
        Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BrandingRevision");

        // Go fetch the branding for the service provider id from the dynamic link
        showDialog(20);
        cdapRetrieval.retrieveServiceProviderBranding(null);
    }

    private void onCDAPBrandingSuccess() {
        log.d("Successfully retrieved service provider branding");

        // The branding is now in place, so we can reinitialize Meeting SDK
        MeetingSdk.getInstance().initialize(this);

        // Indicate that service provider was selected via Dynamic Link
        logDynamicLinkProvider("True");
        providerSelectedByDynamicLink = true;

        // Branding successfully obtained for service provider so lets progress through the login flow
        launchNextActivity();

        // The scanner is closed once the branding is in place
        if (StartLoginActivity.this instanceof ScannerActivity){
            finish();
        }
    }

    private void launchServiceProviderActivity() {
        log.i("Failed fetching branding for service provider id received from dynamic link");

        // Launch the service provider activity to let user choose the service provider manually
        Intent i = ServiceProviderSelectionActivity.createIntent(this);
        launchActivity(i);
    }

    @Override
    protected void onDestroy() {
        // connReceiver is registered in onCreate and released here. cdapResultReceiver follows
        // onStart and onStop instead.
        connReceiver.unregister();
        super.onDestroy();
        unbindServices();
    }

    /**
     * Register for the CDAP result broadcast, but only if we're FindLoginDetailsActivity
     */
    @Override
    protected void onStart() {
        // Only FindLoginDetailsActivity listens for CDAP results. onStop unregisters on every
        // subclass.
        if (this instanceof FindLoginDetailsActivity)
        {
            cdapResultReceiver.register();
        }

        // Record which login activity is showing so we can identify the class later
        if (!(this instanceof SplashScreenActivity)) {
            // The splash screen is never recorded, so the value names the last non-splash login
            // screen shown.
            LoginFlow.loginActivityShown = this.getClass().getSimpleName();
        }
        super.onStart();
    }

    /**
     * Unregister for the CDAP result broadcast.
     */
    @Override
    protected void onStop() {
        cdapResultReceiver.unregister();
        super.onStop();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These are set before super.onCreate, so subclass code after its own super.onCreate call
        // already sees them.
        cdapRetrieval = new CDAPRetrieval(this);

        connReceiver.register();

        // Only the android ID key gates this. The subscriber and password may come back null if
        // their extras are absent.
        if (this.getIntent().hasExtra(DYNAMIC_LINK_ANDROID_ID_KEY)) {
            dynamicCdapId = this.getIntent().getStringExtra(DYNAMIC_LINK_ANDROID_ID_KEY);
            dynamicSubscriber = this.getIntent().getStringExtra(DYNAMIC_LINK_SUBSCRIBER_KEY);
            dynamicPassword = this.getIntent().getStringExtra(DYNAMIC_LINK_PASSWORD_KEY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 20:
                return createProgressDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be dismissed by the user. It goes away only when the CDAP result
        // receiver removes dialog 20.
        dialog.setCancelable(false);
        return dialog;
    }

    private void onServicesConnected() {
        // Returning silently means no activity is launched and this one is not finished.
        if (accountInterface == null) {
            return;
        }
        onServicesConnectedWithAccountInterface();
    }

    private void onServicesConnectedWithAccountInterface() {
        // Do we have a current mailbox?
        ContentValues mailbox = accountInterface.getCurrentMailbox();
        boolean hasMailbox = mailbox != null;
        // -1 marks "no mailbox" in the checks below.
        long mailboxId = hasMailbox ? mailbox.getAsLong("_id") : -1L;
        log.i(hasMailbox ? "Has " : "Doesn't have ",
            "current mailbox ", hasMailbox ? mailboxId : "");

        //For a VoWifi client, we want to require authentication if the user has
        // a mailbox, but has been logged out
        if (brandingUtils.isVoWiFiOnlyClient() && hasMailbox && !Constants.getBoolean("otpAuthComplete", false)) {
            log.i("VoWifi client no longer authenticated, deleting mailbox, id = " + mailboxId);
            accountInterface.deleteMailbox(mailboxId);
            hasMailbox = false;
            mailboxId = -1;
        }

        // Have we logged in before with a stored service provider?
        boolean hasLoggedIn =
            Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", hasMailbox) &&
            Constants.contains("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID");
        log.i(hasLoggedIn ? "Found" : "No", " stored service provider");
        log.i("Not", " using CDAP");

        // Do we allow meetings in this build?
        boolean meetingAllowed = brandingUtils.isMeetingAllowed();

        // Did we receive an intent?
        Intent intent = this.getIntent();
        boolean intentHasMailboxId = intent.hasExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId");
        boolean hasMeetingId = MeetingUtils.hasValidMeetingIdFromIntent(intent);
        boolean hasMailboxNoLoginRequired = hasMailbox && (!requiresLogin(mailboxId));
        // Login screens are compared by simple class name, as recorded in onStart.
        boolean findLoginDetailsActivityShown = LoginFlow.loginActivityShown != null &&
                                                LoginFlow.loginActivityShown.equals(
                                                    FindLoginDetailsActivity.class.getSimpleName());
        // Is there a meeting?
        boolean handledMeeting = false;
        if (meetingAllowed && binder.getMeetingInterface() != null && hasMeetingId) {
            // Yes, handle the meeting in the intent
            MeetingUtils.handleMeetingUrl(this, intent, binder.getMeetingInterface(),
                                          hasMailboxNoLoginRequired,
                                          accountInterface,
                                          activityType == Type.SPLASHSCREEN);
            handledMeeting = true;
        } else if (meetingAllowed && (!hasMailbox || requiresLogin(mailboxId)) && activityType == Type.SPLASHSCREEN
                && !findLoginDetailsActivityShown) {
            log.i("Need to select action - login or join meeting");
            Intent landingPageIntent = LandingPageActivity.createIntent(this, dynamicCdapId, dynamicSubscriber, dynamicPassword);
            launchActivity(landingPageIntent);
        } else {
            if (activityType == Type.LANDING_PAGE) {
                Strings.isEmpty(dynamicCdapId);
            }

            // Have we already logged in or viewed the text pages?
            if (IncomingOutgoingSignupActivity.isSignupActivityRequired()) {
                log.i("Need incoming/outgoing signup");
                Intent signupIntent = IncomingOutgoingSignupActivity.createIntent(this, dynamicCdapId, dynamicSubscriber, dynamicPassword);
                signupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchActivity(signupIntent);

            } else if (TermsActivity.isAppTermsActivityRequired() ||
                       TermsActivity.isCarrierTermsActivityRequired()) {
                log.i("Need to agree to terms");
                Intent termsIntent = new Intent(this, TermsActivity.class);
                // If only one of the terms activities is required, we'll pass a flag to the
                // Intent so we know which one it is.
                termsIntent.putExtra("ShowCarrierEula",
                                     !TermsActivity.isAppTermsActivityRequired());
                termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchActivity(termsIntent);
            } else if (intentHasMailboxId &&
                       intent.getLongExtra(
                           "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId",
                           -1) !=
                       -1) {
                // Yes, so launch it
                long mailboxIdFromIntent = intent.getLongExtra(
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId",
                    -1);
                log.i("Mailbox ID on Intent: ", mailboxIdFromIntent);
                launchMailbox(mailboxIdFromIntent);
            } else if (!hasMailbox) {
                // No mailbox; add an account
                log.i("No mailbox, need to add account");
                addAccount();
            } else if (intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ForceAddAccount",
                                              false)) {
                // Add an account since CoS has changed
                log.i("Add account as CoS has changed");
                addAccount();
            } else if (mailboxId != -1) {
                // Good to go; we already have a mailbox
                log.i("Already have mailbox - launch it");
                launchMailbox(mailboxId);
            } else {
                // Last resort; shouldn't get here
                log.i("Add account as last resort");
                addAccount();
            }
        }

        // If we're the splashscreen, and not opening a meeting, finish the activity (i.e. no
        // navigation to us after logging in)
        if (activityType == Type.SPLASHSCREEN && !handledMeeting) {
            finish();
        }
    }

    public void launchActivity(final Intent intent) {
        log.i("Launch activity: ", intent);
        // IsFirstActivity is true only for launches from the splash screen.
        startActivity(intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsFirstActivity", activityType == Type.SPLASHSCREEN));
    }

    @Override
    public void run(final AccountManagerFuture<Bundle> future) {
        // Blocks until the account manager returns a result
        try {
            log.d("Waiting for result from AccountManager for", this, "...");
            Bundle bundle = future.getResult();
            log.i("AccountManager has returned for ", this, "!");

            // The result bundle includes the mailbox ID for the new mailbox
            StartLoginHelper.launchMailboxOrTutorials(this, bundle.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId"), accountInterface, tabToOpen, null, null);
            onLoginSuccess();
        } catch (OperationCanceledException e) {
            log.i("User cancelled login, exiting");
            // true means the user cancelled. false means an authenticator or I/O failure.
            onLoginFailed(true);
        } catch (AuthenticatorException e) {
            log.i("Failed to login, exiting: ", e);
            onLoginFailed(false);
        } catch (IOException e) {
            log.i("IOException, exiting: ", e);
            onLoginFailed(false);
        }
    }

    /**
     * Notifies us when we log in
     */
    final MaxLocalBroadcastReceiver connReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.LOGGED_IN") {

        /**
         * Callback for when we log in
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log.i("Successful log in");
            // A login broadcast finishes this activity the same way the AccountManager callback
            // does.
            onLoginSuccess();
        }
    };

    /**
     * Callback for when we log in successfully.
     */
    protected void onLoginSuccess() {
        log.i("Login success");
        //Try and start IMService when user is logged in
        IMHelper.maybeStartIMService(StartLoginActivity.this);
        finish();
    }

    /**
     * Callback for when log in fails. Overriding classes should listen to this call back if their
     * log in pages do not support retries of log in.
     */
    protected void onLoginFailed(final boolean canceled) {
        log.i("Login ", canceled ? "cancelled" : "failed");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        log.d("Creating menu bar");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prelogin_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.prelogin_menu_about:
                log.user("Menu option for about menu pressed");
                startActivity(new Intent(this, AboutActivity.class));
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Factory creating LocalBinderInterfaces from service binders.
     */
    static class BinderFactory {
        LocalBinderInterface get(IBinder service) {
            // Any binder that does not implement LocalBinderInterface throws ClassCastException
            // here.
            return (LocalBinderInterface)service;
        }
    }
}
