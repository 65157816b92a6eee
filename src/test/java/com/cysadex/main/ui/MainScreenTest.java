package com.cysadex.main.ui;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends MainScreenSteps {
    @Test
    public void mainScreen() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = loginToMainScreen("2425550100", "alice2024");
        Device.waitFor(() -> false, 5000);
        System.out.println("TABS " + tabTitles() + " badge " + badge(1));
        System.out.println("STATUS " + shadowOf(main.findViewById(R.id.mainToolbarStatusIcon).getBackground()).getCreatedFromResId()
            + " dnd=" + R.drawable.settings_status_dnd_bkg + " av=" + R.drawable.settings_status_available_bkg);
        Device.tap(Device.front().findViewById(R.id.bottomNavigation).findViewById(R.id.bottom_navigation_item_title));
        ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) main.findViewById(R.id.bottomNavigation)).setCurrentItem(1);
        Device.settle();
        click(R.id.activityMainFab);
        for (char c : "2425550122".toCharArray()) {
            int id = main.getResources().getIdentifier("ctd_" + c, "id", main.getPackageName());
            click(id);
        }
        click(R.id.ctd_call);
        Device.waitFor(() -> false, 5000);
        System.out.println("FRONT1 " + Device.front() + "\n" + Device.visibleText());
        Device.front().onBackPressed();
        Device.waitFor(() -> false, 3000);
        System.out.println("FRONT2 " + Device.front() + "\n" + Device.visibleText());
    }
}
