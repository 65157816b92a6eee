/*
 * Checks the PresenceLevel enum without a device. Each level, folded together with each user type
 * into one stored number, must decode back to itself. The user type picks the text and icon
 * resources, and each level builds a Smack Presence carrying type, mode, status and priority.
 */
package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The presence levels the roster stores (level and user type in one number) and what they send. */
public class PresenceLevelTest {
    @Test
    public void storedLevelsDecodeToTheirPresenceForEveryUserType() {
        // The round trip runs for every level and for user types 1 to 3, so decoding must recover
        // the level whichever type was folded in.
        for (PresenceLevel level : PresenceLevel.values()) {
            for (int userType : new int[] {1, 2, 3}) {
                assertEquals(level + " type " + userType, level, PresenceLevel.Companion.fromLevel(level.getLevel(userType)));
            }
        }
        // These two values are pinned, so a change to how stored numbers are made shows up here.
        assertEquals(41, PresenceLevel.PRESENCE_AWAY.getLevel(2));
        assertEquals(PresenceLevel.PRESENCE_DND, PresenceLevel.Companion.fromLevel(30));
        // A missing stored level decodes to null rather than throwing.
        assertNull(PresenceLevel.Companion.fromLevel(null));
    }

    @Test
    public void userTypeChoosesTextAndPresenceCarriesModeAndStatus() {
        // The same level gives a different text for each of the three user types.
        assertEquals(R.string.im_presence_online, PresenceLevel.PRESENCE_ONLINE.getTextId(1));
        assertEquals(R.string.im_presence_online_lsm, PresenceLevel.PRESENCE_ONLINE.getTextId(2));
        assertEquals(R.string.im_presence_online_lsm_no_im, PresenceLevel.PRESENCE_ONLINE.getTextId(3));
        assertEquals(R.drawable.available_lsm_actionbar, PresenceLevel.PRESENCE_ONLINE.getIconId(3));

        // Do not disturb is still an available presence; the busy state travels in its mode.
        Presence dnd = PresenceLevel.PRESENCE_DND.getPresence();
        assertEquals(Presence.Type.available, dnd.getType());
        assertEquals(Presence.Mode.dnd, dnd.getMode());
        Presence meeting = PresenceLevel.PRESENCE_MEETING.getPresence();
        assertEquals(Presence.Mode.xa, meeting.getMode());
        assertEquals("In a Meeting", meeting.getStatus());
        assertEquals(PresenceLevel.PRIORITY, meeting.getPriority());
        // Going offline sends an unavailable presence rather than a mode.
        assertEquals(Presence.Type.unavailable, PresenceLevel.PRESENCE_OFFLINE.getPresence().getType());
    }
}
