package com.cysadex.im;

import com.cysadex.host.Device;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J30: the app signs Alice in to chat with her CommPortal account; Bob, in her chat domain, asks
 * to be her chat contact, the app accepts, and Bob then sees her online.
 */
public class ChatSignInTest extends ChatJobTestBase {
    @Test
    public void signInAndContactRequestFromTheSameDomain() throws Exception {
        strangers();
        mainScreen();
        chatsTab();
        Roster bobsRoster = bob().getRoster();
        bobsRoster.createEntry(ALICE_JID, "Alice Archer", null);
        // A request from the app's own chat domain is accepted without asking Alice.
        assertTrue("Bob does not see Alice online", Device.waitFor(() -> {
            tick(50);
            RosterEntry alice = bobsRoster.getEntry(ALICE_JID);
            return alice != null && bobsRoster.getPresence(ALICE_JID).getType() == Presence.Type.available;
        }, 20000));
        assertFalse(Device.visibleText().contains("wants to add you as a chat contact"));
    }

    /** Alice and Bob are on neither's roster. */
    private static void strangers() throws Exception {
        XMPPConnection alice = client(ALICE, "alice2024");
        RosterEntry bob = alice.getRoster().getEntry(BOB_JID);
        if (bob != null) {
            alice.getRoster().removeEntry(bob);
        }
        RosterEntry aliceEntry = bob().getRoster().getEntry(ALICE_JID);
        if (aliceEntry != null) {
            bob().getRoster().removeEntry(aliceEntry);
        }
        alice.disconnect();
    }
}
