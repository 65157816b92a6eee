package com.cysadex.login.frontend;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.settings.frontend.SettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the signup terms and the EULA accepted; the EULA read again from Settings. */
public class AcceptTermsTest extends JobTestBase {
    @Test
    public void acceptsSignupTermsAndReadsEulaFromSettings() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        start();
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        System.out.println("SIGNUP " + Device.visibleText());
        click(R.id.incomingView);
        System.out.println("ACCEPT enabled " + view(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        System.out.println("AFTER accept with one box " + Device.front());

        click(R.id.showAppTermsView);
        System.out.println("ELSEWHERE " + Device.elsewhere());
        System.out.println("FRONT " + Device.front());

        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        System.out.println("PREFS " + Constants.getBoolean(Constants.PREF_AGREED_EULA, false));
        type(R.id.number_entry_box, "2425550100");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        pastTutorial();

        click(view(R.id.profileInToolbarButton).isShown() ? R.id.profileInToolbarButton : R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        System.out.println("SETTINGS " + Device.visibleText());
        click(R.id.appTermsView);
        System.out.println("ELSEWHERE2 " + Device.elsewhere());
    }
}
