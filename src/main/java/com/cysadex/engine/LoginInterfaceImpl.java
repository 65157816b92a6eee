package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.frontend.AppReceivers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginCallback;
import com.cysadex.meeting.MeetingSdk;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pps.SipStore;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Handles logging in to new and existing mailboxes.
 */
class LoginInterfaceImpl implements LoginInterface {

    private static final Logger log = new Logger(LoginInterfaceImpl.class);

    private final EngineContext context;

    /**
     * These hold the state of the most recent login call, and a later call overwrites them.
     * onLoginSuccess reads them to build the service intent and then clears mPassword.
     */
    private String mURI;
    private String mAuthUsername;
    private String mPassword;
    private String mPhoneNumber;
    /**
     * Set when onLoginSuccess adds or reuses the mailbox row of a new account. Read by
     * onLoggedInNew and by the cleanup after a PPS failure.
     */
    private long newMailboxId;

    LoginInterfaceImpl(EngineContext context) {
        this.context = context;
    }

    public void setAuthUsername(String aLogin) {
        mAuthUsername = aLogin;
    }

    /**
     * Login with no existing account information.  Create an account entry for this
     * mailbox when credentials become validated.
     */
    public boolean loginNew(String aUri,
                            String aPhoneNumber,
                            String aPassword,
                            LoginCallback aCallback) {

        mURI = aUri;
        mPhoneNumber = aPhoneNumber;
        mPassword = aPassword;

        // -1 marks a brand-new account. LocalLoginCallback checks for it to decide whether to add
        // a mailbox row or use an existing ID.
        LoginCallback dbLoginCallback = new LocalLoginCallback(aCallback, -1, aPhoneNumber);

        // Get the CommPortal host, the CommPortal customization and whether
        // CommPortal is used over SSL
        BrandingUtils utils = KoinJavaComponent.get(BrandingUtils.class);
        // A null host or customization throws at once. No login is attempted and the callback is
        // never called.
        String host = utils.getCommPortalHost();
        String customization = utils.getCommPortalCustomization();
        boolean useSSL = utils.getUseCommPortalOverSSL();

        // Check the host is not null
        if (host == null) {
            throw new RuntimeException("Null CommPortal host");
        }

        // Check the customization is not null
        if (customization == null) {
            throw new RuntimeException("Null CommPortal customization");
        }

        return context.getMailboxManager().login(host, customization, useSSL, aPhoneNumber, aPassword, dbLoginCallback);
    }

	/**
     * Give the mailbox the ID of the newly logged-in mailbox.
     * @param mailbox the mailbox to update
     * @return the new mailbox ID
     */
    public long onLoggedInNew(Mailbox mailbox) {
        log.d("onLoggedInNew");

        mailbox.setId(newMailboxId);
        return newMailboxId;
    }

    /**
     * Convert the in-progress newly-logged-in mailbox to trial status.
     */
    private void updateMailboxToTrial() {
        ContentValues values = new ContentValues();

        values.put("cos_allow_cache", true);

        context.getDb().beginTransaction();
        try {
            Mailbox inProgressMailbox = context.getMailboxManager().getMailbox(newMailboxId);
            inProgressMailbox.saveValues(values);
            context.getDb().setTransactionSuccessful();
        } finally {
            context.getDb().endTransaction();
        }
    }

    public boolean loginExisting(String aUri, long aMailbox, String aPassword, LoginCallback aCallback) {
        mURI = aUri;
        mPassword = aPassword;

        Mailbox mailbox = context.getMailboxManager().getMailbox(aMailbox);

        if (mailbox == null) {
            // The account might no longer exist
            log.w("loginExisting, but account ", aMailbox, " no longer exists");
            // The caller learns of the failure through the callback and the false return.
            // onLogInResult is not called on this path.
            aCallback.onLoginFailure(R.string.ERROR_LOGIN_ACCOUNT_DELETED);
            return false;
        }

        String mailboxNumber = mailbox.getNumber();
        LoginCallback dbLoginCallback = new LocalLoginCallback(aCallback, aMailbox, mailboxNumber);
        return context.getMailboxManager().login(mailbox, aPassword, dbLoginCallback);
    }

    /**
     * Mid-level callback that handles some account bookkeeping and passes on results.
     */
    private class LocalLoginCallback implements LoginCallback {
        private final LoginCallback callback;
        /**
         * -1 for a new account, otherwise the ID of the existing mailbox being logged into.
         */
        private final long mailboxBeingLoggedIn;
        private final String mMailboxNumber; // directory number used by CommPortal

        private LocalLoginCallback(LoginCallback aCallback, long aMailbox, String aMailboxNumber) {
            callback = aCallback;
            mailboxBeingLoggedIn = aMailbox;
            mMailboxNumber = aMailboxNumber;
        }

        /**
         * Adds the system account and resolves the mailbox ID. It then either completes at once or
         * waits for PPS config, depending on whether VoIP, native voice or IM is allowed.
         */
        public void onLoginSuccess(Mailbox aMailbox, String authToken) {
            log.i("Successfully logged in ", aMailbox);

            AccountInfo info = new AccountInfo(context, mMailboxNumber, aMailbox, authToken);

            // Locks the mailbox manager so that account creation and the check-then-add of the
            // mailbox row do not interleave with other code holding the same lock. Without the
            // lock, two logins to one number could each add a row.
            synchronized(context.getMailboxManager()) {
                log.d("add account explicitly ", info, " ", android.os.Process.myUid());
                // Password and user data are null. Only the auth token is stored, under the
                // account type.
                info.manager.addAccountExplicitly(info.account, null, null);
                info.manager.setAuthToken(info.account, info.type, authToken);

                if (mailboxBeingLoggedIn == -1) {
                    // Brand new account
                    
                    ContentValues existing = context.getAccountManagementInterface()
                            .getMailboxData(mMailboxNumber);

                    if (existing != null) {
                        // The mailbox number already exists in the database, so re-use its ID
                        log.w("Mailbox already exists ", mMailboxNumber);
                        // Reusing the existing _id avoids a second row for the same number.
                        info.mailboxId = existing.getAsLong("_id");
                        newMailboxId = info.mailboxId;
                    } else {
                        aMailbox.add();
                        log.i("Logged into new mailbox: ", aMailbox.getId());
                        newMailboxId = aMailbox.getId();
                        info.mailboxId = aMailbox.getId();
                    }
                    
                    // If we're logging into a new mailbox, remove the last number we dialled
                    // in case it happened to match the mailbox we just logged into.
                    CommonPreferences.remove("last target number");
                } else {
                    // Existing account
                    info.mailboxId = mailboxBeingLoggedIn;
                }
            }

            // Write the mailbox ID to the shared preferences
            MailboxId.setInSharedPrefs(info.mailboxId);

            // Get the VoIP and VVM flow
            BrandingUtils utils = KoinJavaComponent.get(BrandingUtils.class);
            // VoIP needs all three: branding allows the softphone, the SIP stack initialised, and
            // the class of service enables VoIP.
            boolean sipAllowed = utils.isSoftphoneAllowed() && PJSUA.isSuccessfullyInitialized() && aMailbox.siCos.isVoipEnabled;
            boolean vvmAllowed = aMailbox.siCos.isNativeVoiceAllowed;
                        
            // Initialize the account management interface with the new mailbox ID
            AccountManagementInterface accountInterface = App.getAccountInterface();
            boolean imAllowed = false;
            
            // With no account interface, or when the IM check throws, IM counts as not allowed.
            if (accountInterface != null) {
                accountInterface.setMailboxId(info.mailboxId);
                try {
                    imAllowed = accountInterface.isIMAllowed();
                } catch (AccountException e) {
                    log.e("Failed to check if IM allowed", e);
                }
            }
            
            // Check if the user has VoIP, or VVM, or IM as an option
            log.i("VoIP allowed ", sipAllowed, ", NativeVoice allowed ", vvmAllowed, ", IM allowed ", imAllowed);
            if (sipAllowed || vvmAllowed || imAllowed) {
                log.i("onLoginSuccess, account with VoIP, native voice or IM");
                // Enable the misc broadcast receiver
                AppReceivers.toggleEnableMiscBroadcastReceiver(true);
                
                // Check to see if we have the auth data we're going to need to be able to connect
                // to PPS
                SipStore pps = KoinJavaComponent.get(SipStore.class);
                // The receiver is registered before the service is started below, so a config
                // broadcast caused by that service cannot arrive before anyone is listening.
                if (pps.getPPSData() == null) {
                    // No PPS data at the moment, wait for it to arrive from the PPS
                    log.i("We've not got any PPS data");
                    new PpsConfigRetrievedReceiver(info).register();
                } else {
                    // We already have some PPS data, allow the login process to continue
                    log.i("Already have some PPS data");
                    onCompleteLoginSuccess(info);
                }
                
                // Start the service to trigger config retrieval from PPS
                Intent serviceIntent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.LOGGED_IN")
                .putExtra("user_name", ((aMailbox.getDirectoryNumber() == null) ? mMailboxNumber : aMailbox.getDirectoryNumber()))
                .putExtra("uri", mURI)
                .putExtra("auth_user_name", mAuthUsername);
                // When no password was given, the extra is left out rather than sent as null.
                if (mPassword != null) {
                    log.d("Add the password");
                    serviceIntent.putExtra("password", mPassword);
                }
                
                // The service is not started when using OTP login
                if (!utils.useOtpLogin()) {
                    context.startService(serviceIntent);
                }
            } else {
                log.i("onLoginSuccess, account without VoIP, native voice or IM");
                AppReceivers.toggleEnableMiscBroadcastReceiver(false);
                // Account with no VoIP, IM or VVM, so complete login process now
                onCompleteLoginSuccess(info);
            }
            
            // Log into the meeting solution
            MeetingSdk.getInstance().attemptLogin(context);
            
            // Cleared only after the intent has taken its copy, so the password is not kept in
            // this object once login succeeds.
            mPassword = null;
        }

        /**
         * Turns on the receivers that the account's features need, then reports success. It only
         * enables receivers, so anything not allowed stays as it was. An AccountException leaves
         * all three flags false.
         */
        private void onCompleteLoginSuccess(AccountInfo info) {
            boolean voipAllowed = false;
            boolean phoneRemoteAllowed = false;
            boolean contactsIntegrationAllowed = false;
            
            try {
                voipAllowed = context.getAccountManagementInterface().isVoipAllowed();
                phoneRemoteAllowed = context.getAccountManagementInterface().isPhoneRemoteAllowed();
                contactsIntegrationAllowed =
                    context.getAccountManagementInterface().isContactsIntegrationAllowed();
            } catch (AccountException e) {
                log.w("Account exception logging in");
            }

            // Restart the log-in-on-boot broadcast receiver
            AppReceivers.toggleEnableLoggedInBootReceiver(context, true);
            
            if (voipAllowed || phoneRemoteAllowed) {
                // Enable native call interception, because the user
                // could now be making/receiving calls over VoIP or using
                // PhoneRemote
                AppReceivers.toggleEnableNativeCallInterception(context, true);
            }

            // IM attachments: Enable the intents used to add attachments
            if (IMHelper.isEnabled()) {
                AppReceivers.toggleEnableSendAttachmentIntents(context, true);
            }
            
            if (contactsIntegrationAllowed) {
                // Contact integration is enabled, so enable the contact import and sync
                AppReceivers.toggleEnableContactsSync(context, true);
                AppReceivers.toggleEnableContactsImport(context, true);
            }
            
            // The mailbox manager is told the attempt has ended before the caller hears of
            // success.
            context.getMailboxManager().onLogInResult(mMailboxNumber);
            callback.onLoginSuccess(info.mailbox, info.authToken);
        }

        public void onLoginFailure(int messageId) {
        	context.getMailboxManager().onLogInResult(mMailboxNumber);
            callback.onLoginFailure(messageId);
        }

        public void onLoginFailure(String oneTimePinToken, int messageId) {
            context.getMailboxManager().onLogInResult(mMailboxNumber);
            callback.onLoginFailure(oneTimePinToken, messageId);
        }
        
        /**
         * Broadcast receiver to register for broadcasts of PPS config to determine when we've
         * received the config and can allow the login process to continue
         */
        class PpsConfigRetrievedReceiver extends MaxLocalBroadcastReceiver {
            final AccountInfo mAccount;
            
            PpsConfigRetrievedReceiver(AccountInfo a) {
                super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.PPS_CONFIG_GOT");
                mAccount = a;
            }
            
            /**
             * If we got the PPS data then complete the login process, otherwise fail the login
             */
            @Override
            public void onReceive(Context c, Intent i) {            
                // An error_message_id extra means PPS failed. Without it, config has arrived and
                // the login completes.
                if (i.hasExtra("error_message_id")) {
                    // We got an error, login has failed
                    log.i("Failed to log in due to PPS error");
                    LocalLoginCallback.this.onLoginFailure(i.getStringExtra("error_message_id"), -1);

                    if (mailboxBeingLoggedIn == -1) {
                        // Logged in to a brand new account, remove the data created for it
                        log.d("failed to login to new account");
                        // For a new account, this undoes what onLoginSuccess created: the mailbox
                        // row, the system account and the logged-in state.
                        context.getDb().deleteMailbox(mAccount.mailboxId);
                        mAccount.manager.removeAccount(mAccount.account, null, null);
                        context.getAccountManagementInterface().logoutAccount(mAccount.mailboxId, "SIP PS Error");
                    } else {
                        // Logged into an existing account, just remove the auth token so this 
                        // account is marked as needing a log in
                        log.d("failed to login to existing account");
                        // Invalidating the token keeps the account but forces a fresh login next
                        // time.
                        mAccount.manager.invalidateAuthToken(mAccount.type, mAccount.authToken);
                    }
                } else {
                    // We got data, login can continue as normal
                    log.i("Successfully got config from PPS");
                    LocalLoginCallback.this.onCompleteLoginSuccess(mAccount); 
                }
                
                // Unregister the receiver so that we don't carry around this unrequired state
                try {
                    // Each receiver serves one login attempt, so it removes itself after the first
                    // broadcast it handles.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // In local broadcast manager, unregistering an unregistered receiver throws an
                    // IllegalArgumentException
                    log.i("Ignore IllegalArgumentException when unregistering PPS state receiver, "
                            + "likely already unregistered");
                }
                
                context.getMailboxManager().onLogInResult(mMailboxNumber);
            }
        };

        /**
         * Holds what the system account needs, with the account named by the mailbox number.
         * mailboxId is filled in later by onLoginSuccess.
         */
        class AccountInfo {
            final AccountManager manager;
            final String type;
            final Account account;
            final Mailbox mailbox;
            final String authToken;
            long mailboxId;

            AccountInfo(Context context, String aNumber, Mailbox aMailbox, String aAuthToken) {
                manager = AccountManager.get(context);
                type = Constants.ACCOUNT_TYPE;
                account = new Account(aNumber, type);
                mailbox = aMailbox;
                authToken = aAuthToken;
            }
        }
    }
}
