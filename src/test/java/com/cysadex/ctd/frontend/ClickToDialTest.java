package com.cysadex.ctd.frontend;

import com.cysadex.call.CallsJobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.settings.frontend.CallingModeActivity;
import com.cysadex.settings.frontend.CallingModeAdvancedOptionsActivity;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** J15: a click-to-dial call through CommPortal, chosen as the outgoing call type in settings. */
@Config(qualifiers = "w360dp-h760dp")
public class ClickToDialTest extends CallsJobTestBase {
    @Test
    public void callBackThroughCommPortal() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = mainScreen(ALICE, "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        Device.waitFor(() -> false, 1000);
        click(R.id.callingModeView);
        Device.waitFor(() -> false, 1000);
        System.out.println("PROBE front " + Device.front());
        dump();
        if (Device.front() instanceof CallingModeActivity) {
            click(R.id.callingModeAdvancedOptions);
            Device.waitFor(() -> false, 1000);
        }
        screen(CallingModeAdvancedOptionsActivity.class);
        dump();
        click(R.id.callingModeAdvancedOptionsCallback);
        Device.waitFor(() -> false, 500);
        dump();
        while (!(Device.front() instanceof MainActivity)) {
            Device.front().onBackPressed();
            Device.settle();
        }
        click(R.id.activityMainFab);
        for (char digit : "2425550177".toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
        click(R.id.ctd_call);
        Device.waitFor(() -> false, 3000);
        System.out.println("PROBE front " + Device.front());
        dump();
        System.out.println("PROBE ctd " + CommPortalServer.current().subscriber(ALICE).liveCtdCall());
        Device.waitFor(() -> false, 3000);
        System.out.println("PROBE front " + Device.front());
        dump();
        System.out.println("PROBE ctd " + CommPortalServer.current().subscriber(ALICE).liveCtdCall());
    }
}
