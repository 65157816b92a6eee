/*
 * Drives two calls through the in-call screen with the CallTestBase helpers: one dialled, a second
 * added, then swapped, with each swap checked against both the native stack's hold flags and the
 * screen's mHeldCallId. It then merges the two and ends both with one hang-up.
 */
package com.cysadex.call.frontend;

import com.cysadex.call.TrackedCall;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** A second call added from the in-call screen's dialer, the two swapped and back, then merged and ended. */
public class AddCallTest extends CallTestBase {
    @Test
    public void addSwapAndMerge() throws Exception {
        aliceOnMain();
        keyIn(BOB);
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        // Only one call exists yet, so the first tracked call is Bob's.
        int bob = calls().get(0).getCallId();
        assertTrue("connected", callState(bob, 5));

        addCall(DAN);
        until("second call", () -> calls().size() == 2);
        // The test does not rely on the order of the two calls; other picks whichever id is not
        // Bob's.
        int dan = other(bob);
        assertTrue("second connected", callState(dan, 5));
        screen(InAudioCallActivity.class);

        until("swap shown", () -> view(R.id.swap_calls_wrapper).isShown());
        click(R.id.swap_calls_wrapper);
        until("swapped", () -> pjsua().isHeld(dan) && !pjsua().isHeld(bob)
                && ((InAudioCallActivity) Device.front()).mHeldCallId == dan);
        // Swapped back: the first call waits on hold to be merged with the new one.
        click(R.id.swap_calls_wrapper);
        until("swapped back", () -> pjsua().isHeld(bob) && !pjsua().isHeld(dan)
                && ((InAudioCallActivity) Device.front()).mHeldCallId == bob);

        until("merge enabled", () -> view(R.id.mergeCallsButton).isShown() && view(R.id.mergeCallsButton).isEnabled());
        click(R.id.mergeCallsButton);
        // Merged means neither call is held and each tracked call has its mMergedCall field set.
        until("merged", () -> !pjsua().isHeld(dan) && !pjsua().isHeld(bob) && merged());

        click(R.id.hangupButton);
        until("both ended", () -> calls().isEmpty());
        screen(MainActivity.class);
    }

    /**
     * Reads the private mMergedCall field by reflection; an empty call list gives true.
     */
    private static boolean merged() {
        for (TrackedCall call : calls()) {
            if (ReflectionHelpers.getField(call, "mMergedCall") == null) {
                return false;
            }
        }
        return true;
    }
}
