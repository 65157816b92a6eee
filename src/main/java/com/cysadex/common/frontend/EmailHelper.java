package com.cysadex.common.frontend;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StrictMode;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.frontend.ForwardReplyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class facilitates the client choosing an email client for sending an email
 * or opening their email account.
 *
 * It uses Android's ability to display a list of apps that are registered to handle a particular Intent
 */
public class EmailHelper {

    private final Context context;
    private static final Logger log = new Logger(EmailHelper.class);

    /**
     * Constructor for the EmailHelper class
     */
    public EmailHelper(Context context) {
        this.context = context;
    }


    /**
     * Returns the list of applications that handle the ACTION_SENDTO action for
     * "mailto:" URIs, i.e. the email clients installed on the device.
     */
    public static List<ResolveInfo> getEmailApplications(PackageManager packageManager) {
        // Results are copied into a new list, which is empty when no app handles mailto.
        List<ResolveInfo> appsList = new ArrayList<ResolveInfo>();

        // Set up an Intent to check if email clients exist
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The query uses ACTION_SENDTO with a mailto URI so only email apps are listed. The send
        // itself uses ACTION_SEND below.
        emailIntent.setData(Uri.parse("mailto:"));

        // Get a list of the email clients installed on the phone
        appsList.addAll(packageManager.queryIntentActivities(emailIntent, 0));

        log.d("number of email Apps: ", appsList.size());
        return appsList;
    }


    /**
     * This method facilitates the client choosing an email client to email the given address
     *
     * It builds an Intent and popups a dialog to the client so that they can choose an
     * email client for the email Intent.
     * The Intent will have the email address automatically inserted.
     */
    public void sendEmail(String emailAddress) {
        log.d("Send email to ", emailAddress);
        List<ResolveInfo> appsList = EmailHelper.getEmailApplications(context.getPackageManager());

        // With no email app, an error dialog is shown instead of a chooser.
        if (appsList.isEmpty()) {
            log.d("No email applications");
            ApplicationChoosingHelper.showErrorMessage(context, context.getString(R.string.no_client_title), context.getString(R.string.no_email_client_message));
        } else {
            // EXTRA_EMAIL takes an array of addresses, here holding just one.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.setType("text/plain");

            HashMap<String, String> emailAddresses = new HashMap<String, String>();
            emailAddresses.put(emailAddress, emailAddress);

            // Send the intent with the applications of the email client and the email so that they can choose one of the applications and the email
            // will automatically be inserted into the To line
            new ForwardReplyHelper( context,
                                    context.getString(R.string.send_email),
                                    emailIntent,
                                    appsList,
                                    emailAddresses,
                                    null,
                                    null,
                                    null,
                                    null,
                                    "Contact emailed").chooseApplication();
        }
    }

    /**
     * This method opens up the user's email client of choice, letting them choose
     * from a list of email clients installed on the device.
     */
    public void openEmailApp() {
        // Get the list of email client installed on the device
        List<ResolveInfo> appsList = EmailHelper.getEmailApplications(context.getPackageManager());

        if (appsList.isEmpty()) {
            log.d("No email applications");
            ApplicationChoosingHelper.showErrorMessage(context, context.getString(R.string.no_client_title), context.getString(R.string.no_email_client_message));
        } else {

            List<ResolveInfo> appsList1 = EmailHelper.getEmailApplications(context.getPackageManager());
            ApplicationChoosingHelper appChooser = new ApplicationChoosingHelper(context, context.getString(R.string.find_login_details_chose_email), appsList1, true) {
                @Override
                protected Dialog pickAndStartActivity(ResolveInfo resolveInfo) {

                    ActivityInfo activityInfo = resolveInfo.activityInfo;

                    String packageName = activityInfo.packageName;

                    EmailHelper.log.user("Starting application with name package", packageName);

                    // This opens the app's launch screen, not a compose screen.
                    Intent sendEmailIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

                    // Reset the VM policy so that file URI exposure is not reported
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    try{
                        if (sendEmailIntent != null) {
                            context.startActivity(sendEmailIntent);
                        } else {
                            EmailHelper.log.d("No launch intent for package ", packageName);
                        }
                    }
                    catch (ActivityNotFoundException e) {
                        EmailHelper.log.e(e, "Failed starting email app");
                    }
                    // Returning null means no further dialog follows the launch.
                    return null;
                }
            };

            // A null dialog means there is nothing to show.
            if (appChooser.chooseApplicationDialog() != null) {
                appChooser.chooseApplicationDialog().show();
            }
        }
    }
}
