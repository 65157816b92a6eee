package com.cysadex.call;

import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pjsip.PJSUA;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The outgoing call type chosen in settings as the dialer and the call apply it: always ask, then internet calls. */
@Config(qualifiers = "w360dp-h760dp")
public class OutgoingCallTypeTest extends CallsJobTestBase {
    @Test
    public void askThenInternet() throws Exception {
        mainScreen(ALICE, "alice2024");
        outgoingType(R.id.callingModeAdvancedOptionsAsk);

        // The dialer says it will ask; the call asks how, offering the types this line may use.
        keyIn("2425550111");
        waitText("Asking how to call as");
        click(R.id.ctd_call);
        screen(MakeCallActivity.class);
        waitText("Make call using");
        assertTrue(Device.visibleText().contains("Internet call"));
        assertTrue(Device.visibleText().contains("Callback call"));
        // Cancelled: no call is made and the dialer is back.
        Device.tap(text("Cancel"));
        screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> view(R.id.ctd_call).isEnabled(), 5000));
        assertFalse(PJSUA.isActiveCall());

        click(R.id.ctd_call);
        screen(MakeCallActivity.class);
        waitText("Make call using");
        Device.tap(text("Internet call"));
        screen(InAudioCallActivity.class);
        assertTrue(Device.waitFor(() -> PJSUA.getInstanceOrNull().getCallState(0) == 5, 10000));
        click(R.id.hangupButton);
        screen(MainActivity.class);

        // Internet calls chosen: the dialer says so and calls straight away, without asking.
        outgoingType(R.id.callingModeAdvancedOptionsVoip);
        keyIn("2425550177");
        waitText("via Wi-Fi");
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        assertEquals(-1, Device.visibleText().indexOf("Make call using"));
        click(R.id.hangupButton);
    }
}
