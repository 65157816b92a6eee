package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;

import com.cysadex.JobTestBase;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;

/** The launcher takes a new user to the landing page, a logged-in user straight to the main screen. */
public class StartTest extends JobTestBase {
    @Test
    public void newUserGoesToLandingPageAndLoggedInUserToMainScreen() {
        // A new user: landing page, signup terms, login (as JobTestBase.login goes), then the tutorial.
        MainActivity main = loginToMain("2425550100", "alice2024");

        // The user leaves the app and opens it again from the launcher.
        main.onBackPressed();
        Device.settle();
        Device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(Device.app(), SplashScreenActivity.class)));
        assertNotSame(main, screen(MainActivity.class));
    }
}
