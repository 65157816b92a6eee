/*
 * Checks that the Wi-Fi-only calling switch on the calling mode screen keeps its new state after
 * the user leaves that screen and opens it again from Settings.
 */
package com.cysadex.settings.frontend;


import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CallingModeTest extends MainScreenSteps {
    /**
     * Opens the calling mode screen from the current screen, waits up to 10 s for the switch to be
     * shown, and returns it; if the wait fails, the visible text is the failure message.
     */
    static SwitchSettingsView openWiFiOnlySwitch() {
        click(R.id.callingModeView);
        screen(CallingModeActivity.class);
        assertTrue(Device.visibleText(), Device.waitFor(() -> Device.front().findViewById(R.id.onlyMakeCallsOnWiFi).isShown(), 10000));
        return view(R.id.onlyMakeCallsOnWiFi);
    }

    @Test
    public void wiFiOnlyCallingIsKeptWhenTheScreenIsOpenedAgain() {
        loginToMainScreen("2425550100", "alice2024");
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        SwitchSettingsView wifiOnly = openWiFiOnlySwitch();
        boolean before = wifiOnly.isChecked();
        Device.tap(wifiOnly);
        assertEquals(!before, wifiOnly.isChecked());

        Device.front().onBackPressed();
        screen(SettingsActivity.class);
        SwitchSettingsView again = openWiFiOnlySwitch();
        // The state is waited for rather than read at once, since the reopened screen may load it
        // after it appears.
        assertTrue(Device.waitFor(() -> again.isChecked() == !before, 5000));
    }
}
