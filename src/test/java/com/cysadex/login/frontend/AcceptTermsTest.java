/*
 * Starts the app from scratch and goes through the signup terms screen, where accept works only
 * after both boxes are ticked. It then logs in and opens the EULA again from Settings. The
 * agreement flags are read from Constants to check what accepting stored. eulaLinksOpened counts
 * the browser intents recorded by Device.elsewhere, so the count is one after the first EULA link
 * and two after the second.
 */
package com.cysadex.login.frontend;

import android.content.Intent;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.settings.frontend.SettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The signup terms and the EULA accepted; the EULA read again from Settings. */
public class AcceptTermsTest extends JobTestBase {
    @Test
    public void acceptsSignupTermsAndReadsEulaFromSettings() {
        start();
        click(R.id.loginButton);
        // Tapping login first asks for permissions, and granting them lets the terms screen open.
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        // With only one of the two boxes ticked the terms cannot be accepted.
        click(R.id.incomingView);
        // While accept is disabled, a click on it leaves the same screen in front and stores no
        // EULA flag.
        assertFalse(view(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        assertTrue(Device.front() instanceof IncomingOutgoingSignupActivity);
        assertFalse(Constants.getBoolean(Constants.PREF_AGREED_EULA, false));

        // The EULA opens in the browser.
        click(R.id.showAppTermsView);
        assertEquals(1, eulaLinksOpened());

        // Ticking the second box enables accept. Accepting stores both the signup flag and the
        // EULA flag and leads to the login screen.
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        assertTrue(Constants.getBoolean(Constants.PREF_AGREED_SIGNUP, false));
        assertTrue(Constants.getBoolean(Constants.PREF_AGREED_EULA, false));

        type(R.id.number_entry_box, "2425550100");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        pastTutorial();
        // Only one of the two profile buttons is shown, and the test clicks whichever one that is.
        click(view(R.id.profileInToolbarButton).isShown() ? R.id.profileInToolbarButton : R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.appTermsView);
        assertEquals(2, eulaLinksOpened());
    }

    /**
     * Counts every view intent sent out of the app to the local server address, including intents
     * from earlier steps, so the result is a running total.
     */
    private static long eulaLinksOpened() {
        return Device.elsewhere().stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData().toString().startsWith("https://localhost:18443/")).count();
    }
}
