package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

/** J31: a one-to-one chat between Alice (the app) and Bob. */
public class OneToOneChatTest extends ChatJobTestBase {
    @Test
    public void chatWithBob() throws Exception {
        ShadowLog.stream = System.out;
        buddies();
        mainScreen();
        chatsTab();
        PacketCollector bobInbox = bobCollects(new MessageTypeFilter(Message.Type.chat));
        Message hello = new Message(ALICE_JID, Message.Type.chat);
        hello.setBody("Hi Alice, are you there?");
        bob().sendPacket(hello);
        waitForText("Hi Alice, are you there?");
        System.out.println("LIST\n" + Device.visibleText());
        tapText("Hi Alice, are you there?");
        screen(IMActivity.class);
        System.out.println("CHAT\n" + Device.visibleText());
        type(R.id.chat_entry, "Yes, here");
        click(R.id.chat_send);
        Message got = (Message) bobGets(bobInbox);
        System.out.println("BOBGOT " + got.toXML());
        assertEquals("Yes, here", got.getBody());
        Device.waitFor(() -> false, 3000);
        System.out.println("CHAT2\n" + Device.visibleText());
    }
}
