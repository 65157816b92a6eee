package com.cysadex.callmanager.frontend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class UnwantedCallersTest extends MainScreenSteps {
    static void row(int id) {
        Device.tap(Device.front().findViewById(id).findViewById(R.id.call_manager_status_row));
    }
    @Test
    public void unwantedCallers() throws Exception {
        ShadowLog.stream = System.out;
        loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callManagerView);
        Device.waitFor(() -> false, 3000);
        System.out.println("ECM\n" + Device.visibleText());
        row(R.id.ecm_profile_dnd);
        Device.waitFor(() -> false, 5000);
        System.out.println("ECM2\n" + Device.visibleText());
        System.out.println("SERVER2 " + CommPortalServer.current().subscriber("2425550100").data("Meta_SubscriberDevice_MetaSphere_ICM"));
        row(R.id.ecm_profile_forward);
        Device.waitFor(() -> false, 3000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + Device.visibleText());
        EditText e = d.findViewById(R.id.call_manager_forward_edit_text);
        e.setText("242 555 0177");
        Device.tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
        Device.waitFor(() -> false, 5000);
        System.out.println("ECM3\n" + Device.visibleText());
        System.out.println("SERVER3 " + CommPortalServer.current().subscriber("2425550100").data("Meta_SubscriberDevice_MetaSphere_ICM"));
    }
}
