package com.cysadex.calljump.frontend;

import android.view.View;
import android.widget.TextView;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A call on Alice's desk phone, reported by CommPortal's current calls, pulled to the app and pushed back. */
@Config(qualifiers = "w360dp-h760dp")
public class CallPullTest extends CallsJobTestBase {
    @Test
    public void pullCallFromDeskPhoneAndPushItBack() throws Exception {
        mainScreen(ALICE, "alice2024");
        Subscriber alice = CommPortalServer.current().subscriber(ALICE);

        // A call still ringing cannot be pulled; once it is connected the bar offers it.
        alice.reportCall("desk-1", "ringing", "2425550177", "Dan Diver");
        Device.waitFor(() -> false, 2000);
        assertTrue(view(R.id.callAvailableBar).getVisibility() != View.VISIBLE);
        alice.reportCall("desk-1", "connected", "2425550177", "Dan Diver");
        assertTrue(Device.waitFor(() -> view(R.id.callAvailableBar).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Dan Diver", ((TextView) view(R.id.callTextBottom)).getText().toString());

        click(R.id.callAvailableBar);
        CallPullActivity pull = screen(CallPullActivity.class);
        assertEquals("Dan Diver", ((TextView) view(R.id.contact_name)).getText().toString());
        assertTrue(Device.waitFor(() -> view(R.id.pull_button).isEnabled(), 10000));
        click(R.id.pull_button);
        assertTrue("CommPortal took the jump", Device.waitFor(() -> ReflectionHelpers.<Boolean>getField(pull, "callPullSucceeded"), 10000));
        assertEquals(Device.app().getString(R.string.call_status_pulling_call), ((TextView) pull.findViewById(R.id.description)).getText().toString());

        // The network offers the call here with the jump's Alert-Info, and the app answers it itself.
        screen(InAudioCallActivity.class);
        waitText("Dan Diver");
        assertTrue("answered", Device.waitFor(() -> PJSUA.getInstanceOrNull().getCallState(0) == 5, 10000));

        // Switch (in More, beside Video) pushes it back: it leaves this phone, and CommPortal offers it to pull again.
        moreOption(Device.app().getString(R.string.switch_btn));
        screen(MainActivity.class);
        assertTrue(Device.waitFor(() -> view(R.id.callAvailableBar).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Dan Diver", ((TextView) view(R.id.callTextBottom)).getText().toString());
    }
}
