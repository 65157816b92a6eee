package com.cysadex.contacts;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ExploreContactsTest extends JobTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        login("2425550100", "alice2024");
        if (Device.front() instanceof TutorialActivity) {
            click(R.id.tutorialCloseButton);
        }
        screen(MainActivity.class);
        Device.waitFor(() -> false, 3000);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("== dialog: " + d);
        if (d instanceof AlertDialog) {
            Device.tap(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE));
        } else if (d instanceof android.app.AlertDialog) {
            Device.tap(((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        Device.waitFor(() -> false, 8000);
        System.out.println("== front: " + Device.front());
        System.out.println(Device.visibleText());
        Device.screenshot(new java.io.File("target/explore.png"));
    }
}
