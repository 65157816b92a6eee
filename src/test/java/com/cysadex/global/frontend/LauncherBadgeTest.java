/*
 * Fakes a home-screen launcher that takes icon badge counts by broadcast, then logs in. It checks
 * that the app broadcasts its count to that launcher, first at login and again after a voicemail
 * is added on the stub server. counts() scans every broadcast Robolectric recorded and keeps only
 * the counter action addressed to this app's package.
 */
package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cysadex.host.Device;
import com.cysadex.main.ui.MainScreenSteps;
import com.cysadex.stubs.cp.CommPortalServer;
import com.cysadex.stubs.cp.Subscriber;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LauncherBadgeTest extends MainScreenSteps {
    /**
     * These are the package and action the fake launcher is registered under; counts() matches
     * broadcasts by the action.
     */
    static final String LAUNCHER = "com.anddoes.launcher", COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    /** The counts the app has sent to the launcher for its own icon, in order. */
    static List<Integer> counts() {
        List<Integer> counts = new ArrayList<>();
        for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
            if (COUNTER_CHANGED.equals(i.getAction()) && Device.app().getPackageName().equals(i.getStringExtra("package"))) {
                // -1 stands for a broadcast that carries no count extra.
                counts.add(i.getIntExtra("count", -1));
            }
        }
        // The counts are kept in send order with repeats, so the checks use contains and accept
        // earlier counts as well.
        return counts;
    }

    @Test
    public void unheardMessagesShowOnTheLauncherIcon() {
        // The phone's home screen is a launcher that takes badge counts by broadcast.
        PackageManager pm = Device.app().getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = LAUNCHER;
        launcher.applicationInfo = new ApplicationInfo();
        launcher.applicationInfo.packageName = LAUNCHER;
        // The launcher package is installed with its application info filled in, then given a home
        // activity and a receiver below.
        spm.installPackage(launcher);
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Launcher");
        spm.addActivityIfNotPresent(home);
        // MAIN with the HOME and DEFAULT categories lets this activity resolve as the phone's home
        // screen.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(home, homeFilter);
        ComponentName counter = new ComponentName(LAUNCHER, LAUNCHER + ".CounterReceiver");
        spm.addReceiverIfNotPresent(counter);
        // The receiver is registered for the counter action, so broadcasts with that action have
        // somewhere to go.
        spm.addIntentFilterForReceiver(counter, new IntentFilter(COUNTER_CHANGED));

        Subscriber alice = CommPortalServer.current().subscriber("2425550100");
        loginToMainScreen("2425550100", "alice2024");
        assertTrue("counts " + counts(), Device.waitFor(() -> counts().contains(4), 20000));

        alice.addVoicemail("2425550122", "Carol Conch", 12, false, false);
        // One more voicemail raises the expected count from 4 to 5.
        assertTrue("counts " + counts(), Device.waitFor(() -> counts().contains(5), 30000));
    }
}
