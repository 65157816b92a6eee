package com.cysadex.ctd.frontend;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.CallingModeActivity;
import com.cysadex.settings.frontend.CallingModeAdvancedOptionsActivity;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** J15: a click-to-dial call through CommPortal, chosen as the outgoing call type in settings. */
@Config(qualifiers = "w360dp-h760dp")
public class ClickToDialTest extends CallsJobTestBase {
    @Test
    public void callBackThroughCommPortal() throws Exception {
        mainScreen(ALICE, "alice2024");
        Subscriber alice = CommPortalServer.current().subscriber(ALICE);

        // Settings, calling mode, advanced options: calls are made by callback.
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callingModeView);
        screen(CallingModeActivity.class);
        click(R.id.callingModeAdvancedOptions);
        screen(CallingModeAdvancedOptionsActivity.class);
        click(R.id.callingModeAdvancedOptionsCallback);
        while (!(Device.front() instanceof MainActivity)) {
            Device.front().onBackPressed();
            Device.settle();
        }

        // Dan's number from the dialer, which says calls go by callback; the app asks which phone to ring first.
        click(R.id.activityMainFab);
        for (char digit : "2425550177".toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
        assertTrue(Device.visibleText().contains("by callback"));
        click(R.id.ctd_call);
        screen(MakeCallActivity.class);
        waitText("Call me on");
        Device.tap(text("This account"));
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
