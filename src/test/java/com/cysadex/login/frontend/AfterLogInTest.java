/*
 * Takes a second subscriber from login through the onboarding screens to MainActivity on a device
 * that reports telephony. It then checks what several parts of the app stored: the use counter in
 * the rating preferences, the mobile number in Constants, the PPS data and username in the
 * SipStore from Koin, and the SIP manager's registration state, read by reflection. Each
 * background result is polled with Device.waitFor.
 */
package com.cysadex.login.frontend;

import android.content.pm.PackageManager;
import android.view.View;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.App;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pps.SipStore;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After login the SIP settings come from PPS and SIP registers; the onboarding screens follow. */
public class AfterLogInTest extends JobTestBase {
    @Test
    public void provisionsRegistersAndOnboards() {
        // This is set before login, so the app sees a device with telephony from the start.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        login("2425550111", "bob2024pw");
        screen(ConfigureBusinessSimActivity.class);
        // Declining the business SIM leads to the mobile-number entry screen, and the number typed
        // there is checked in Constants later.
        click(R.id.notUsingBusinessSimButton);
        screen(MobileNumberEntryActivity.class);
        type(R.id.mobileNumberEditText, "2425557788");
        click(R.id.continueButton);
        screen(TutorialActivity.class);
        click(R.id.tutorialCloseButton);
        screen(MainActivity.class);
        // The first day of use is counted, and no rating is asked for yet.
        assertTrue(Device.waitFor(() -> Device.app().getSharedPreferences(NotificationChecker.RATING_PREF_NAME, 0).getInt("useCount", 0) == 1, 10000));
        // After one counted day of use, the rating entry in the toolbar stays hidden.
        assertEquals(View.GONE, Device.front().findViewById(R.id.toolbarRating).getVisibility());

        assertEquals("2425557788", Constants.getString("mobilenumber", ""));
        // The store comes from Koin. Its PPS data and CommPortal username show that provisioning
        // ran for the number that logged in.
        SipStore store = KoinJavaComponent.get(SipStore.class);
        assertNotNull(store.getPPSData());
        assertEquals("2425550111", store.getCPUsername());
        // registrationState is a private field, so it is read by reflection and turned into text
        // to compare with "ACTIVE" whatever its type. The wait allows for registration finishing
        // in the background.
        assertTrue(Device.waitFor(() -> "ACTIVE".equals(String.valueOf((Object) ReflectionHelpers.getField(
                App.getEngineContextInterface().getSipManager(), "registrationState"))), 10000));
    }
}
