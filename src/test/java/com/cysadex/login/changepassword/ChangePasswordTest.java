package com.cysadex.login.changepassword;

import android.app.Dialog;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;

/** J6: the password expiry warning, a change of password from it, and a change of security email. */
public class ChangePasswordTest extends JobTestBase {
    @Test
    public void warnsThenChangesPasswordAndSecurityEmail() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        login("2425550100", "alice2024");
        screen(TutorialActivity.class);
        System.out.println("WARN " + Device.visibleText());
        dialogButton(Dialog.BUTTON_POSITIVE);
        screen(SettingsActivity.class);
        Device.settle();
        System.out.println("DLG " + Device.visibleText());
        type(R.id.old_password_entry_box, "alice2023");
        type(R.id.new_password_entry_box_1, "sunny2025");
        type(R.id.new_password_entry_box_2, "sunny2025");
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.waitFor(() -> false, 3000);
        System.out.println("RESULT1 " + Device.visibleText());
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.settle();
        System.out.println("AFTER1 " + Device.visibleText());
        type(R.id.old_password_entry_box, "alice2024");
        type(R.id.new_password_entry_box_1, "sunny2025");
        type(R.id.new_password_entry_box_2, "sunny2025");
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.waitFor(() -> false, 3000);
        System.out.println("RESULT2 " + Device.visibleText());
        System.out.println("SERVERPW " + CommPortalServer.current().subscriber("2425550100").password());
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.settle();
        System.out.println("AFTER2 " + Device.front() + " " + Device.visibleText());
        click(R.id.securityEmailView);
        System.out.println("EMAILDLG " + Device.visibleText());
        type(R.id.security_email_entry_box, "alice.archer@cablebahamas.example");
        dialogButton(Dialog.BUTTON_POSITIVE);
        Device.waitFor(() -> false, 3000);
        System.out.println("RESULT3 " + Device.visibleText());
        System.out.println("SERVEREMAIL " + CommPortalServer.current().subscriber("2425550100").data("Msph_Subscriber_BaseInformation"));
    }
}
