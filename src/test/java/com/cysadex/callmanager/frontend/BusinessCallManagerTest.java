package com.cysadex.callmanager.frontend;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BusinessCallManagerTest extends MainScreenSteps {
    @Test
    public void businessCallManager() throws Exception {
        ShadowLog.stream = System.out;
        Subscriber bob = CommPortalServer.current().subscriber("2425550111");
        loginToMainScreen("2425550111", "bob2024pw");
        System.out.println("MAIN\n" + Device.visibleText());
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callManagerView);
        Device.waitFor(() -> false, 3000);
        System.out.println("BCM\n" + Device.visibleText());
        Device.tap(Device.front().findViewById(R.id.bcm_dnd_selector).findViewById(R.id.call_manager_status_row));
        Device.waitFor(() -> false, 5000);
        System.out.println("BCM2\n" + Device.visibleText());
        System.out.println("SERVER2 " + bob.data("SubscriberDoNotDisturb") + bob.data("SubscriberFMFM") + bob.data("SubscriberUncondCallForw"));
        Device.tap(Device.front().findViewById(R.id.ring_all_phones_together_text).findViewById(R.id.call_manager_status_row));
        Device.waitFor(() -> false, 5000);
        System.out.println("BCM3\n" + Device.visibleText());
        System.out.println("SERVER3 " + bob.data("SubscriberDoNotDisturb") + bob.data("SubscriberFMFM") + bob.data("SubscriberUncondCallForw"));
    }
}
