package com.cysadex.meeting;

import android.content.ClipboardManager;
import android.content.Context;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.meeting.frontend.InviteMeetingParticipantsActivity;
import com.cysadex.stubs.cp.CommPortalServer;

import org.json.JSONArray;
import org.junit.Test;

import us.zoom.sdk.StandInMeetingActivity;

import static org.junit.Assert.assertEquals;

/**
 * J36: an ad-hoc meeting from the Meetings tab: its ID from CommPortal, its link shared, a name
 * that is no chat contact refused as an invitee, the meeting started.
 */
public class CreateMeetingTest extends MeetingJobTestBase {
    @Test
    public void createShareAndStartMeeting() throws Exception {
        mainScreen();
        meetingsTab();
        press(R.id.create_meeting_button);
        screen(InviteMeetingParticipantsActivity.class);

        tapText("Share link");
        drawn();
        org.junit.Assert.assertTrue(Device.waitFor(() -> view(R.id.copy_url_button).isEnabled(), 20000));
        press(R.id.copy_url_button);
        JSONArray made = new JSONArray(CommPortalServer.current().subscriber(ALICE).meetingsJson());
        String id = made.getJSONObject(made.length() - 1).getString("ID");
        ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://localhost/j/" + id, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        tapText("Chat contacts");
        drawn();
        type(R.id.contactEntryBox, "bob");
        press(R.id.invite_button);
        waitForText("bob is not one of your chat contacts and cannot be invited.");
        tapText("OK");
        type(R.id.contactEntryBox, "");
        press(R.id.invite_button);

        // With no one to wait for, the meeting starts at once
        screen(StandInMeetingActivity.class);
        waitForText("Meeting " + id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6));
    }
}
