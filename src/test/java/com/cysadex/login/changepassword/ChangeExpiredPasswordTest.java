/*
 * Runs the expired-password flow against the CommPortal server stub. The subscriber's base
 * information is given the aged flag before login, and after login the app shows
 * ChangeExpiredPasswordActivity. A mismatched confirmation is tried first, and the test checks
 * that the stub's stored password has not changed. The corrected confirmation is then submitted,
 * and the test checks the new stored password and that the screen is finishing.
 */
package com.cysadex.login.changepassword;

import android.app.Dialog;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An expired password must be changed after login before the app can be used. */
public class ChangeExpiredPasswordTest extends JobTestBase {
    @Test
    public void expiredPasswordIsChanged() {
        // This data has to be in place before login, because in this test login is the step that
        // leads to the change screen.
        CommPortalServer.current().subscriber("2425550100").setData("Msph_Subscriber_BaseInformation",
                "{\"SecurityAddress\": \"alice@cablebahamas.example\", \"AllowEmailLogin\": true, \"IsPasswordAged\": true}");
        login("2425550100", "alice2024");
        ChangeExpiredPasswordActivity screen = screen(ChangeExpiredPasswordActivity.class);

        // The new password typed differently the second time: not changed.
        type(R.id.old_password_entry_box, "alice2024");
        type(R.id.new_password_entry_box_1, "sunny2025");
        type(R.id.new_password_entry_box_2, "sunny2052");
        click(R.id.change_password_button);
        assertTrue(Device.visibleText(), Device.visibleText().startsWith("Password not changed"));
        dialogButton(Dialog.BUTTON_POSITIVE);
        // The server still holds the old password, so the mismatched attempt did not change it.
        assertEquals("alice2024", CommPortalServer.current().subscriber("2425550100").password());

        // Only the second new-password box is typed again. The other two boxes keep the text
        // entered earlier.
        type(R.id.new_password_entry_box_2, "sunny2025");
        click(R.id.change_password_button);
        assertTrue(Device.waitFor(() -> Device.visibleText().startsWith("Password changed"), 10000));
        assertEquals("sunny2025", CommPortalServer.current().subscriber("2425550100").password());
        dialogButton(Dialog.BUTTON_POSITIVE);
        // Accepting the success dialog closes the change screen.
        assertTrue(screen.isFinishing());
    }
}
