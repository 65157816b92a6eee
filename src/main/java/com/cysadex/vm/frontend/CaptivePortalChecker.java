package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * This class checks whether the user is still in a captive portal. If the user is no longer
 * in a captive portal, we complete the captive work.
 */
public class CaptivePortalChecker extends AsyncTask<Void, Void, Boolean> {

    /**
     * A URL opened so that the user is taken to the captive portal sign in screen.
     */
    private static final String POST_LOGIN_REDIRECT_URL = "http://www.google.com";

    private static final Logger log = new Logger(CaptivePortalChecker.class);

    private final Activity activity;
    private final AccountManagementInterface accountInterface;
    private final ToastDisplayer toaster;
    private final CaptivePortalCheck captivePortalCheck = new CaptivePortalCheck();

    public CaptivePortalChecker(Activity activity, AccountManagementInterface newAccountInterface, ToastDisplayer newToaster) {
        this.activity = activity;
        this.accountInterface = newAccountInterface;
        this.toaster = newToaster;
    }

    /**
     * Checks in the background whether the user is still in a captive portal.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // The check runs in doInBackground, so it stays off the main thread.
        return captivePortalCheck.inPortal();
    }

    @Override
    protected void onPostExecute(Boolean stillInPortal) {
        if (stillInPortal) {
            // The user is still within a captive portal, so try again to launch the URL
            log.i("Still in captive portal - try to launch URL so user is taken to sign in screen");
            // The page is loaded over plain http, which a captive portal can intercept to show its
            // sign-in screen.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(POST_LOGIN_REDIRECT_URL));
            activity.startActivity(intent);
        } else {
            // The user is no longer in a captive portal - reregister
            log.i("No longer in captive portal - try to reregister");
            // A null interface means the service is not connected, so nothing is reregistered and
            // no toast is shown.
            if (accountInterface != null) {
                try {
                    // Registration only starts when VoIP is allowed, but the success toast below
                    // is shown in either case.
                    if (accountInterface.isVoipAllowed()) {
                        activity.startService(new Intent(activity, AppService.class)
                        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER"));
                    }
                    toaster.showToast(R.string.wifi_connection_successful, Toast.LENGTH_SHORT);
                } catch (AccountException e) {
                    log.i("Account exception checking captive portal");
                    // The activity decides how to handle the account error. The success toast is
                    // skipped.
                    e.handle(activity);
                }
            } else {
                log.w("Failed to do captive work since service not connected");
            }
        }
    }
}
