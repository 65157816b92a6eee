/*
 * Decides which screen a user sees right after logging in to a mailbox, starts it, and then sends
 * an in-process LOGGED_IN broadcast carrying the mailbox id. launchMailboxOrTutorials first builds
 * a base intent for either the tutorials or the main UI. It may then wrap that in a mobile number
 * entry screen, and after that in a business SIM setup screen, each wrapper holding the previous
 * intent under "nextIntent". Boolean flags read from Constants decide which of these screens are
 * still owed.
 */
package com.cysadex.login.frontend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

public class StartLoginHelper {
    private static final Logger log = new Logger(StartLoginHelper.class);

    /**
     * tabId, extras and uri are optional and apply only when the main UI is the base screen; the
     * tutorial intent carries none of them.
     */
    public static void launchMailboxOrTutorials(Context context, long mailboxId,
            AccountManagementInterface accountManagementInterface, TabEnum tabId, Bundle extras,
            Uri uri) {
        log.i("launchMailboxOrTutorials");

        // The mailbox is made current before any of the checks below query the account interface.
        accountManagementInterface.setCurrentMailbox(mailboxId);
        boolean tutorialsDisplayed = Constants.getBoolean(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.TutorialsDisplayed",
                false);
        // When the cell entry flag was never stored, it falls back to the tutorials flag. So a
        // user whose tutorials flag is true is treated as having seen the mobile number entry too.
        boolean cellEntryDisplayed = Constants.getBoolean(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CellEntryDisplayed",
                tutorialsDisplayed);

        // Tutorials are chosen only when the account allows them and the stored flag says they
        // have not been displayed yet.
        boolean displayTutorials = TutorialActivity.displayTutorials(accountManagementInterface) &&
                        !tutorialsDisplayed;
        log.i("tutorialsDisplayed ", tutorialsDisplayed,
                ", cellEntryDisplayed ", cellEntryDisplayed,
                ", displayTutorials ", displayTutorials);

        Intent intent;
        if (displayTutorials) {
            log.i("Launch tutorials");
            intent = new Intent(context, TutorialActivity.class).putExtra(
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsAppInitialization", true);
        } else {
            log.i("Launch MainActivity");
            intent = new Intent(context, PrimaryUIManager.getMainUIClass());
            if (tabId != null) {
                intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId", tabId);
            }

            // CLEAR_TOP brings an existing main UI instance in this task to the top instead of
            // stacking another copy above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId);

            if (extras != null) {
                intent.putExtras(extras);
            }
            if (uri != null) {
                intent.setData(uri);
            }
        }

        boolean showMobileNumberEntry = false;
        boolean pushToCellAllowed = false;
        // A failing account lookup is logged and treated as not allowed, so the mobile number
        // entry is skipped.
        try {
            pushToCellAllowed = accountManagementInterface.isPushToCellAllowed();
        } catch (AccountException e) {
            log.exception("Unexpected Account Exception: ", e);
        }
        if (pushToCellAllowed && !cellEntryDisplayed &&
            NativeTelephonyUtils.supportsTelephony()) {
            showMobileNumberEntry = true;
        }

        boolean configuredBusinessSimAlready = Constants.getBoolean(
                ".ConfiguredBusinessSim", false);
        boolean showBusinessSim = false;
        if (!configuredBusinessSimAlready && accountManagementInterface.isNativeVoiceAllowed()) {
            showBusinessSim = true;
        }

        log.i("showMobileNumberEntry ", showMobileNumberEntry,
              ", configuredBusinessSimAlready ", configuredBusinessSimAlready,
              ", showBusinessSIM ", showBusinessSim);
        // Wrapping order matters. When both screens are due, the business SIM screen wraps the
        // mobile number entry, which wraps the base intent. The user therefore sees business SIM,
        // then mobile number entry, then tutorials or the main UI.
        if (showMobileNumberEntry) {
            log.i("Launch mobile number entry");
            intent = new Intent(context, MobileNumberEntryActivity.class)
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsAppInitialization", true)
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsFirstActivity", true)
                            .putExtra("nextIntent", intent);
        }

        if (showBusinessSim) {
            log.i("Launch configure business SIM");
            intent = new Intent(context, ConfigureBusinessSimActivity.class)
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsAppInitialization", true)
                            .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsFirstActivity", true)
                            .putExtra("nextIntent", intent);
        }

        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        // Only the outermost intent gets this flag. Android requires it when the context is not an
        // Activity, such as the application context passed by ValidationSuccessActivity.
        if (brandingUtils.useOtpLogin()) {
            log.i("Adding FLAG_ACTIVITY_NEW_TASK to intent");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

        // Sent after the activity start, through LocalBroadcastManager, so only receivers inside
        // this process hear it.
        Intent loggedIn = new Intent(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LOGGED_IN").putExtra(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(loggedIn);
    }
}
