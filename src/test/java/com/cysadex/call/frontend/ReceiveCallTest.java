package com.cysadex.call.frontend;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An incoming call rejected on the lock screen, one answered, and a waiting second call taken. */
public class ReceiveCallTest extends CallTestBase {
    @Test
    public void rejectAnswerAndTakeWaitingCall() throws Exception {
        aliceOnMain();

        farEnd("incoming " + DAN + " Dan Diver");
        SingleCallAnswerLockScreen ringing = screen(SingleCallAnswerLockScreen.class);
        until("caller shown", () -> Device.visibleText().contains("Dan Diver"));
        // A slide let go halfway does nothing: the call still rings.
        slide(R.id.declineTrack, 0.4f);
        assertFalse(ringing.isFinishing());
        assertEquals(1, calls().size());
        slide(R.id.declineTrack);
        until("rejected", () -> calls().isEmpty() && ringing.isFinishing());
        screen(MainActivity.class);

        farEnd("incoming " + BOB + " Bob Baker");
        SingleCallAnswerLockScreen bob = screen(SingleCallAnswerLockScreen.class);
        slide(R.id.answerTrack);
        screen(InAudioCallActivity.class);
        int first = calls().get(0).getCallId();
        assertTrue("connected", callState(first, 5));
        until("lock screen gone", bob::isFinishing);

        farEnd("incoming " + DAN + " Dan Diver");
        screen(CallWaitingAnswerLockScreen.class);
        until("waiting caller shown", () -> Device.visibleText().contains("Dan Diver"));
        click(R.id.cw_hold_and_answer_button);
        until("second call", () -> calls().size() == 2);
        int second = calls().get(0).getCallId() == first ? calls().get(1).getCallId() : calls().get(0).getCallId();
        assertTrue("second connected", callState(second, 5));
        until("first held", () -> pjsua().isHeld(first));
        screen(InAudioCallActivity.class);

        // A third call dialled with both up is refused at the limit, and the call in use stays off hold.
        Device.front().onBackPressed();
        screen(MainActivity.class);
        keyIn("2425550133");
        click(R.id.ctd_call);
        assertTrue(toast(R.string.call_maximum_number_of_calls));
        assertEquals(2, calls().size());
        assertFalse("call in use held", Device.waitFor(() -> pjsua().isHeld(second), 3000));
    }
}
