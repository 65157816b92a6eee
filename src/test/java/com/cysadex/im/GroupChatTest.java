package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;
import com.cysadex.main.ui.MainActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Bob's group chat with Alice invited: she joins, reads, writes, leaves and deletes it. */
public class GroupChatTest extends ChatJobTestBase {
    @Test
    public void groupChatWithBob() throws Exception {
        buddies();
        mainScreen();
        chatsTab();
        MultiUserChat room = new MultiUserChat(bob(), "chatroom-" + System.currentTimeMillis() + "@conference.127.0.0.1");
        room.create("Bob");
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        room.changeSubject("Friday delivery");
        // As the app does for those it invites, Bob makes Alice an owner of the room first.
        room.grantOwnership(ALICE_JID);
        room.invite(ALICE_JID, "Join us");
        assertTrue("Alice did not join", Device.waitFor(() -> {
            tick(50);
            return room.getOccupantsCount() == 2;
        }, 20000));
        room.sendMessage("Trucks leave at six");
        room.sendMessage("Bring the manifests");
        // The chat list shows the room by its subject, with its last message.
        waitForText("Bring the manifests");
        waitForText("Friday delivery");
        tapText("Bring the manifests");
        screen(IMActivity.class);
        waitForText("Friday delivery");
        waitForText("Trucks leave at six");
        // Bob's initials sit on a background of their own, not on the white window.
        assertNotNull(view(R.id.im_chat_item_sender_initials_container).getBackground());
        type(R.id.chat_entry, "I will be there");
        click(R.id.chat_send);
        assertTrue("Bob did not get Alice's message", Device.waitFor(() -> {
            tick(50);
            for (Message message; (message = room.pollMessage()) != null; ) {
                if ("I will be there".equals(message.getBody())) {
                    return true;
                }
            }
            return false;
        }, 20000));
        // Alice's own message names no sender, least of all the room.
        waitForText("I will be there");
        assertFalse(Device.visibleText().contains(room.getRoom()));
        // Turning the phone takes the question away, as its answer could no longer be acted on.
        menu(R.id.chat_fragment_toolbar, R.id.chat_leave_conversation);
        Device.front().recreate();
        screen(IMActivity.class);
        assertNull(dialog());
        menu(R.id.chat_fragment_toolbar, R.id.chat_leave_conversation);
        tapText("Leave");
        assertTrue("Alice did not leave", Device.waitFor(() -> {
            tick(50);
            return room.getOccupantsCount() == 1;
        }, 20000));
        // Deleting the left conversation takes it off the chat list.
        menu(R.id.chat_fragment_toolbar, R.id.chat_delete_conversation);
        tapText("Delete");
        screen(MainActivity.class);
        assertTrue("still listed", Device.waitFor(() -> {
            tick(50);
            return !Device.visibleText().contains("Friday delivery");
        }, 20000));
    }
}
