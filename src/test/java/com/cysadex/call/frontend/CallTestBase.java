package com.cysadex.call.frontend;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cysadex.JobTestBase;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.TrackedCall;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.BeforeClass;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Calls as a person makes and takes them, on a phone-sized screen. The far end is the stand-in SIP
 * stack: an incoming call or a far-end hang-up is asked of it through its control file.
 */
@Config(qualifiers = "w360dp-h760dp")
public abstract class CallTestBase extends JobTestBase {
    protected static final String ALICE = "2425550100";
    protected static final String BOB = "2425550111";
    protected static final String DAN = "2425550177";
    private static File control;

    @BeforeClass
    public static void sipControl() throws IOException {
        control = File.createTempFile("sip-control", ".txt");
        control.deleteOnExit();
        System.setProperty("sip.stub.control", control.getAbsolutePath());
    }

    /** Logs Alice in and goes on to the main screen: the expiry warning put off, the tutorial skipped. */
    protected static MainActivity aliceOnMain() {
        login(ALICE, "alice2024");
        screen(TutorialActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            Device.tap(dialog.findViewById(android.R.id.button2));
        }
        click(R.id.tutorialCloseButton);
        MainActivity main = screen(MainActivity.class);
        assertTrue("SIP registration", Device.waitFor(() -> registered(), 15000));
        return main;
    }

    /** Whether the app's SIP account is registered, as its status notification tells. */
    protected static boolean registered() {
        SoftphoneStatusIntent.SoftphoneStatusMailbox status =
                (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered();
        return status != null && status.getState() == RegistrationStateListener.RegistrationState.ACTIVE;
    }

    /** Opens the dialer from the Phone tab's button and keys in a number. */
    protected static void keyIn(String number) {
        click(R.id.activityMainFab);
        for (char digit : number.toCharArray()) {
            int id = Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName());
            click(id);
        }
    }

    /** Asks the stand-in SIP stack for something from the far end: "incoming N [name]" or "hangup [id]". */
    protected static void farEnd(String line) throws IOException {
        try (FileWriter out = new FileWriter(control, true)) {
            out.write(line + "\n");
        }
    }

    /** Waits for a toast with the text of the given string resource. */
    protected static boolean toast(int text) {
        String expected = Device.app().getString(text);
        return Device.waitFor(() -> ShadowToast.showedToast(expected), 5000);
    }

    /** Waits for a condition, failing with the message when it does not come. */
    protected static void until(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, Device.waitFor(condition, 10000));
    }

    protected static PJSUA pjsua() {
        return PJSUA.getInstanceOrNull();
    }

    /** The app's tracked calls. */
    protected static List<TrackedCall> calls() {
        CallManagerInterface manager = ReflectionHelpers.getField(pjsua(), "mCallManager");
        return manager.getCallList();
    }

    /** Waits for the native stack to report a call's state (5 connected, 6 ended). */
    protected static boolean callState(int id, int state) {
        return Device.waitFor(() -> pjsua() != null && pjsua().getCallState(id) == state, 10000);
    }

    /**
     * From the in-call screen, Add call: the call goes on hold and the add-call screen opens; its
     * dialer tab is chosen and the number keyed in and called.
     */
    protected static void addCall(String number) {
        until("add call enabled", () -> view(R.id.addTransferButton).isEnabled());
        int first = calls().get(0).getCallId();
        click(R.id.addTransferButton);
        // A tap that lands as the call's server events rebuild the button rows is lost, as on a phone: tap again.
        if (!Device.waitFor(() -> Device.front() instanceof AddCallActivity, 2000)) {
            click(R.id.addTransferButton);
        }
        screen(AddCallActivity.class);
        until("first call held", () -> pjsua().isHeld(first));
        until("tabs", () -> ((AHBottomNavigation) view(R.id.add_call_bottom_navigation)).getViewAtPosition(2) != null);
        Device.tap(((AHBottomNavigation) view(R.id.add_call_bottom_navigation)).getViewAtPosition(2));
        until("dialer page in view", () -> {
            // The screen is drawn frame by frame, which is when the pager's slide moves on.
            View root = view(R.id.add_call_view_pager).getRootView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            int[] at = new int[2];
            view(R.id.ctd_1).getLocationInWindow(at);
            return at[0] >= 0 && at[0] < view(R.id.add_call_view_pager).getWidth();
        });
        for (char digit : number.toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
        click(R.id.ctd_call);
    }

    /** The id of the other of two calls. */
    protected static int other(int id) {
        return calls().get(0).getCallId() == id ? calls().get(1).getCallId() : calls().get(0).getCallId();
    }

    /** Taps a key of the in-call DTMF keypad (a popup window over the call screen). */
    protected static void dtmf(AbstractInCallActivity screen, String digit) {
        DTMFButtonView key = findKey(screen.mDTMFWindow.getContentView(), digit);
        assertNotNull("no key " + digit, key);
        Device.tap(key);
    }

    private static DTMFButtonView findKey(View view, String digit) {
        if (view instanceof DTMFButtonView && digit.equals(((DTMFButtonView) view).getNumberValue())) {
            return (DTMFButtonView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DTMFButtonView found = findKey(((ViewGroup) view).getChildAt(i), digit);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
