package com.cysadex.global.frontend;

import android.accounts.AccountManager;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.common.PasswordStore;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.App;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** J5: logging out from the main screen. */
public class LogOutTest extends JobTestBase {
    @Test
    public void logsOutToLogin() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = loginToMain("2425550100", "alice2024");
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        Device.waitFor(() -> false, 5000);
        System.out.println("FRONT " + Device.front() + "\n" + Device.visibleText());
        System.out.println("ACCOUNTS " + java.util.Arrays.toString(AccountManager.get(Device.app()).getAccountsByType(Constants.ACCOUNT_TYPE)));
        System.out.println("MAILBOX " + App.getAccountInterface());
        System.out.println("HASLOGGEDIN " + Constants.contains(Constants.PREF_HAS_LOGGED_IN) + " FIRST " + Constants.getBoolean(Constants.PREF_FIRST_LOGIN, false));
        System.out.println("PW " + PasswordStore.retrieveCommPortalPassword());
    }
}
