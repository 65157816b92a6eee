/*
 * Exposes the app's account authenticator to Android's account framework through a bound service.
 * On first onCreate the service obtains one AccountAuthenticator, and onBind returns its binder.
 * None of the authenticator's credential calls returns a token directly. addAccount,
 * confirmCredentials, getAuthToken and updateCredentials each return a bundle whose Intent opens a
 * login screen and carries the framework's response object so that screen can report back. The
 * first three choose between the OTP and password screens using a BrandingUtils flag fetched
 * through Koin; updateCredentials always opens the password screen.
 */
package com.cysadex.engine;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.login.frontend.OtpLoginActivity;

import org.koin.java.KoinJavaComponent;

/**
 * This class provides an account authentication implementation to the Android platform. For more
 * information see the accounts package included in Android SDK.
 *
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Static, so every service instance hands out the same binder; it is assigned under
     * sAccountAuthenticatorLock in onCreate.
     */
    private static AccountAuthenticator sAccountAuthenticator = null;
    private static final Object sAccountAuthenticatorLock = new Object();

    static class AccountAuthenticator extends AbstractAccountAuthenticator {

        private static final Logger log = new Logger(AccountAuthenticator.class);

        private final Context context;
        /**
         * Set on the first getInstance call; contexts passed to later calls are ignored.
         */
        private static AccountAuthenticator sInstance = null;

        private AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Synchronized on the class, so concurrent callers still create just one instance.
         */
        static synchronized AccountAuthenticator getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new AccountAuthenticator(context);
            }
            return sInstance;
        }


        @Override
        public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse,
                String type, String authTokenType, String[] features, Bundle options)
                throws NetworkErrorException {
            log.i("addAccount ", android.os.Process.myUid(),
                    " type ", type, " authTokenType ", authTokenType);

            // Check for stored credentials in provider
            Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccessUrl.default");
            Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn", false);

            // Only one account of this type is allowed per device
            AccountManager am = AccountManager.get(context);
            // Accounts of the requested type already on the device; any existing one stops another
            // from being added.
            Account[] accounts = am.getAccountsByType(type);
            Intent i;

            // If  we already have an account then go to the splash screen
            if (accounts != null && accounts.length > 0) {
                log.w("User trying to add multiple accounts");
                i = new Intent(context, SplashScreenActivity.class);
            } else if (KoinJavaComponent.get(BrandingUtils.class).useOtpLogin()) {
                log.i("Add account- OTP Login");
                i = new Intent(context, OtpLoginActivity.class);
            } else {
                log.d("Adding account where we know EAS details");
                // The caller's options bundle is handed to LoginActivity.createIntent to build the
                // password-login intent.
                i = LoginActivity.createIntent(context, options);

                // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a
                // new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            // The response object lets the launched activity return its result or error to the
            // AccountManager caller.
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    accountAuthenticatorResponse);
            i.putExtra("authtokenType", authTokenType);
            Bundle bundle = new Bundle(1);
            // A bundle holding KEY_INTENT tells AccountManager to start this intent rather than
            // treat the bundle as the final answer.
            bundle.putParcelable(AccountManager.KEY_INTENT, i);

            return bundle;
        }


        @Override
        public Bundle confirmCredentials(
                AccountAuthenticatorResponse accountAuthenticatorResponse,
                Account account, Bundle options) {
            log.i("Confirm credentials for account ", account);

            Intent i;

            if (KoinJavaComponent.get(BrandingUtils.class).useOtpLogin()) {
                i = new Intent(context, OtpLoginActivity.class);
            } else {
                i = LoginActivity.createIntent(context, options);
            }
            // The account name travels as the "mailboxNumber" extra so the login screen knows
            // which account is being confirmed.
            i.putExtra("mailboxNumber", account.name);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    accountAuthenticatorResponse);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable(AccountManager.KEY_INTENT, i);

            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse,
                String accountType) {
            // Editing properties is not supported; such requests fail with this exception.
            throw new UnsupportedOperationException();

        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle reqOptions) {
            log.i("getAuthToken for account ", account);

            Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID");
            Intent i;

            if (KoinJavaComponent.get(BrandingUtils.class).useOtpLogin()) {
                // For an OTP service provider always return an intent asking for OTP login
                log.i("OTP Login launched from getAuthToken");
                // Clears the stored "otpAuthComplete" flag each time the OTP screen is requested
                // from here.
                Constants.putBoolean("otpAuthComplete", false);
                i = new Intent(context, OtpLoginActivity.class);
            } else {
                i = LoginActivity.createIntent(context, reqOptions);
            }

            // A token is never returned directly; the caller always receives an intent that must
            // complete the login.
            i.putExtra("mailboxNumber", account.name);
            i.putExtra("authtokenType", authTokenType);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable(AccountManager.KEY_INTENT, i);

            return bundle;
        }


        @Override
        public String getAuthTokenLabel(String authTokenType) {
            log.i("getAuthTokenLabel for ", authTokenType);

            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            // The same label is returned for every token type; authTokenType is only logged.
            return brandingUtils.getAccountTypeLabel();
        }


        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features)
                throws NetworkErrorException {

            Bundle bundle = new Bundle();
            // Reports every queried feature as unsupported, whatever the account or feature list.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }


        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {

            log.i("updateCredentials for ", account);
            // Unlike the other credential calls, this one ignores the OTP setting and adds no
            // REORDER_TO_FRONT flag.
            Intent i = LoginActivity.createIntent(context, options);
            i.putExtra("mailboxNumber", account.name);
            i.putExtra("authtokenType", authTokenType);
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable(AccountManager.KEY_INTENT, i);

            return bundle;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes concurrent onCreate calls assign the shared authenticator only once.
        synchronized (sAccountAuthenticatorLock) {
            if (sAccountAuthenticator == null) {
                sAccountAuthenticator = AccountAuthenticator.getInstance(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the shared authenticator is in place when its
        // binder is returned.
        return sAccountAuthenticator.getIBinder();
    }

}
