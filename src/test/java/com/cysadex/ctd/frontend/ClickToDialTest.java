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
import android.widget.TextView;

import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: click-to-dial calls through CommPortal, chosen as the outgoing call type in settings, from a callback number added on the way. */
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
    }
}
