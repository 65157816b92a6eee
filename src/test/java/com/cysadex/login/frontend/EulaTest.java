/*
 * Sets the signup-agreed flag first, so the start goes down the EULA-only path to TermsActivity.
 * The test declines once and checks that the EULA flag stays false, then accepts, reaches
 * LoginActivity and checks that the flag is set.
 */
package com.cysadex.login.frontend;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.host.Device;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start's EULA branch: a user who took the signup terms but not the app EULA must accept it. */
public class EulaTest extends JobTestBase {
    @Test
    public void eulaDeclinedThenAccepted() {
        Constants.putBoolean(Constants.PREF_AGREED_SIGNUP, true);
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(TermsActivity.class);
        // Declining returns to the landing page, and the next tap on login shows the terms screen
        // again.
        click(R.id.declineButton);
        screen(LandingPageActivity.class);
        assertFalse(Constants.getBoolean(Constants.PREF_AGREED_EULA, false));

        click(R.id.loginButton);
        screen(TermsActivity.class);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        assertTrue(Constants.getBoolean(Constants.PREF_AGREED_EULA, false));
    }
}
