package com.cysadex.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.CallingModeActivity;
import com.cysadex.settings.frontend.CallingModeAdvancedOptionsActivity;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/** The calls jobs start on the main screen: logged in, past the first-run screens. */
public abstract class CallsJobTestBase extends JobTestBase {
    protected static final String ALICE = "2425550100";
    private static File control;

    @BeforeClass
    public static void sipControl() throws IOException {
        control = File.createTempFile("sip-control", ".txt");
        control.deleteOnExit();
        System.setProperty("sip.stub.control", control.getAbsolutePath());
    }

    /** Asks the stand-in SIP stack for something from the far end: "incoming N [name]" or "hangup [id]". */
    protected static void farEnd(String line) throws IOException {
        try (FileWriter out = new FileWriter(control, true)) {
            out.write(line + "\n");
        }
    }

    /** Logs in and goes on to the main screen as a new user does (later for the password reminder, skip the tutorial). */
    protected static MainActivity mainScreen(String number, String password) {
        Activity first = login(number, password);
        if (first instanceof TutorialActivity) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Device.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
            }
            click(R.id.tutorialCloseButton);
        }
        return screen(MainActivity.class);
    }

    /** Settings, calling mode, advanced options: opens the advanced options screen from the main screen. */
    protected static void advancedOptions() {
        click(R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        click(R.id.callingModeView);
        screen(CallingModeActivity.class);
        click(R.id.callingModeAdvancedOptions);
        screen(CallingModeAdvancedOptionsActivity.class);
    }

    /** Settings, calling mode, advanced options: picks how outgoing calls are made (a radio button's id), then back to the main screen. */
    protected static void outgoingType(int radio) {
        advancedOptions();
        click(radio);
        // The buttons are labelled with the types' names.
        assertTrue(Device.visibleText().contains("Callback\nAlways ask\n"));
        while (!(Device.front() instanceof MainActivity)) {
            Device.front().onBackPressed();
            Device.settle();
        }
    }

    /** Opens the dialer from the Phone tab's button and keys in a number. */
    protected static void keyIn(String number) {
        click(R.id.activityMainFab);
        for (char digit : number.toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
    }

    /** Taps the bottom bar's tab whose title is shown as the text given. */
    protected static void tab(String title) {
        AHBottomNavigation bar = Device.find(Device.front().getWindow().getDecorView(), AHBottomNavigation.class);
        for (int i = 0; bar.getViewAtPosition(i) != null; i++) {
            if (title.equals(bar.getItem(i).getTitle(Device.app()))) {
                Device.tap(bar.getViewAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The view of the front screen (or the dialog in front) that shows this text. */
    protected static View text(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : Device.front().getWindow().getDecorView();
        View found = findText(root, text);
        if (found == null) throw new AssertionError("no \"" + text + "\" in " + Device.visibleText());
        return found;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses an item of the front screen's toolbar menu, as from its overflow. */
    protected static void menu(int id) {
        Toolbar bar = Device.find(Device.front().getWindow().getDecorView(), Toolbar.class);
        if (!bar.getMenu().performIdentifierAction(id, 0)) throw new AssertionError("menu item not taken");
        Device.settle();
    }

    /** Waits for this text to be shown. */
    protected static void waitText(String text) {
        if (!Device.waitFor(() -> Device.visibleText().contains(text), 20000)) {
            throw new AssertionError("waiting for \"" + text + "\", shown: " + Device.visibleText());
        }
    }

    /** For finding one's way: the front screen's views, with their ids and texts. */
    protected static void dump() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : Device.front().getWindow().getDecorView();
        System.out.println("SCREEN " + Device.front());
        dump(root, "");
    }

    private static void dump(View view, String indent) {
        if (!view.isShown()) return;
        String id = view.getId() > 0 ? safeName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(int id) {
        try {
            return Device.app().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toHexString(id);
        }
    }
}
