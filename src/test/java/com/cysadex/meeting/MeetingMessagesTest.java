package com.cysadex.meeting;

import com.cysadex.meeting.frontend.MeetingInvitationActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The hidden meeting messages the app takes from chat: one addressed to someone else is dropped,
 * one with an action it does not know is only acknowledged, an invitation is acknowledged and shown.
 */
public class MeetingMessagesTest extends MeetingJobTestBase {
    @Test
    public void meetingMessagesTakenOrDropped() throws Exception {
        bobOnline();
        mainScreen();
        emptyMediaStore();
        aliceOnline();

        bobSends(new JSONObject().put("Action", "Invite").put("Ack", false)
                .put("Payload", new JSONObject().put("ID", "111222333"))
                .put("To", "2425550199@" + DOMAIN).put("From", BOB_JID).put("Version", "2"));
        bobSends("Wave", "444555666", false);
        bobSends("Invite", "777888999", false);

        // Acknowledgements come in the order the messages went: none for the misaddressed one
        JSONObject ack = bobGetsMeetingMessage();
        assertTrue(ack.getBoolean("Ack"));
        assertEquals("Wave", ack.getString("Action"));
        assertEquals("444555666", ack.getJSONObject("Payload").getString("ID"));
        ack = bobGetsMeetingMessage();
        assertTrue(ack.getBoolean("Ack"));
        assertEquals("Invite", ack.getString("Action"));
        assertEquals("777888999", ack.getJSONObject("Payload").getString("ID"));
        assertEquals(ALICE_JID, ack.getString("From"));
        screen(MeetingInvitationActivity.class);
        waitForText("is inviting you to a meeting");
    }
}
