/*
 * Bob's plain client sends a generated file to Alice once her presence shows her online, and the
 * test then goes through the chat list and chat screen to accept and open it. The bytes read from
 * the URI that the app's view intent carries must equal the bytes sent. The file sits in a
 * temporary folder that the rule makes before the test and deletes afterwards.
 */
package com.cysadex.im;

import android.content.Intent;
import android.widget.Button;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Bob sends Alice a file in their chat; she accepts it, and opening it gives his bytes. */
public class FileTransferTest extends ChatJobTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void receiveFile() throws Exception {
        buddies();
        mainScreen();
        chatsTab();
        Roster bobsRoster = bob().getRoster();
        // The offer is addressed to the sender of Alice's current presence, so the test waits
        // until that presence is available.
        assertTrue("Alice not online for Bob", Device.waitFor(() -> {
            tick(50);
            return bobsRoster.getPresence(ALICE_JID).isAvailable();
        }, 20000));
        // The 29-byte line repeated 400 times gives 11600 bytes, which the chat list shows as 11
        // KB.
        byte[] sent = "Minutes of the board meeting\n".repeat(400).getBytes(StandardCharsets.UTF_8);
        File notes = folder.newFile("minutes.txt");
        Files.write(notes.toPath(), sent);
        new FileTransferManager(bob()).createOutgoingFileTransfer(bobsRoster.getPresence(ALICE_JID).getFrom())
                .sendFile(notes, "the minutes");

        // The chat list shows Bob's offer; in the chat, Alice accepts it, then opens the file.
        waitForText("Wants to send you minutes.txt (11 KB)");
        tapText("Wants to send you minutes.txt (11 KB)");
        screen(IMActivity.class);
        waitForText("Accept");
        // After layout, the Decline button's label must fit on a single line next to Accept.
        assertTrue("Decline squeezed", ((Button) view(R.id.fileTransferRequestReject)).getLineCount() == 1);
        tapText("Accept");
        waitForText("Open");
        tapText("Open");
        // The last intent the device sent to another app is the one that Open fired.
        Intent view = Device.elsewhere().get(Device.elsewhere().size() - 1);
        assertTrue(Intent.ACTION_VIEW.equals(view.getAction()));
        // The app's content resolver reads the URI the app handed out, and try-with-resources
        // closes the stream.
        try (InputStream saved = Device.app().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(sent, saved.readAllBytes());
        }
    }
}
