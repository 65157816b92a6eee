/*
 * Checks two static helpers of GroupChatManager with no device or server: which addresses count as
 * group chat rooms, and the default subject a new group chat gets from a name plus today's month
 * and day.
 */
package com.cysadex.im;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How group chats are told apart from one-to-one chats, and the subjects new ones get. */
public class GroupChatManagerTest {
    @Test
    public void roomIdsAreThoseWithTheChatroomPrefix() {
        assertTrue(GroupChatManager.isGroupChatRoomId("chatroom-1797@conference.127.0.0.1"));
        assertFalse(GroupChatManager.isGroupChatRoomId("2425550111@127.0.0.1"));
        // The prefix must start the address, so a name that only contains it later does not count,
        // and null gives false rather than an exception.
        assertFalse(GroupChatManager.isGroupChatRoomId("team-chatroom-1@conference.127.0.0.1"));
        assertFalse(GroupChatManager.isGroupChatRoomId(null));
    }

    @Test
    public void newSubjectIsTheNameAndTodayCutToSixtyCharacters() {
        // Today is formatted with the same pattern, so the expected subject follows the current
        // date.
        String today = new SimpleDateFormat("MM dd", Locale.US).format(new Date());
        assertEquals("Delivery team " + today,
                GroupChatManager.getNewGroupChatFromGroupContactDefaultSubject("Delivery team"));
        String longName = "Nassau and Freeport delivery drivers, dispatch and warehouse";
        // A 58-character name, a space and the 5-character date make 64 characters; cutting to 60
        // keeps the name, the space and only the first digit of the month.
        String subject = GroupChatManager.getNewGroupChatFromGroupContactDefaultSubject(longName.substring(0, 58));
        assertEquals(60, subject.length());
        assertEquals(longName.substring(0, 58) + " " + today.charAt(0), subject);
    }
}
