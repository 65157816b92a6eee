package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.common.PasswordStore;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J3: logging in with a number or an email address and a password, and the login errors. */
public class LogInTest extends JobTestBase {
    @Test
    public void logsInByEmailAfterMistakesAndServerError() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);

        attempt("", "alice2024");
        System.out.println("DLG1 " + Device.visibleText());
        attempt("24255", "alice2024");
        System.out.println("DLG2 " + Device.visibleText());
        attempt("2425550100", "alice2023");
        System.out.println("DLG3 " + Device.visibleText());
        CommPortalServer.current().setOutage("serviceUnavailable");
        attempt("2425550100", "alice2024");
        System.out.println("DLG4 " + Device.visibleText());
        CommPortalServer.current().setOutage(null);

        type(R.id.number_entry_box, "alice@cablebahamas.example");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        screen(TutorialActivity.class);
        System.out.println("ACCOUNTS " + java.util.Arrays.toString(AccountManager.get(Device.app()).getAccountsByType(Constants.ACCOUNT_TYPE)));
        System.out.println("PW " + PasswordStore.retrieveCommPortalPassword());
    }

    private static void attempt(String number, String password) {
        type(R.id.number_entry_box, number);
        type(R.id.password_entry_box, password);
        click(R.id.loginButton);
        Device.answerPermissions(true);
        assertTrue(Device.waitFor(() -> dialog() != null && !(dialog() instanceof android.app.ProgressDialog), 20000));
        System.out.println("DIALOG " + dialog().getClass() + " " + Device.visibleText());
        dialogButton(Dialog.BUTTON_POSITIVE);
    }
}
