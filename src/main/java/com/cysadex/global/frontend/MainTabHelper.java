package com.cysadex.global.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cdap.CDAPResultListener;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.overlay.OverlayUtils;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.ReportAProblemActivity;
import com.cysadex.util.StartupTracker;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.CaptivePortalChecker;

import org.koin.java.KoinJavaComponent;

/**
 * Common functionality for main activities in Global app - responsible
 * for putting up dialogs and performing required actions, such as checking
 * device settings, showing the EULA, reporting critical errors and logging out.
 */
public class MainTabHelper extends TabHelper implements CDAPResultListener
{
    /**
     * 300 * 1000 ms = 5 minutes.
     */
    private static final long CRITICAL_ERROR_DIAGS_INTERVAL = 300 * 1000;

    private static final Logger log = new Logger(MainTabHelper.class);

    private final long mMailboxId;

    private CaptivePortalChecker mCaptivePortalChecker;

    private final BrandingUtils brandingUtils;
    private final ToastDisplayer toaster;

    /**
     * These are static, so they span all instances for the life of the process. The wifi and
     * battery prompts appear at most once per process.
     */
    private static boolean sShownWifiDialog = false;
    private static boolean sShownBatteryDialog = false;
    private static boolean sJustShownOverlayPermissionPopup = false;

    /**
     * Request code for the change-default-SMS activity; onActivityResult matches on it.
     */
    private static final int CANCEL_DEFAULT_SMS = 1;

    /**
     * Only the error dialog and the two-argument showDialog dialogs are kept here, so onDestroy
     * can dismiss them. The other dialogs are not tracked.
     */
    private AlertDialog mDialog;

    public MainTabHelper(AppCompatActivity activity)
    {
        super(activity);

        brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        mMailboxId = MailboxId.get();
        toaster = new ToastDisplayer(activity);
    }

    @Override
    public void onTabsDetermined(int numTabs)
    {
        // Check for a fatal error.  If we get one then show the error to the user.
        if (Constants.contains("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage") &&
            !mActivity.isFinishing())
        {
            log.w("PPS has returned a fatal error");
            // false keeps the activity open. The no-tabs check below runs independently, so both
            // dialogs can appear.
            handleApplicationNotAllowed(Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage"), false, R.string.notification_error_title);
        }

        // If we couldn't get any tabs to display and we're not already terminating the app
        // then close the app and show a "not configured" error
        if ((numTabs == 0) && !mActivity.isFinishing())
        {
            log.w("User not allowed to use application");
            handleApplicationNotAllowed(brandingUtils.getAppNotAllowedText(), true, R.string.ERROR_NOT_CONFIGURED_TITLE);
        }
    }

    @Override
    public void onDestroy()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mCaptivePortalChecker != null)
        {
            // cancel(true) may interrupt the checker's background work. The field is nulled so a
            // second onDestroy does nothing.
            mCaptivePortalChecker.cancel(true);
            mCaptivePortalChecker = null;
        }
    }

    /**
     * Checks wifi sleep policy - warn if we may sleep.
     */
    void checkWifiSleepPolicy()
    {
        // Make sure we only tell the user the once
        if (!sShownWifiDialog)
        {
            if (Utils.wifiMaySleep(mActivity.getContentResolver()))
            {
                AnalyticsAgent.logEvent("Bad wifi sleep policy");
                // The flag is set before the dialog is shown, so dismissing it still counts as
                // told.
                sShownWifiDialog = true;
                showDialog(R.string.startup_check_wifi_sleep_policy_title,
                           R.string.startup_check_wifi_sleep_policy_message,
                           Settings.ACTION_WIFI_SETTINGS,
                           "wifi sleep policy");
            }
        }
    }

    private void showDialog(final int titleResource, final int messageResource, final String action, final String logLabel)
    {
        log.i("Warn user about ", logLabel, " settings");

        AlertDialog dialog = new AlertDialog.Builder(mActivity).
            setTitle(titleResource).
            setMessage(mActivity.getString(messageResource,
                                           brandingUtils.getName())).
            setPositiveButton(android.R.string.ok, (dialog1, which) ->
            {
                log.user("Dismiss ", logLabel, " popup");
                dialog1.dismiss();
            }).
            setNegativeButton(R.string.goto_settings, (dialog1, which) ->
            {
                log.user("Go to settings for ", logLabel, " popup");
                dialog1.dismiss();
                // The action is launched as given. An ActivityNotFoundException is not caught
                // here.
                mActivity.startActivity(new Intent(action));
            }).
            create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Check whether we have the "Draw over other apps" permission, prompting the user if we don't.
     * Returns true if we have done this, otherwise returns false.
     */
    private boolean checkOverlayPermission()
    {
        // When the user is prompted, the battery check is deferred: the first callback only sets a
        // flag, and onResume then runs the check. Otherwise the second callback runs it right
        // away.
        return OverlayUtils.checkOverlayPermission(mActivity, () ->
        {
            // User has been asked for permission; don't ask again whether to ignore battery optimizations
            sJustShownOverlayPermissionPopup = true;
            return null;
        }, () ->
        {
            // User has either already given permission or has chosen not to; ask about ignoring battery optimizations
            checkBatteryOptimization();
            return null;
        });
    }

    /**
     * Checks if the application should ignore Battery Optimizations (under Doze).
     */
    void checkBatteryOptimization()
    {
        // If the application isn't already exempted from battery optimizations, ask the user to exempt it.
        if (!sShownBatteryDialog)
        {
            PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            String packageName = mActivity.getPackageName();
            if (!powerManager.isIgnoringBatteryOptimizations(packageName))
            {
                try
                {
                    // The persisted flag outlives the process, unlike sShownBatteryDialog. The
                    // first prompt ever goes straight to the OS dialog, and every later process
                    // shows the justification first.
                    if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BattOptWhitelistDisp", false))
                    {
                        // We have shown the pop-up before, so show the justification screen before the OS dialog.
                        log.d("Shown pop-up before - show justification this time");
                        createBatteryJustificationPopup();
                    }
                    else
                    {
                        // Don't show the justification screen before the OS dialog.
                        log.d("Not shown pop-up before - don't show justification");
                        requestIgnoreBatteryOptimization();
                    }

                    // Both flags are only set when nothing threw, so a failed attempt is retried
                    // next time. On the justification path, startActivity runs later in the button
                    // handler, outside this try.
                    sShownBatteryDialog = true;
                    Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.BattOptWhitelistDisp", true);
                }
                catch (ActivityNotFoundException ex)
                {
                    // There may be no activity to handle the request, so catch and report it
                    log.e("Unable to show battery dialog ", ex);
                }
            }
        }
    }

    /**
     * Creates a popup explaining why ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS will be shown.
     */
    void createBatteryJustificationPopup()
    {
        log.i("createBatteryJustificationPopup");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(true);
        builder.setTitle(R.string.startup_check_battery_optimizations_title);
        String appName = mActivity.getString(R.string.BRAND_NAME);
        builder.setMessage(mActivity.getString(R.string.battery_optimization_justification_message, appName));

        // There is only a positive button. Cancelling leaves the exemption unrequested, and
        // sShownBatteryDialog stops another prompt in this process.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> requestIgnoreBatteryOptimization());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends an intent to the Android OS to ask the user whether to transfer power-saving control from the OS to the
     * user.
     */
    private void requestIgnoreBatteryOptimization()
    {
        log.i("requestIgnoreBatteryOptimization");
        Intent intent = new Intent();
        String packageName = mActivity.getPackageName();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The OS dialog takes the app to exempt from a "package:" URI, for example "package:" +
        // the package name.
        intent.setData(Uri.parse("package:" + packageName));
        mActivity.startActivity(intent);
    }

    /**
     * Check if there was a critical error, if so send the logs to SAS.
     * If it was in the last five minutes, ask the user if they want to send the logs to us.
     */
    public void checkForCriticalError()
    {
        log.d("checkForCriticalError");
        LoggerTracker loggerTracker = LoggerTracker.getInstance();
        long lastCriticalErrorTime = loggerTracker.getLastCriticalErrorTime();
        // If there was a critical error of any sort, we may want to report it to SAS
        if (lastCriticalErrorTime != 0)
        {
            log.d("There has been a critical error - send logs to SAS");
            // The upload happens for any recorded error, however old. Only the dialog depends on
            // the 5-minute window.
            accountInterface.uploadCriticalErrorToSas();

            // If the last critical error was in the last 5 minutes then display
            // a dialog box asking if the user wants to send a report to us.
            if (TimeUtils.currentTimeMillis() < (lastCriticalErrorTime + CRITICAL_ERROR_DIAGS_INTERVAL))
            {
                log.d("There has been a critical error in the last ",
                         CRITICAL_ERROR_DIAGS_INTERVAL,
                         " milliseconds. Start sendLogDialog.");

                // Don't display crash dialogs if the password has expired
                if(new PasswordExpirationHelper(App.getContext()).hasPasswordExpired())
                {
                    log.i("Password expired, not displaying CrashDetectedDialog.");
                }
                else
                {
                    createCrashDetectedDialog();
                }
            }
            // The reset happens on every path, so each error is uploaded and offered at most once.
            loggerTracker.resetLastCriticalErrorTime();
        }
    }

    /*
     * Have the user agree to the EULA if there is a new one.
     */
    public boolean maybeDisplayEula(TabEnum tab)
    {
        boolean displaying_eula = false;

        // If there's a new EULA in either the carrier's EULA or the app EULA then ask the user
        // to agree to it
        if (TermsActivity.isAppTermsActivityRequired() ||
            TermsActivity.isCarrierTermsActivityRequired())
        {
            displaying_eula = true;
            log.i("Display new EULA to user");
            Intent eulaIntent = new Intent(mActivity, TermsActivity.class);
            // The carrier EULA is flagged only when the app terms are not required, so the app
            // terms are handled first.
            eulaIntent.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired());
            if (tab != null)
            {
                eulaIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId", tab);
            }

            // 0 means no mailbox, and the extra is left out.
            if (mMailboxId != 0)
            {
                eulaIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mMailboxId);
            }

            mActivity.startActivity(eulaIntent);
            // The activity is finished so it does not stay beneath the terms screen. A true return
            // tells the caller the EULA took over.
            mActivity.finish();
        }

        return displaying_eula;
    }

    /*
     * Notify the service that the user is present: kick registration if VoIP is allowed,
     * and send a user present intent if IM is enabled and signed in.
     */
    public void notifyUserPresent()
    {
        // With no account interface, nothing is sent.
        if (accountInterface != null) {
            // An AccountException skips every intent after it. If isVoipAllowed throws, neither
            // intent is sent.
            try {
                // We do a kick register when the user opens the app.
                if (accountInterface.isVoipAllowed()) {
                    Intent appStartedIntent =
                            new Intent(mActivity, AppService.class).setAction(
                                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.KICK_REGISTER");
                    mActivity.startService(appStartedIntent);
                }

                // Note - we only send this intent if IM is enabled and we are
                // signed in.
                if (IMHelper.isEnabledAndSignedIn()) {
                    Intent userPresentIntent =
                            new Intent(mActivity, AppService.class)
                                    .setAction(Intent.ACTION_USER_PRESENT);
                    mActivity.startService(userPresentIntent);
                }
            } catch (AccountException ignored) {
                // Don't send the intent if we get an account exception
            }
        }
    }

    /**
     * Notify the service that the user is not present, when the app goes
     * into the background.
     */
    void notifyUserNotPresent()
    {
        if (accountInterface != null)
        {
            try
            {
                if (accountInterface.isVoipAllowed())
                {
                    Intent appStartedIntent =
                           new Intent(mActivity, AppService.class).
                               setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.USER_NOT_PRESENT");
                    mActivity.startService(appStartedIntent);
                }
            }
            catch (AccountException ignored)
            {
                // Don't send the intent if we get an account exception
            }
        }
    }

    void checkCaptivePortal()
    {
        // Check for the case where we were launched from the "captive portal" notification.
        if (mActivity.getIntent().hasExtra("captive_portal"))
        {
            log.i("We were launched from the captive portal notification");
            toaster.showToast(R.string.connecting, Toast.LENGTH_SHORT);
            // The checker is kept so onDestroy can cancel it.
            mCaptivePortalChecker = new CaptivePortalChecker(mActivity, accountInterface, toaster);
            mCaptivePortalChecker.execute();
        }
    }

    /**
     * Set the correct visible message folder in the message list interface
     *
     * @param isTopTab Whether the tab is currently shown to the user
     * @param tab The currently displayed tab
     */
    public void updateVisibleMailbox(boolean isTopTab, TabEnum tab)
    {
        if (messageListInterface != null)
        {
            // The mailbox counts as displayed only when this tab is on top and it is the inbox.
            boolean isDisplayed = isTopTab && (TabEnum.INBOX.equals(tab));
            messageListInterface.setVisibleMailbox(mMailboxId, 1, isDisplayed);
        }
    }

    private void handleApplicationNotAllowed(String message, boolean finishActivity, int titleResource)
    {
        AppNotAllowedDialogFragment.newInstance(message, finishActivity, titleResource, this).show(
                mActivity.getSupportFragmentManager(), "");
    }

    @Override
    public void onResume(TabEnum initialTab)
    {
        if (accountInterface != null)
        {
            // Check if there is a critical error and send the logs to SAS
            log.d("Connected to service - check for critical error");
            checkForCriticalError();
        }

        // Display the EULA if the user has not yet accepted it
        maybeDisplayEula(initialTab);

        // Fetch the service provider branding
        CDAPRetrieval cdapRetrieval = new CDAPRetrieval(mActivity);
        cdapRetrieval.retrieveServiceProviderBranding(this);

        // Tell the service that the user is present
        notifyUserPresent();

        AnalyticsAgent.logServiceEvent("SYS Running");

       // Check if battery optimizations needs to be requested, now that
       // the overlay permission popup has been shown.
       if (sJustShownOverlayPermissionPopup)
       {
           // The flag is cleared first, so each overlay prompt leads to exactly one battery check.
           sJustShownOverlayPermissionPopup = false;
           checkBatteryOptimization();
       }
    }

    @Override
    public void notifyServiceProviderIdInvalid()
    {
        // The service provider id is invalid, so log out
        log.w("CDAP service provider id was invalid - logout");
        if (accountInterface != null)
        {
            accountInterface.logoutAccount(mMailboxId, "CDAP Error");
        }
    }

    /*
     * If we have been started with an error_message_id then we want to show
     * the user a dialog giving them the relevant message. This will be displayed
     * over the top of the existing UI.
     */
    void maybeShowErrorDialog()
    {
        log.d("Maybe show an error dialog");

        final Intent intent = mActivity.getIntent();
        if (intent.hasExtra("error_message_id"))
        {
            log.i("We've got an error message to show");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.error_dialog_title);
            builder.setMessage(intent.getIntExtra("error_message_id", -1));

            builder.setPositiveButton(R.string.global_OK,
                                      (dialog, which) ->
            {
                log.user("Clicked OK on error message dialog");
                // The extra is removed only on OK, so a later call on the same intent does not
                // repeat the dialog. Details leaves it in place.
                intent.removeExtra("error_message_id");
            });

            // If there's a status url then show a button to view it
            String statusUrl = brandingUtils.getStatusUrl();
            if (statusUrl != null)
            {
                log.d("Got status URL");
                builder.setNeutralButton(R.string.details,
                                         (dialog, which) ->
                {
                    log.user("Clicked Details button");
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(statusUrl)));
                });
            }

            // The dialog is stored so onDestroy can dismiss it.
            mDialog  = builder.create();
            mDialog.show();
        }
    }

    /**
     * Tell the service that the user is no longer present.
     */
    @Override
    public void onPause()
    {
        notifyUserNotPresent();
    }

    /**
     * Common startup checks for the main activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The error dialog and the captive portal check rely on the launch intent's extras.
        maybeShowErrorDialog();
        checkCaptivePortal();

        checkWifiSleepPolicy();

        if (!checkOverlayPermission())
        {
            // If we're not asking about overlay permissions then ask about battery optimizations now.
            // If we are asking about overlay permissions, we'll ask the user about battery optimizations
            // after they either grant permissions or decline them.  See onResume().
            checkBatteryOptimization();
        }

        // See if the background stability notification should be shown
        StartupTracker.checkBackgroundStability(mActivity);
    }

    void removeAccount()
    {
        // The account is identified by the mailbox number together with the app's account type.
        String mailboxNumber = accountInterface.getMailboxData().getAsString("number");
        log.w("Removing account ", mailboxNumber);
        Account account = new Account(mailboxNumber, Constants.ACCOUNT_TYPE);
        // No callback or handler is passed, so the removal result is not observed. The unregister
        // intent below is sent without waiting for it.
        AccountManager.get(mActivity).removeAccount(account, null, null);

        // Unregister and clear the stored PPS data
        Intent intent =
               new Intent(mActivity, AppService.class).
                   setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        mActivity.startService(intent);
    }

    /*
    * Asks the user if they want to send us some logs.
    */
    private void createCrashDetectedDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).
            setTitle(R.string.crash_detected_dialog_title).
            setMessage(R.string.crash_detected_dialog_message).
            setPositiveButton(R.string.global_Yes, (dialog1, which) ->
            {
                log.d("There has been a critical error in the last ",
                         CRITICAL_ERROR_DIAGS_INTERVAL,
                         " milliseconds. Start ReportAProblemActivity.");
                dialog1.dismiss();
                Intent intent =
                    new Intent(mActivity, ReportAProblemActivity.class);
                intent.putExtra("extra.is_critical_error", true);
                mActivity.startActivity(intent);
            }).
            setNegativeButton(R.string.global_No, (dialog12, id) -> dialog12.dismiss()).
            create();

        // A touch outside does not dismiss it, unlike the settings dialogs, so the user has to
        // choose.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Logs out, but first checks that we're not currently on a call.
     */
    public void logout()
    {
        // The confirmation is shown first. The default SMS, call and meeting checks run only after
        // Confirm.
        if (brandingUtils.useOtpLogin())
        {
            // If we used OTP to log in, logging out means we won't be able to log back in without providing an
            // OTP, so show a warning popup.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.otp_logout_dialog_title);
            builder.setMessage(R.string.otp_logout_dialog_message);
            builder.setPositiveButton(R.string.global_Confirm, (dialog, which) ->
            {
                log.user("Logout confirmed");
                continueLogout();
            });
            builder.setNegativeButton(R.string.global_Cancel, (dialog, which) ->
            {
                log.user("Logout cancelled");
            });
            AlertDialog dialog = builder.create();

            dialog.show();
        }
        else
        {
            continueLogout();
        }
    }

    private void continueLogout()
    {
        // If we're currently set as the default SMS app, then we mustn't logout until the user has changed
        // the default SMS app.  So ask to change it, and if the user agrees we can logout.
        boolean isDefault = SmsAppUtils.isDefaultMessagingApp(mActivity);
        boolean canLogout;

        if (isDefault)
        {
            canLogout = false;
            log.i("Currently the default SMS app, don't allow the user to logout unless they change it");

            // Ask to change the default SMS app to another app
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            // The change request suggests another SMS app to take over as default.
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, SmsAppUtils.getOtherDefaultSmsApp(mActivity));
            mActivity.startActivityForResult(intent, CANCEL_DEFAULT_SMS);
        }
        else
        {
            canLogout = true;
        }

        if (canLogout)
        {
            logoutImmediately();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CANCEL_DEFAULT_SMS)
        {
            // Any other result abandons the logout without telling the user. After OK, the default
            // app is checked again because the result alone is not relied on.
            if (resultCode == Activity.RESULT_OK)
            {
                // Confirm that we are no longer the default SMS app - if so we can log out
                if (!SmsAppUtils.isDefaultMessagingApp(mActivity))
                {
                    logoutImmediately();
                }
            }
        }
    }

    private void logoutImmediately()
    {
        // The call and meeting checks run last, after any confirmation or SMS change, so they
        // reflect the state when the logout actually happens.
        if (PJSUA.isActiveCall())
        {
            // Don't allow the user to log out if there is an active call.  We'll lose the call
            // if they do
            log.user("Selected logout - but not allowed when call in progress");
            showDialog(R.string.logout_block_when_call_in_progress_title,
                       R.string.logout_block_when_call_in_progress_message);
        }
        else
        {
            // With no binder, the code assumes no meeting is in progress.
            MeetingInterface meetingInterface = (binder != null) ? binder.getMeetingInterface() : null;

            if ((meetingInterface != null) && meetingInterface.isCurrentMeeting())
            {
                log.user("Selected logout - but not allowed when meeting in progress");
                // Display an alert to inform the user that they may not log out while in a meeting.
                showDialog(R.string.meeting_in_progress_logout_title,
                        R.string.meeting_in_progress_logout_message);
            }
            else
            {
                log.user("Selected logout ",
                            accountInterface);

                // Without an account interface, the logout is only logged.
                if (accountInterface != null)
                {
                    accountInterface.logoutAccount(mMailboxId, "User");
                }
            }
        }
    }

    /**
     * Display a dialog box with the given title & message.
     * @param titleResource Resource of the title of the dialog box
     * @param messageResource Resource for the message of the dialog box
      */
    void showDialog(final int titleResource, final int messageResource)
    {
        // This replaces mDialog, so onDestroy dismisses the newest stored dialog. The OK handler
        // only logs, because the dialog closes itself when a button is clicked.
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(titleResource)
                .setMessage(messageResource)
                .setPositiveButton(R.string.global_OK,
                        (dialog1, which) -> log.user("Clicked OK on logout blocked dialog")).create();
        mDialog.show();
    }
}
