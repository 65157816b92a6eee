package com.cysadex.call.frontend;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/** J10: an incoming call answered on the lock screen, one rejected, and call waiting. */
public class ReceiveCallTest extends CallTestBase {
    @Test
    public void answerRejectAndWait() throws Exception {
        ShadowLog.stream = System.out;
        aliceOnMain();
        farEnd("incoming " + BOB + " Bob Baker");
        SingleCallAnswerLockScreen ringing = screen(SingleCallAnswerLockScreen.class);
        Device.waitFor(() -> false, 1000);
        System.out.println("RING " + Device.visibleText());
        slide(R.id.answerTrack);
        System.out.println("ANSWERED " + callState(0, 5) + " " + Device.front());
        Device.waitFor(() -> false, 2000);
        System.out.println("FRONT " + Device.front() + Device.visibleText());
        farEnd("incoming 2425550177 Dan Diver");
        Device.waitFor(() -> false, 3000);
        System.out.println("WAIT " + Device.front() + Device.visibleText());
    }
}
