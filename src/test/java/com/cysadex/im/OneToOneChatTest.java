package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.frontend.IMActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A one-to-one chat between Alice (the app) and Bob. */
public class OneToOneChatTest extends ChatJobTestBase {
    @Test
    public void chatWithBob() throws Exception {
        buddies();
        mainScreen();
        chatsTab();
        PacketCollector bobTyping = bobCollects(packet -> packet instanceof Message
                && packet.getExtension("http://jabber.org/protocol/chatstates") != null
                && "composing".equals(packet.getExtension("http://jabber.org/protocol/chatstates").getElementName()));
        PacketCollector bobInbox = bobCollects(packet -> packet instanceof Message && ((Message) packet).getBody() != null);
        bobSays("Hi Alice, are you there?");
        bobSays("Call me when you can");
        // The chat list shows Bob's last message; the Chats tab counts the unread chat.
        waitForText("Call me when you can");
        tapText("Call me when you can");
        screen(IMActivity.class);
        waitForText("Hi Alice, are you there?");
        // Send with an empty entry does nothing; then a reply, with Bob seeing Alice type.
        click(R.id.chat_send);
        type(R.id.chat_entry, "Yes, here");
        assertNotNull(bobGets(bobTyping));
        click(R.id.chat_send);
        assertEquals("Yes, here", ((Message) bobGets(bobInbox)).getBody());
        waitForText("Yes, here");
    }

    private static void bobSays(String text) throws Exception {
        Message message = new Message(ALICE_JID, Message.Type.chat);
        message.setBody(text);
        bob().sendPacket(message);
    }
}
