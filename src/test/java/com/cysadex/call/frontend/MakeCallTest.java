package com.cysadex.call.frontend;

import android.media.AudioManager;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A VoIP call from the dialer, and the in-call screen's mute, speaker, hold, keypad, timer and end;
 * on a 320 dp phone with its font size at 1.3, where each button's label shows whole and each row is level.
 */
public class MakeCallTest extends CallTestBase {
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void callFromDialer() throws Exception {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.setFontScale(1.3f);
        aliceOnMain();

        // A number too long to be one: the app refuses it and the dialer stays.
        keyIn("242555011124255501112425550111242");
        click(R.id.ctd_call);
        assertTrue(toast(R.string.call_very_long_number));
        assertTrue(calls().isEmpty());
        // The call screen finishes once the refusal is back from the service, after its toast.
        screen(MainActivity.class);
        until("call button enabled again", () -> view(R.id.ctd_call).isEnabled());

        Device.front().findViewById(R.id.ctd_delete).performLongClick();
        for (char digit : BOB.toCharArray()) {
            click(Device.app().getResources().getIdentifier("ctd_" + digit, "id", Device.app().getPackageName()));
        }
        click(R.id.ctd_call);
        InAudioCallActivity screen = screen(InAudioCallActivity.class);
        assertTrue(Device.visibleText(), Device.visibleText().contains("Bob Baker"));
        assertTrue("connected", callState(0, 5));
        until("timer runs", () -> ((TextView) view(R.id.callTime)).getText().toString().matches("0:0[1-9]"));
        for (int id : new int[] {R.id.topButtonRow, R.id.bottomButtonRow}) {
            ViewGroup row = view(id);
            for (int i = 0; i < row.getChildCount(); i++) {
                Layout label = ((TextView) row.getChildAt(i)).getLayout();
                assertEquals(label.getText() + " whole", label.getText().length(), label.getLineEnd(0));
                assertEquals(label.getText() + " level", row.getChildAt(0).getTop(), row.getChildAt(i).getTop());
            }
        }

        click(R.id.muteButton);
        until("muted", () -> pjsua().isMute(0));
        click(R.id.muteButton);
        until("unmuted", () -> !pjsua().isMute(0));

        click(R.id.speakerButton);
        until("speaker", () -> Device.app().getSystemService(AudioManager.class).isSpeakerphoneOn());

        click(R.id.holdButton);
        until("held", () -> pjsua().isHeld(0));
        click(R.id.holdButton);
        until("resumed", () -> !pjsua().isHeld(0));

        click(R.id.keypadButton);
        // A tap that lands as the call's server events rebuild the button rows is lost, as on a phone: tap again.
        if (!Device.waitFor(() -> screen.mDTMFWindow.isShowing(), 2000)) {
            click(R.id.keypadButton);
        }
        dtmf(screen, "1");
        dtmf(screen, "#");
        assertEquals("1#", screen.mDialedNumber.getText().toString());

        click(R.id.hangupButton);
        assertTrue("ended", callState(0, 6));
        screen(MainActivity.class);
        until("no calls left", () -> calls().isEmpty());
    }
}
