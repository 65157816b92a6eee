package com.cysadex.meeting;

import android.content.Intent;
import android.net.Uri;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.StandInMeetingActivity;

import static org.junit.Assert.assertTrue;

/** Join by ID (once mistyped, once a made-up link name), leave for the main screen, its meeting bar back in, leave; join by link. */
public class JoinMeetingTest extends MeetingJobTestBase {
    @Test
    public void joinByIdAndByLink() {
        mainScreen();
        meetingsTab();
        press(R.id.join_meeting_button);
        screen(JoinMeetingActivity.class);
        // The toolbar is drawn at the top, the entry below it
        int[] bar = new int[2], entry = new int[2];
        view(R.id.join_meeting_toolbar).getLocationOnScreen(bar);
        view(R.id.meeting_id_entry).getLocationOnScreen(entry);
        assertTrue("toolbar not above the entry", bar[1] + view(R.id.join_meeting_toolbar).getHeight() <= entry[1]);
        type(R.id.meeting_id_entry, "12345");
        press(R.id.join_meeting_button);
        assertTrue(Device.waitFor(() -> "Could not join the meeting: The meeting ID is not correct."
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A personal link name that no meeting holds is refused as well
        ShadowToast.reset();
        type(R.id.meeting_id_entry, "86420-x");
        assertTrue(Device.waitFor(() -> view(R.id.join_meeting_button).isEnabled(), 10000));
        press(R.id.join_meeting_button);
        assertTrue(Device.waitFor(() -> "Could not join the meeting: The meeting ID is not correct."
                .equals(ShadowToast.getTextOfLatestToast()), 10000));

        type(R.id.meeting_id_entry, "987654321");
        assertTrue(Device.waitFor(() -> view(R.id.join_meeting_button).isEnabled(), 10000));
        press(R.id.join_meeting_button);
        screen(StandInMeetingActivity.class);
        waitForText("Meeting 987654321");

        // Back to the main screen: its bar leads back into the meeting
        Device.front().onBackPressed();
        screen(MainActivity.class);
        waitForText("Meeting in progress");
        press(R.id.callAvailableBar);
        screen(StandInMeetingActivity.class);
        tapText("Leave meeting");
        screen(MainActivity.class);
        assertTrue("meeting bar still shown", Device.waitFor(() -> !view(R.id.callAvailableBar).isShown(), 10000));
        assertTrue("no Join button", Device.waitFor(() -> view(R.id.join_meeting_button).isShown(), 10000));

        // A meeting link opens the app, which joins the link's meeting at once for a logged-in user
        Device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/j/5550001234"))
                .setClass(Device.app(), SplashScreenActivity.class));
        screen(StandInMeetingActivity.class);
        waitForText("Meeting 555 000 1234");
    }
}
