package com.cysadex.call.frontend;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The far end's audio stops reaching us during a call; when the call ends the call quality
 * screen tells of the gap and calls the number back.
 */
public class CallQualityTest extends CallTestBase {
    @Test
    public void audioGapReportedAndCalledBack() throws Exception {
        aliceOnMain();
        keyIn(BOB);
        click(R.id.ctd_call);
        screen(InAudioCallActivity.class);
        int bob = calls().get(0).getCallId();
        assertTrue("connected", callState(bob, 5));

        farEnd("silence");
        assertTrue("no audio noticed", Device.waitFor(() -> !hasAudio(), 20000));
        click(R.id.hangupButton);
        assertTrue("ended", callState(bob, 6));

        screen(CallQualityActivity.class);
        until("gap told", () -> Device.visibleText().contains(
                Device.app().getString(R.string.call_quality_lost_audio_short_term)));
        until("call back offered", () -> view(R.id.call_back_button).isShown()
                && Device.visibleText().contains(Device.app().getString(R.string.call_quality_call_back)));
        click(R.id.call_back_button);
        screen(InAudioCallActivity.class);
        until("called back", () -> calls().size() == 1 && Device.visibleText().contains("Bob Baker"));
        click(R.id.hangupButton);
        until("no calls left", () -> calls().isEmpty());
    }

    /** Whether the app still counts the call as having audio (its stats timer judges it). */
    private static boolean hasAudio() {
        return org.robolectric.util.ReflectionHelpers.getField(calls().get(0), "mHasAudio");
    }
}
