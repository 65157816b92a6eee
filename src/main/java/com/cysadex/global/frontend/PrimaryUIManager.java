package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.call.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.koin.java.KoinJavaComponent;

/**
 * Utility class to start the user interface
 *
 * Also provides access to the saved tab and there are utility functions to
 * clear the saved tab or to save a new tab
 *
 */
public class PrimaryUIManager {
    /**
     * Holds the same literal as TabHelper.CURRENT_TAB_KEY, so both read and write the same stored
     * entry.
     */
    private static final String CURRENT_TAB_KEY = "current_tab";

    private static final Logger log = new Logger(PrimaryUIManager.class);

    private PrimaryUIManager() {
    }

    /**
     * Clears the saved tab
     */
    public static void clearDefaultTab() {
        Constants.remove(CURRENT_TAB_KEY);
    }

    /**
     * Changes the saved tab to opened next time
     */
    public static void saveDefaultTab(TabEnum tabEnum) {
        // The tab is stored by its enum constant name. Renaming a TabEnum constant leaves older
        // saved values that no longer parse in getDefaultTab.
        Constants.putString(CURRENT_TAB_KEY, tabEnum.name());
    }

    /**
     * Returns null when no tab has been saved. TabEnum.valueOf throws IllegalArgumentException if
     * the stored name matches no current constant.
     */
    public static TabEnum getDefaultTab() {
        String currentTab = Constants.getString(CURRENT_TAB_KEY);
        TabEnum currentTabEnum = null;
        if (currentTab != null) {
            log.d("Using saved tab: ", currentTab);
            currentTabEnum = TabEnum.valueOf(currentTab);
        }
        return currentTabEnum;
    }

    /**
     * Utility function to allow everywhere to easily launch straight into a specific tab
     */
    public static void showTab(Activity from,
                               TabEnum tabEnum,
                               long mailboxID,
                               int otherFlags) {
        Bundle extras = new Bundle();
        // This is the same extra key SplashScreenActivity reads its tab from when no tel or smsto
        // intent applies.
        extras.putSerializable("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId", tabEnum);

        showWithExtras(from, getMainUIClass(), extras, mailboxID, otherFlags);
    }

    private static void showWithExtras(Activity from,
                                       Class<?> uiToShow,
                                       Bundle extras,
                                       long mailboxID,
                                       int otherFlags) {
        Intent intent = new Intent(from, uiToShow);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A mailbox ID is always attached. showUI passes -1 to mean no specific mailbox.
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxID);
        if (otherFlags > 0) {
            intent.addFlags(otherFlags);
        }
        from.startActivity(intent);
    }

    /**
     * Utility function to allow everywhere to easily show the UI with a specific
     * mailbox id
     */
    public static void showDefaultUI(Activity from,
                               long mailboxID) {
        showWithExtras(from, getMainUIClass(), null, mailboxID, 0);
    }

    /**
     * Utility function to allow everywhere to easily show a given activity
     * without a specific mailbox id
     */
    public static void showUI(Activity from,
                                     Class<?> activityToStart,
                                     int otherFlags) {
        showWithExtras(from, activityToStart, null, -1L, otherFlags);
    }

    /**
     * Utility function to allow everywhere to easily launch the Main UI class.
     *
     * By default this is the main tabbed UI but certain white label clients, such as
     * VoWifi only clients, will always launch on a specific activity.
     *
     * @return the main UI class
     */
    public static Class<?> getMainUIClass() {
        log.i("Getting main UI class");

        Class<?> uiClass;

        // Branding is checked first, so a VoWiFi-only client opens the standalone settings screen
        // even when the standalone meeting flag is set.
        if (KoinJavaComponent.get(BrandingUtils.class).isVoWiFiOnlyClient()) {
            uiClass = StandaloneSettingsActivity.class;
        }
        else if (Constants.getBoolean("standalone accession meeting", false)) {
            uiClass = StandaloneMeetingActivity.class;
        }
        else {
            uiClass = MainActivity.class;
        }

        log.i("Returning main UI class as " + uiClass);
        return uiClass;
    }

    public static void returnToCurrentCall(Activity from) {
        // Returning to a call is a request to AppService, not a direct activity start.
        Intent intent = new Intent(from, AppService.class);
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.RETURN_TO_CALL");
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.RETURN_TO_CALL", System.currentTimeMillis());
        from.startService(intent);
    }

    public static void pullCall(Activity from, CallStatus callToPull) {
        Intent intent = new Intent(from, CallPullActivity.class);
        intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallStatus", callToPull);
        from.startActivity(intent);
    }
}
