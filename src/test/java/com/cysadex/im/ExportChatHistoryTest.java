/*
 * Runs a whole export from the chat screen: Alice and Bob are made buddies, Bob writes, Alice
 * replies, and then the toolbar's export item writes the conversation to a text file in the app's
 * files directory, which the test reads back and matches against both lines.
 */
package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** Alice exports her chat with Bob to a text file for e-mail. */
public class ExportChatHistoryTest extends ChatJobTestBase {
    @Test
    public void exportChatWithBob() throws Exception {
        buddies();
        mainScreen();
        chatsTab();
        // The collector is made before Alice replies, so her reply cannot arrive before Bob
        // listens; only messages with a body pass, so typing notices are left out.
        PacketCollector bobInbox = bobCollects(packet -> packet instanceof Message && ((Message) packet).getBody() != null);
        Message question = new Message(ALICE_JID, Message.Type.chat);
        question.setBody("Lunch at noon?");
        bob().sendPacket(question);
        waitForText("Lunch at noon?");
        tapText("Lunch at noon?");
        screen(IMActivity.class);
        type(R.id.chat_entry, "Noon works");
        click(R.id.chat_send);
        // Waiting until Bob has the reply makes sure the history holds both lines before it is
        // exported.
        bobGets(bobInbox);
        waitForText("Noon works");
        menu(R.id.chat_fragment_toolbar, R.id.chat_export_history);
        File export = new File(RuntimeEnvironment.getApplication().getFilesDir(), "exports/chat_history.txt");
        // The export may finish after the menu action returns, so the test waits until the file
        // has bytes; a missing file has length 0.
        assertTrue("no export", Device.waitFor(() -> export.length() > 0, 10000));
        String text = new String(Files.readAllBytes(export.toPath()));
        // (?s) lets .* run across line breaks; the file must hold Bob's line first and end with
        // Alice's line and a blank line.
        assertTrue(text, text.matches("(?s).*Bob Baker: Lunch at noon\\?\n.* Me: Noon works\n\n"));
    }
}
