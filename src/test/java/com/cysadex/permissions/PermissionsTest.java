/*
 * Checks what the landing screen does when the runtime permissions its login button asks for are
 * refused. The first time all are refused with no rationale, so no dialog may follow. The second
 * time only the microphone has a rationale; the loop taps through each alert and grants the
 * microphone when OK on its rationale asks again. The gathered messages must hold the rationale
 * and otherwise only the permanently-denied text.
 */
package com.cysadex.permissions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsTest extends JobTestBase {
    @Test
    public void refusedPermissionsGetRationaleOrPermanentlyDeniedDialogs() {
        LandingPageActivity landing = (LandingPageActivity) start();
        // First time: the system asks for each group and the user refuses them all.
        click(R.id.loginButton);
        // answerPermissions(false) refuses what was asked; with no rationale set yet, the app must
        // stay on landing and open no dialog.
        Device.answerPermissions(false);
        assertTrue(Device.front() instanceof LandingPageActivity);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The system would now explain the microphone; the other groups were refused for good.
        shadowOf(landing.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click(R.id.loginButton);
        // The denial text takes the brand name as its format argument, so it is built the same way
        // for a whole-string comparison.
        String denied = landing.getString(R.string.permission_permanently_denied, landing.getString(R.string.BRAND_NAME));
        String rationale = landing.getString(R.string.permission_microphone_info);
        List<String> messages = new ArrayList<>();
        // Ten rounds bound the loop; it ends at the first round where no alert is showing.
        for (int i = 0; i < 10; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) break;
            String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            messages.add(message);
            Device.tap(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
            // startsWith, since the shown message may carry more after the rationale text.
            if (message.startsWith(rationale)) {
                // OK on the rationale asks the system again, and this time the user grants it.
                assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(landing).getLastRequestedPermission().requestedPermissions[0]);
                Device.answerPermissions(true);
            }
        }
        // At least three: the rationale plus two or more denial notices for the other groups.
        assertTrue(messages.toString(), messages.size() >= 3);
        int micro = -1;
        for (int i = 0; i < messages.size(); i++) {
            // micro keeps the index of the last rationale message; every other message must equal
            // the denial text exactly.
            if (messages.get(i).startsWith(rationale)) micro = i;
            else assertEquals(denied, messages.get(i));
        }
        assertTrue(messages.toString(), micro >= 0);
        assertTrue(Device.front() instanceof LandingPageActivity);
        // The grant given after the rationale holds: the app now has RECORD_AUDIO.
        assertEquals(PackageManager.PERMISSION_GRANTED, Device.app().checkSelfPermission(Manifest.permission.RECORD_AUDIO));
    }
}
