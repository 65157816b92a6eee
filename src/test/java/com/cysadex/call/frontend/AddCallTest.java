package com.cysadex.call.frontend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cysadex.call.TrackedCall;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** J11: a second call added from the in-call screen's dialer, the two swapped and back, then merged and ended. */
public class AddCallTest extends CallTestBase {
    private static final String DAN = "2425550177";

    @Test
    public void addSwapAndMerge() throws Exception {
        aliceOnMain();
        keyIn(BOB);
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        int bob = calls().get(0).getCallId();
        assertTrue("connected", callState(bob, 5));

        until("add call enabled", () -> view(R.id.addTransferButton).isEnabled());
        click(R.id.addTransferButton);
        screen(AddCallActivity.class);
        until("first call held", () -> pjsua().isHeld(bob));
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
        for (char digit : DAN.toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
        click(R.id.ctd_call);
        until("second call", () -> calls().size() == 2);
        int dan = other(bob);
        assertTrue("second connected", callState(dan, 5));
        screen(InAudioCallActivity.class);

        until("swap shown", () -> view(R.id.swap_calls_wrapper).isShown());
        click(R.id.swap_calls_wrapper);
        until("swapped", () -> pjsua().isHeld(dan) && !pjsua().isHeld(bob));
        // Swapped back: the first call waits on hold to be merged with the new one.
        click(R.id.swap_calls_wrapper);
        until("swapped back", () -> pjsua().isHeld(bob) && !pjsua().isHeld(dan));

        until("merge enabled", () -> view(R.id.mergeCallsButton).isShown() && view(R.id.mergeCallsButton).isEnabled());
        click(R.id.mergeCallsButton);
        until("merged", () -> !pjsua().isHeld(dan) && !pjsua().isHeld(bob) && merged());

        click(R.id.hangupButton);
        until("both ended", () -> calls().isEmpty());
        screen(MainActivity.class);
    }

    private static int other(int id) {
        return calls().get(0).getCallId() == id ? calls().get(1).getCallId() : calls().get(0).getCallId();
    }

    private static boolean merged() {
        for (TrackedCall call : calls()) {
            if (ReflectionHelpers.getField(call, "mMergedCall") == null) {
                return false;
            }
        }
        return true;
    }
}
