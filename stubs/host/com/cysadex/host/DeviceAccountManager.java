/*
 * Each shadowed request builds a Request, posts the authenticator call to the main looper and
 * hands the Request back at once as the caller's future; the same object then receives the
 * authenticator's answer and runs the callback.
 */
package com.cysadex.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's account manager service (the host's part, which Robolectric leaves
 * out): adding an account or confirming its credentials goes to the app's own authenticator
 * service, and the screen it answers with is started from the asking activity; the result reaches
 * the caller's callback when that screen reports it. The authenticator types are those the
 * installed manifest declares (its authenticator services' account-authenticator resources).
 */
@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {
    private boolean declaredRead;

    /** The declared authenticators are read as the device reads them, on first asking. */
    @Implementation
    @Override
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        if (!declaredRead) {
            declaredRead = true;
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
                AuthenticatorDescription description = declared(pm, info);
                if (description != null) {
                    addAuthenticator(description);
                }
            }
        }
        return super.getAuthenticatorTypes();
    }

    private static AuthenticatorDescription declared(PackageManager pm, ResolveInfo info) {
        try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
            if (xml == null) {
                return null;
            }
            int event;
            while ((event = xml.next()) != XmlPullParser.END_DOCUMENT && event != XmlPullParser.START_TAG) {
            }
            if (!AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(xml.getName())) {
                return null;
            }
            TypedArray a = pm.getResourcesForApplication(info.serviceInfo.applicationInfo)
                    .obtainAttributes(Xml.asAttributeSet(xml), com.android.internal.R.styleable.AccountAuthenticator);
            try {
                String type = a.getString(com.android.internal.R.styleable.AccountAuthenticator_accountType);
                return TextUtils.isEmpty(type) ? null : new AuthenticatorDescription(type,
                        info.serviceInfo.packageName,
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_label, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_icon, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_smallIcon, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_accountPreferences, 0),
                        a.getBoolean(com.android.internal.R.styleable.AccountAuthenticator_customTokens, false));
            } finally {
                a.recycle();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback, handler);
        post(() -> authenticator().addAccount(request, accountType, authTokenType, requiredFeatures,
                options == null ? new Bundle() : options));
        return request;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback, handler);
        post(() -> authenticator().confirmCredentials(request, account, options));
        return request;
    }

    /** A token the device holds is given at once; else the app's authenticator is asked (it may answer with its login screen). */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback, handler);
        String token = peekAuthToken(account, authTokenType);
        if (token != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            post(() -> request.onResult(result));
        } else {
            post(() -> authenticator().getAuthToken(request, account, authTokenType,
                    options == null ? new Bundle() : options));
        }
        return request;
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private static void post(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The app's authenticator, called as the system is: holding the account manager permission. */
    private static IAccountAuthenticator authenticator() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName name = DeviceContextImpl.resolve(intent);
        return IAccountAuthenticator.Stub.asInterface(DeviceContextImpl.binder(name, intent));
    }

    /** One request: the authenticator's response, and the future the caller holds. */
    private static final class Request extends IAccountAuthenticatorResponse.Stub
            implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private int errorCode;
        private String errorMessage;

        Request(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            } else {
                finish(bundle, 0, null);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(null, code, message);
        }

        private synchronized void finish(Bundle bundle, int code, String message) {
            result = bundle == null ? new Bundle() : bundle;
            errorCode = code;
            errorMessage = message;
            notifyAll();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling never takes effect and always returns false, whereas the platform's
            // AccountManagerFuture cancels a pending request.
            return false;
        }

        @Override
        public boolean isCancelled() {
            // The platform reports cancelled after cancel() is called; here it is true only when
            // the authenticator itself answered with ERROR_CODE_CANCELED.
            return errorCode == AccountManager.ERROR_CODE_CANCELED;
        }

        @Override
        public synchronized boolean isDone() {
            return result != null;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            return getResult(0, TimeUnit.MILLISECONDS);
        }

        /**
         * The timeout and unit are ignored; the platform waits up to that long and gives
         * OperationCanceledException when it runs out.
         */
        @Override
        public synchronized Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, AuthenticatorException {
            // Unlike the platform, which blocks until the answer arrives, this never waits, so the
            // main looper must have run the posted call first.
            if (result == null) {
                throw new IllegalStateException("calling getResult() before the result is in");
            }
            if (errorCode == AccountManager.ERROR_CODE_CANCELED) {
                throw new OperationCanceledException(errorMessage);
            }
            if (errorCode != 0) {
                throw new AuthenticatorException(errorMessage);
            }
            return result;
        }
    }
}
