/*
 * Logs in and accepts the expiry warning, which leads to Settings. It then calls changePassword
 * twice and reads the stub's Subscriber record back after each call to check the result. Next it
 * changes the security email and checks the stub's stored base information. Finally it logs out
 * from the menu and calls loginAgainSignsInToChat with the new password.
 */
package com.cysadex.login.changepassword;

import android.app.Dialog;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The password expiry warning, a change of password from it, and a change of security email;
 * then chat signs in with the new password.
 */
public class ChangePasswordTest extends JobTestBase {
    @Test
    public void warnsThenChangesPasswordAndSecurityEmail() {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        login("2425550100", "alice2024");
        screen(TutorialActivity.class);
        // The warning is shown over the tutorial screen, and its positive button leads to
        // Settings.
        assertTrue(Device.waitFor(() -> Device.visibleText().startsWith("Your password expires in"), 10000));
        dialogButton(Dialog.BUTTON_POSITIVE);
        screen(SettingsActivity.class);
        Device.settle();

        // A wrong current password first: the server refuses it.
        changePassword("alice2023", "Password not changed");
        // The server refused the wrong old password, so its stored password is unchanged.
        assertEquals("alice2024", alice.password());
        changePassword("alice2024", "Password changed");
        assertEquals("sunny2025", alice.password());

        click(R.id.securityEmailView);
        type(R.id.security_email_entry_box, "alice.archer@cablebahamas.example");
        dialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> Device.visibleText().startsWith("Email address changed"), 10000));
        // The stub keeps the whole base information record, and the test looks for the new address
        // in its compact JSON form, with no space after the colon.
        assertTrue(alice.data("Msph_Subscriber_BaseInformation").toString()
                .contains("\"SecurityAddress\":\"alice.archer@cablebahamas.example\""));

        // Logged out and in again with the new password: the app signs in to chat with it.
        Device.front().onBackPressed();
        shadowOf(pastTutorial()).clickMenuItem(R.id.menu_logout);
        screen(LoginActivity.class);
        loginAgainSignsInToChat("2425550100", "sunny2025");
    }

    /**
     * Expects the change-password dialog to be showing when it is called, so after a refused
     * attempt the app must go back to that dialog before the next call. It types the old password
     * and the same new password twice, waits up to 10 s for text starting with result, then
     * dismisses that dialog and lets the device settle.
     */
    private static void changePassword(String oldPassword, String result) {
        assertTrue(Device.visibleText().startsWith("Change password"));
        type(R.id.old_password_entry_box, oldPassword);
        type(R.id.new_password_entry_box_1, "sunny2025");
        type(R.id.new_password_entry_box_2, "sunny2025");
        dialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> Device.visibleText().startsWith(result), 10000));
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.settle();
    }
}
