package com.cysadex.login.frontend;

import android.webkit.WebView;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.global.frontend.LandingPageActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The start's EULA branch: a user who took the signup terms but not the app EULA must accept it. */
public class EulaTest extends JobTestBase {
    @Test
    public void eulaDeclinedThenAccepted() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Signup", true);
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(TermsActivity.class);
        System.out.println("TERMS " + Device.visibleText() + " buttons " + view(R.id.acceptDeclineButtons).getVisibility());
        click(R.id.declineButton);
        System.out.println("AFTER DECLINE " + Device.front());
        screen(LandingPageActivity.class);
        click(R.id.loginButton);
        screen(TermsActivity.class);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        System.out.println("PREFS " + Constants.getBoolean(Constants.PREF_AGREED_EULA, false));
    }
}
