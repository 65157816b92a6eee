/*
 * Turns the outcome of a self-provisioning config request into actions on the given activity. Each
 * callback posts its work with runOnUiThread, so it can be called from a worker thread. Each
 * callback first hides the loading dialog through the listener. On success it opens the self-prov
 * web page in a browser, built from the returned config and the branding host. On each of three
 * failure kinds it shows a long toast instead.
 */
package com.cysadex.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.SelfProvConfigThread;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Implementation of the SelfProvConfigCallback interface.
 * Contains all the logic for self provisioning which can run on the UI
 * thread.
 */
public class SelfProvConfigCallbackImpl implements SelfProvConfigCallback
{
    private static final Logger log = new Logger(SelfProvConfigCallbackImpl.class);
    private final ToastDisplayer toastDisplayer;
    private final Activity activity;
    private final LoadingDialogListener dialogListener;
    /**
     * Resolved from the Koin container when the object is created; it supplies the host and
     * customization path used to build the self-prov URL.
     */
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    /*
     * Constructor
     */
    public SelfProvConfigCallbackImpl(Activity activity, LoadingDialogListener dialogListener)
    {
        this.activity = activity;
        this.dialogListener = dialogListener;
        // Bound to the same activity that runs the callbacks, so the toasts appear on that screen.
        this.toastDisplayer = new ToastDisplayer(activity);
    }

    /*
     * (non-Javadoc)
     * @see com.cysadex.login.SelfProvConfigCallback#handleSelfProvConfigSuccess(com.cysadex.engine.SelfProvConfigThread.SelfProvConfig)
     */
    @Override
    public void handleSelfProvConfigSuccess(final SelfProvConfigThread.SelfProvConfig config)
    {
            // Hiding the dialog and starting an activity touch the UI, so both run on the UI
            // thread rather than on the caller's thread.
            activity.runOnUiThread(() -> {

                // By this point we should have a self prov token. Stop the loading 
                // dialog and launch the CommPortal self prov page in the device browser.
                dialogListener.hideLoadingDialog();

                String urlString = "https://" + mBrandingUtils.getCommPortalHost() +
                                   "/" + mBrandingUtils.getCommPortalCustomization() +
                                   "/autoprov.html?token=" +
                                   config.mToken + "&indpinpassword=" +
                                   config.mIndPinPassword + "&createsub=" + config.mCreateSub;

                // The URL carries the self prov token, so it is not logged
                log.d("Self prov success - launching self prov page");
                // An ACTION_VIEW intent with an https URI lets the system hand the page to
                // whichever app handles web links, normally the device browser.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlString));
                activity.startActivity(intent);

            });
    }

    /*
     * (non-Javadoc)
     * @see com.cysadex.login.SelfProvConfigCallback#handleSelfProvConfigErrorResponse()
     */
    @Override
    public void handleSelfProvConfigErrorResponse()
    {
        // Each error path hides the dialog before showing its toast, so the spinner never stays up
        // behind the message.
        activity.runOnUiThread(() -> {

            log.d("Show self prov error response toast");
            dialogListener.hideLoadingDialog();
            toastDisplayer.showToast(R.string.self_prov_server_error, Toast.LENGTH_LONG);
        });
    }

    /*
     * (non-Javadoc)
     * @see com.cysadex.login.SelfProvConfigCallback#handleSelfProvConfigUnableToContactServer()
     */
    @Override
    public void handleSelfProvConfigUnableToContactServer()
    {
        activity.runOnUiThread(() -> {

            log.d("Show self prov unable to contact server toast");
            dialogListener.hideLoadingDialog();
            // Only the string resource differs from the other error handlers, so the user can tell
            // a failed connection from a server error.
            toastDisplayer.showToast(R.string.self_prov_unable_to_contact_server, Toast.LENGTH_LONG);
        });
    }

    /*
     * (non-Javadoc)
     * @see com.cysadex.login.SelfProvConfigCallback#handleSelfProvConfigInvalidData()
     */
    @Override
    public void handleSelfProvConfigInvalidData()
    {
        activity.runOnUiThread(() -> {

            log.d("Show self prov invalid JSON data toast");
            dialogListener.hideLoadingDialog();
            // Used when the server's reply could not be read as valid self-prov data.
            toastDisplayer.showToast(R.string.self_prov_invalid_data, Toast.LENGTH_LONG);
        });
    }
}
