package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.IncomingOutgoingSignupActivity;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** J1: the launcher takes a new user to the signup terms and login, a logged-in user to the main screen. */
public class StartTest extends JobTestBase {
    @Test
    public void newUserGoesToLoginAndLoggedInUserToMainScreen() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity first = start();
        System.out.println("FIRST " + first + " " + Device.visibleText());
        click(R.id.loginButton);
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        type(R.id.number_entry_box, "2425550100");
        type(R.id.password_entry_box, "alice2024");
        click(R.id.loginButton);
        MainActivity main = pastTutorial();

        // The user leaves the app and opens it again from the launcher.
        Device.front().onBackPressed();
        Device.settle();
        System.out.println("AFTERBACK " + Device.front());
        Device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(Device.app(), SplashScreenActivity.class)));
        System.out.println("RELAUNCH " + Device.front());
        MainActivity again = screen(MainActivity.class);
        assertNotSame(main, again);
    }
}
