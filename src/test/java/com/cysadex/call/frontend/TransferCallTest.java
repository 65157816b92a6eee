package com.cysadex.call.frontend;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** An attended transfer: a second call added, then the first caller put through to it. */
public class TransferCallTest extends CallTestBase {
    @Test
    public void attendedTransfer() throws Exception {
        aliceOnMain();
        keyIn(BOB);
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        int bob = calls().get(0).getCallId();
        assertTrue("connected", callState(bob, 5));

        addCall(DAN);
        until("second call", () -> calls().size() == 2);
        int dan = other(bob);
        assertTrue("second connected", callState(dan, 5));
        screen(InAudioCallActivity.class);

        until("transfer enabled", () -> view(R.id.completeTransferButton).isShown()
                && view(R.id.completeTransferButton).isEnabled());
        click(R.id.completeTransferButton);
        // The two far ends are joined to each other and both our calls end. The main thread is
        // busy meanwhile, as on a slow phone: the screen's update for the call left after the
        // first end and the "no calls" broadcast after the second both wait for it.
        for (int i = 0; i < 200 && !calls().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue("first ended", callState(bob, 6) || pjsua().getCallState(bob) == 0);
        until("both ended", () -> calls().isEmpty());
        screen(MainActivity.class);
    }
}
