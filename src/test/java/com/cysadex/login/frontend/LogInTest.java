/*
 * Accepts the signup terms, then makes four failing login attempts through assertFails before
 * logging in with an email address. The failures cover an empty field, a number that is too short,
 * a wrong password and a server outage set on the CommPortal stub. The last checks read what login
 * stored: one Android account named by the email address, and the password held by PasswordStore.
 */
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in with an email address and a password, after the login errors. */
public class LogInTest extends JobTestBase {
    @Test
    public void logsInByEmailAfterMistakesAndServerError() {
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);

        // Each failure must leave the login screen in front with no progress text, so every
        // attempt starts from the same state.
        assertFails("", "alice2024", "Please enter your phone number or email address.");
        assertFails("24255", "alice2024", "Please enter a valid phone number or email address.");
        assertFails("2425550100", "alice2023", "The phone number or password you entered is incorrect.");
        // The outage stays on the stub until it is reset to null. Without the reset, the email
        // login below would fail too.
        CommPortalServer.current().setOutage("serviceUnavailable");
        assertFails("2425550100", "alice2024", "The server is busy.");
        CommPortalServer.current().setOutage(null);

        type(R.id.number_entry_box, "alice@cablebahamas.example");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        screen(TutorialActivity.class);
        // The single account of this type is named by what was typed, which is the email address
        // and not a phone number.
        assertArrayEquals(new Account[] {new Account("alice@cablebahamas.example", Constants.ACCOUNT_TYPE)},
                AccountManager.get(Device.app()).getAccountsByType(Constants.ACCOUNT_TYPE));
        assertEquals("alice2024", PasswordStore.retrieveCommPortalPassword());
    }

    /**
     * Types both fields, taps login and grants any permission request. It then waits up to 20 s
     * for a dialog that is not the progress dialog, and that dialog's text must contain message.
     * Dismissing it must leave no "Please wait" text and keep LoginActivity in front.
     */
    private static void assertFails(String number, String password, String message) {
        type(R.id.number_entry_box, number);
        type(R.id.password_entry_box, password);
        click(R.id.loginButton);
        Device.answerPermissions(true);
        assertTrue(Device.waitFor(() -> dialog() != null && !(dialog() instanceof android.app.ProgressDialog), 20000));
        assertTrue(Device.visibleText(), Device.visibleText().contains(message));
        dialogButton(Dialog.BUTTON_POSITIVE);
        assertFalse(Device.visibleText(), Device.visibleText().contains("Please wait"));
        assertTrue(Device.front() instanceof LoginActivity);
    }
}
