/*
 * Drives the app as Alice through four chat invitations Bob's client sends, checking each time the
 * screen shown and the hidden reply Bob gets. Order matters: Bob must be online and in Alice's
 * roster before she logs in, and Alice's presence is awaited before the first invitation. Each
 * case ends on the main screen before the next invitation is sent.
 */
package com.cysadex.meeting;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.MeetingInvitationActivity;

import org.json.JSONObject;
import org.junit.Test;
import android.content.Intent;
import android.net.Uri;

import com.cysadex.global.frontend.SplashScreenActivity;

import us.zoom.sdk.StandInMeetingActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Meeting invitations from Bob's chat client: one declined, one left to time out, one joined
 * and left, one dropped for a meeting link.
 */
public class MeetingInvitationTest extends MeetingJobTestBase {
    @Test
    public void declineLetLapseJoinAndDropInvitations() throws Exception {
        bobOnline();
        mainScreen();
        emptyMediaStore();
        aliceOnline();

        bobSends("Invite", "444555666", false);
        screen(MeetingInvitationActivity.class);
        waitForText("is inviting you to a meeting");
        press(R.id.meeting_cancel_text);
        // bobGets skips acknowledgements and other actions until a Reject about this meeting ID
        // arrives.
        JSONObject reply = bobGets("Reject", "444555666");
        assertFalse(reply.getBoolean("Timeout"));

        bobSends("Invite", "777888999", false);
        screen(MeetingInvitationActivity.class);
        // 5 × 60 × 1000 + 1000 = 301,000 ms moves the looper clock one second past five minutes,
        // by which time the test expects the invitation to have lapsed with Timeout set.
        pause(5 * 60 * 1000 + 1000);
        reply = bobGets("Reject", "777888999");
        assertTrue(reply.getBoolean("Timeout"));
        screen(MainActivity.class);

        bobSends("Invite", "777888999", false);
        screen(MeetingInvitationActivity.class);
        press(R.id.meeting_join_text);
        bobGets("Accept", "777888999");
        screen(StandInMeetingActivity.class);
        waitForText("Meeting 777888999");
        tapText("Leave meeting");
        screen(MainActivity.class);

        // Invited, Alice opens a meeting link instead: the invitation is dropped and its screen goes
        bobSends("Invite", "222333444", false);
        MeetingInvitationActivity invitation = screen(MeetingInvitationActivity.class);
        // setClass sends the link straight to the splash screen, so it is handled as if opened
        // from outside while the invitation is still up.
        Device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/j/5550001234"))
                .setClass(Device.app(), SplashScreenActivity.class));
        screen(StandInMeetingActivity.class);
        waitForText("Meeting 555 000 1234");
        assertTrue("invitation still showing", Device.waitFor(invitation::isFinishing, 10000));
    }
}
