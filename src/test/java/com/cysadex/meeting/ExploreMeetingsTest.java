package com.cysadex.meeting;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.meeting.frontend.InviteMeetingParticipantsActivity;
import com.cysadex.meeting.frontend.WaitingForParticipantsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ExploreMeetingsTest extends MeetingJobTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        bobOnline();
        mainScreen();
        meetingsTab();
        click(R.id.create_meeting_button);
        screen(InviteMeetingParticipantsActivity.class);
        Device.waitFor(() -> false, 3000);
        click(R.id.pickContactButton);
        Device.waitFor(() -> false, 3000);
        System.out.println("PICK " + Device.front() + "\n" + Device.visibleText());
        click(R.id.invite_button);
        Device.waitFor(() -> false, 2000);
        System.out.println("FRONT3 " + Device.front());
        System.out.println("TEXT3 " + Device.visibleText());
        JSONObject invite = bobGetsMeetingRequest();
        System.out.println("INVITE " + invite);
        String id = invite.getJSONObject("Payload").getString("ID");
        bobSends("Accept", id, false);
        bobSends("Joined", id, false);
        Device.waitFor(() -> false, 3000);
        System.out.println("FRONT4 " + Device.front());
        System.out.println("TEXT4 " + Device.visibleText());
    }
}
