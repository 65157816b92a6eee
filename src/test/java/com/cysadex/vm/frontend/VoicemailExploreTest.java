package com.cysadex.vm.frontend;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class VoicemailExploreTest extends JobTestBase {
    static TextView withText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void tapText(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : Device.front().getWindow().getDecorView();
        TextView t = withText(root, text);
        if (t == null) throw new AssertionError("no '" + text + "' in " + Device.visibleText());
        Device.tap(t);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        com.cysadex.log.Logger.setUpgradeDebugLogsFromPrefs(true);
        login("2425550100", "alice2024");
        screen(TutorialActivity.class);
        click(R.id.tutorialCloseButton);
        screen(MainActivity.class);
        Device.waitFor(() -> Device.visibleText().contains("Later"), 10000);
        tapText("Later");
        System.out.println("TEXT1: " + Device.visibleText());
        tapText("Phone");
        Device.waitFor(() -> false, 2000);
        System.out.println("TEXT2: " + Device.visibleText());
        tapText("Voicemail");
        Device.waitFor(() -> false, 5000);
        System.out.println("TEXT3: " + Device.visibleText());
        Device.screenshot(new java.io.File("target/explore-main.png"));
    }
}
