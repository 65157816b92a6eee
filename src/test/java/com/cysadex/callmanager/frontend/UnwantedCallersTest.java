/*
 * Holds two helpers shared by the other call manager tests: the data key of the stored ICM
 * narrative with a reader for its active profile, and a tap on a call-manager status row. It then
 * runs one scenario: do not disturb, then forwarding to a typed number, then back to available
 * with forward-on-no-answer ticked. After each step it polls the server data for the saved result.
 * Along the way it checks the main screen's status icon, the contact picker surviving recreation,
 * and that the dialog's OK button needs a number.
 */
package com.cysadex.callmanager.frontend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.cysadex.contacts.frontend.ChooseContactNumberActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UnwantedCallersTest extends MainScreenSteps {
    /**
     * This is the subscriber data entry that holds the ICM narrative JSON, used with both data()
     * and setData().
     */
    static final String ICM = "Meta_SubscriberDevice_MetaSphere_ICM";

    /** The profile the stored ICM master narrative loads: the one under the condition set to true. */
    static String activeProfile(Subscriber s) {
        // Branches are checked in array order, and the first whose condition value is true gives
        // the answer. With IncomingCallManagerTest's narrative, that is the first branch's
        // ProfileRingYourPhone.
        try {
            JSONArray ifs = new JSONObject(s.data(ICM)).getJSONObject("MasterNarrative").getJSONObject("Action").getJSONArray("Ifs");
            for (int i = 0; i < ifs.length(); i++) {
                JSONObject branch = ifs.getJSONObject(i);
                if (branch.getJSONObject("Condition").getJSONObject("Value").getBoolean("_")) {
                    return branch.getJSONObject("Action").getJSONObject("ProfileId").getString("_");
                }
            }
            // Returns null when every condition is false or the list is empty.
            return null;
        } catch (Exception e) {
            // Unparsable data or a missing key surfaces as an unchecked error, so the lambdas that
            // poll this need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * The outer id picks the option, and the inner call_manager_status_row inside it is the part
     * that receives the tap.
     */
    static void row(int id) {
        Device.tap(Device.front().findViewById(id).findViewById(R.id.call_manager_status_row));
    }

    @Test
    public void doNotDisturbThenForwardingSavedToTheServer() throws Exception {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        MainActivity main = loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callManagerView);
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("Do not disturb"), 10000));

        row(R.id.ecm_profile_dnd);
        assertTrue(Device.waitFor(() -> "ProfileECMDoNotDisturb".equals(activeProfile(alice)), 15000));
        // The main screen behind shows the do-not-disturb status.
        assertTrue(Device.waitFor(() -> shadowOf(main.findViewById(R.id.mainToolbarStatusIcon).getBackground())
                .getCreatedFromResId() == R.drawable.settings_status_dnd_bkg, 10000));

        row(R.id.ecm_profile_forward);
        // The row tap opens the forwarding dialog. It stays open across the trip to the contact
        // picker, so its fields are read after returning.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The contact picker for the number keeps its screen when the phone is turned.
        Device.tap(d.findViewById(R.id.call_manager_forward_button));
        // recreate() rebuilds the picker activity as a configuration change would, and its toolbar
        // must still be shown afterwards.
        screen(ChooseContactNumberActivity.class).recreate();
        assertTrue(screen(ChooseContactNumberActivity.class).findViewById(R.id.toolbar).isShown());
        Device.front().onBackPressed();
        screen(SettingsActivity.class);
        EditText number = d.findViewById(R.id.call_manager_forward_edit_text);
        Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
        // With the field emptied, OK must be disabled.
        number.setText("");
        Device.settle();
        assertFalse("OK with no number", ok.isEnabled());
        // Typed with spaces, but the saved number checked below is digits only, "2425550177", so
        // the spaces are dropped before saving.
        number.setText("242 555 0177");
        Device.settle();
        assertTrue(ok.isEnabled());
        Device.tap(ok);
        assertTrue(Device.waitFor(() -> "ProfileECMForwardAllCalls".equals(activeProfile(alice)), 15000));
        assertTrue(alice.data(ICM), alice.data(ICM).contains("\"Number\":{\"_\":\"2425550177\"}"));
        // Either of two display forms of the new forwarding target is accepted.
        assertTrue(Device.waitFor(() -> Device.visibleText().contains("0177") || Device.visibleText().contains("Dan Diver"), 10000));
        assertTrue(Device.front().findViewById(R.id.forwarding_number_summary).getWidth() > 0);

        // Back to available and, a moment later, forwarding unanswered calls ticked on its checkbox: saved too.
        row(R.id.ecm_profile_default);
        assertTrue(Device.waitFor(() -> "ProfileECMAvailable".equals(activeProfile(alice)), 15000));
        // The condition is never true, so this only lets 2 seconds pass; the result is ignored.
        Device.waitFor(() -> false, 2000);
        Device.tap(Device.front().findViewById(R.id.forward_no_answer_checkbox));
        // The checkbox tap must add this presentation name to the stored data within 15 seconds.
        assertTrue(Device.waitFor(() -> alice.data(ICM).contains("\"PresentationName\":{\"_\":\"01OK\"}"), 15000));
    }
}
