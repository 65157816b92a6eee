package com.cysadex.im;

import com.cysadex.contacts.frontend.ContactDetailsActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;
import com.cysadex.im.frontend.IMViewParticipantsActivity;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.archive.ArchiveCompleteIQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app signs Alice in to chat with her CommPortal account; Bob, in her chat domain, asks
 * to be her chat contact, the app accepts, and Bob then sees her online; deleting him from his
 * details takes him off her roster.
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

        // Bob, a chat contact only, deleted from his details as reached from a group chat's
        // participants (he joins by his chat address, as the app's clients do): he leaves Alice's roster.
        MultiUserChat room = new MultiUserChat(bob(), "chatroom-" + System.currentTimeMillis() + "@conference.127.0.0.1");
        room.create(BOB_JID);
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        room.grantOwnership(ALICE_JID);
        room.invite(ALICE_JID, "Join us");
        assertTrue("Alice did not join", Device.waitFor(() -> {
            tick(50);
            return room.getOccupantsCount() == 2;
        }, 20000));
        room.sendMessage("Who is in?");
        waitForText("Who is in?");
        tapText("Who is in?");
        screen(IMActivity.class);
        menu(R.id.chat_fragment_toolbar, R.id.chat_view_participants);
        screen(IMViewParticipantsActivity.class);
        waitForText("2425550111");
        tapText("2425550111");
        screen(ContactDetailsActivity.class);
        waitForText("Online");
        XMPPConnection alice = client(ALICE, "alice2024");
        assertTrue("Bob not on Alice's roster", Device.waitFor(() -> alice.getRoster().getEntry(BOB_JID) != null, 20000));
        menu(R.id.contact_details_toolbar, R.id.contact_details_delete_contact);
        tapText("OK");
        assertTrue("Bob still on Alice's roster", Device.waitFor(() -> {
            tick(50);
            return alice.getRoster().getEntry(BOB_JID) == null;
        }, 20000));
        alice.disconnect();
        // The chat archive's closing reply stamps its start to the second, as servers write times.
        ArchiveCompleteIQ done = new ArchiveCompleteIQ();
        done.setStart("2013-05-01T10:30:15Z");
        assertEquals(1367404215000L, done.getStart().getTime());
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
