package com.cysadex.ctd.frontend;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.CallingModeAdvancedOptionsActivity;
import com.cysadex.settings.frontend.SettingsView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Click-to-dial calls through CommPortal, chosen as the outgoing call type in settings, from a callback number added on the way. */
@Config(qualifiers = "w360dp-h760dp")
public class ClickToDialTest extends CallsJobTestBase {
    @Test
    public void callBackThroughCommPortal() throws Exception {
        mainScreen(ALICE, "alice2024");
        Subscriber alice = CommPortalServer.current().subscriber(ALICE);

        // Settings, calling mode, advanced options: calls are made by callback.
        outgoingType(R.id.callingModeAdvancedOptionsCallback);

        // Dan's number from the dialer, which says calls go by callback; the app asks which phone to ring first.
        keyIn("2425550177");
        assertTrue(Device.visibleText().contains("by callback"));
        click(R.id.ctd_call);
        screen(MakeCallActivity.class);
        waitText("Call me on");
        assertTrue(Device.visibleText().contains("This account"));

        // A new callback number: the name alone is not enough, with its number it is kept.
        Device.tap(text("Add a new phone"));
        screen(CallbackNumbersActivity.class);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(add != null && add.isShowing());
        ((EditText) add.findViewById(R.id.my_phones_name_entry_box)).setText("Desk phone");
        Device.settle();
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) add.findViewById(R.id.my_phones_number_entry_box)).setText("2425550122");
        Device.settle();
        Device.tap(add.getButton(AlertDialog.BUTTON_POSITIVE));
        waitText("Desk phone");
        // The toolbar's text action is light on the blue toolbar.
        assertEquals(Color.WHITE, ((TextView) view(R.id.my_phones_add)).getTextColors().getDefaultColor());
        Device.front().onBackPressed();
        screen(MainActivity.class);

        // Calling again offers it; Dan is called from the desk phone.
        click(R.id.ctd_call);
        screen(MakeCallActivity.class);
        waitText("Call me on");
        Device.tap(text("Desk phone"));
        screen(CTDCallStatusActivity.class);
        assertTrue("CommPortal places the call", Device.waitFor(() -> alice.liveCtdCall() != null, 10000));
        // The status follows the call on the poll: Alice's phone rings, then Dan's, then they talk.
        waitText(Device.app().getString(R.string.ctd_calling_target));
        waitText(Device.app().getString(R.string.ctd_call_connected));

        // Ending it from the status screen ends it at CommPortal.
        click(R.id.ctd_end_button);
        assertTrue("call ended", Device.waitFor(() -> alice.liveCtdCall() == null, 10000));
        waitText(Device.app().getString(R.string.ctd_call_ended));

        // A second number is made the default, picked after the phone is turned with the list
        // open; deleting the desk phone, listed before it, keeps it the default.
        screen(MainActivity.class);
        advancedOptions();
        click(R.id.callbackNumbersSetting);
        screen(CallbackNumbersActivity.class);
        addPhone("Cell phone", "2425550133");
        Device.front().onBackPressed();
        screen(CallingModeAdvancedOptionsActivity.class);
        click(R.id.defaultCallbackNumberSetting);
        screen(CallingModeAdvancedOptionsActivity.class).recreate();
        pick("Cell phone");
        assertEquals("Cell phone", ((SettingsView) view(R.id.defaultCallbackNumberSetting)).getValue());
        click(R.id.callbackNumbersSetting);
        screen(CallbackNumbersActivity.class);
        Device.tap(text("Desk phone"));
        pick(Device.app().getString(R.string.my_phones_delete));
        assertFalse(Device.visibleText(), Device.visibleText().contains("Desk phone"));
        Device.front().onBackPressed();
        screen(CallingModeAdvancedOptionsActivity.class);
        assertEquals("Cell phone", ((SettingsView) view(R.id.defaultCallbackNumberSetting)).getValue());
    }

    /** Chooses an item of the list in the dialog showing. */
    private static void pick(String item) {
        assertTrue(Device.waitFor(() -> dialog() != null, 10000));
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().contains(item)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        Device.settle();
    }

    private static void addPhone(String name, String number) {
        click(R.id.my_phones_add);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.my_phones_name_entry_box)).setText(name);
        ((EditText) add.findViewById(R.id.my_phones_number_entry_box)).setText(number);
        Device.settle();
        Device.tap(add.getButton(AlertDialog.BUTTON_POSITIVE));
        waitText(name);
    }
}
