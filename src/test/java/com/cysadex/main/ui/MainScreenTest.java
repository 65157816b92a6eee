/*
 * Logs in through loginToMainScreen and checks that the bottom tabs, the Phone tab's badge and the
 * toolbar status icon match the subscriber's class of service on the CommPortal stub. It then
 * replaces the subscribed mashups on the stub, refreshes from the Settings toolbar menu and waits
 * for the tab list to lose Meetings.
 */
package com.cysadex.main.ui;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.host.Device;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends MainScreenSteps {
    @Test
    public void tabsBadgesAndStatusFollowTheClassOfService() {
        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        MainActivity main = loginToMainScreen("2425550100", "alice2024");
        assertEquals(Arrays.asList("Contacts", "Phone", "Chats", "Meetings"), tabTitles());
        // Unread voice/video messages plus missed calls from Alice's stand-in data.
        assertTrue(Device.waitFor(() -> "4".equals(badge(1)), 10000));
        // The background resource the status icon was built from tells which status is shown, here
        // available.
        assertEquals(R.drawable.settings_status_available_bkg,
                shadowOf(main.findViewById(R.id.mainToolbarStatusIcon).getBackground()).getCreatedFromResId());

        // The operator takes meetings away; the user refreshes in Settings and comes back to fewer tabs.
        alice.setClassOfService("SubscribedMashups", List.of("Accession[CI+CJ+CTD+ECM+Vid+VVM+IM+GroupIM+SMS+CH+CT+TWC]"));
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        ((Toolbar) view(R.id.newSettingsToolbar)).getMenu().performIdentifierAction(R.id.settings_refresh, 0);
        // Settling lets the refresh finish before the test goes back to the main screen.
        Device.settle();
        Device.front().onBackPressed();
        screen(MainActivity.class);
        assertTrue("tabs " + tabTitles(), Device.waitFor(
                () -> Arrays.asList("Contacts", "Phone", "Chats").equals(tabTitles()), 20000));
    }
}
