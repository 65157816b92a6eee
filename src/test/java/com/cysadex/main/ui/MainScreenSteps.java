package com.cysadex.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps the main-screen and call-manager jobs share: a user logged in and on the main screen. */
public abstract class MainScreenSteps extends JobTestBase {
    /** Logs in from the app's start, closes the tutorial and answers "Later" to a password-expiry warning. */
    protected static MainActivity loginToMainScreen(String number, String password) {
        login(number, password);
        screen(TutorialActivity.class);
        click(R.id.tutorialCloseButton);
        MainActivity main = screen(MainActivity.class);
        Device.waitFor(() -> tabTitles().size() > 1, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            Device.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        return main;
    }

    /** The titles of the bottom navigation's tabs, in order. */
    protected static List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        View nav = Device.front().findViewById(R.id.bottomNavigation);
        if (nav == null || nav.getVisibility() != View.VISIBLE) {
            return titles;
        }
        ViewGroup bar = (ViewGroup) nav;
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView title = bar.getChildAt(i).findViewById(R.id.bottom_navigation_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The badge text on a bottom-navigation tab ("" when none shows). */
    protected static String badge(int position) {
        ViewGroup cell = (ViewGroup) ((ViewGroup) Device.front().findViewById(R.id.bottomNavigation)).getChildAt(position);
        TextView badge = (TextView) cell.getChildAt(cell.getChildCount() - 1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Waits up to 20 s for text to show on the front screen. */
    protected static boolean shows(String text) {
        return Device.waitFor(() -> Device.visibleText().contains(text), 20000);
    }
}
