/*
 * Shares two files into the app through ACTION_SEND intents. A plain-text note leaves the app on
 * its main screen, while a PNG opens the participant picker, and choosing Bob and Share file
 * offers the picture to his client. Two listeners on Bob's side keep the first offer and count all
 * offers, and the count shows that recreating the chat screen does not share the picture again.
 * The test ends with a check that IMUtils' copy passes on a read error.
 */
package com.cysadex.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;
import com.cysadex.im.frontend.IMAddParticipantsActivity;
import com.cysadex.main.ui.MainActivity;

import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Files shared from another app: a note is refused, a picture goes to Bob in a chat. */
public class ShareFileIntoChatTest extends ChatJobTestBase {
    @Test
    public void sharePictureWithBob() throws Exception {
        buddies();
        mainScreen();
        chatsTab();
        // One-element arrays let the listener lambdas store values the test thread then reads.
        FileTransferRequest[] offered = new FileTransferRequest[1];
        new FileTransferManager(bob()).addFileTransferListener(request -> offered[0] = request);
        int[] offers = new int[1];
        // The count is kept apart from the stored offer, so a repeat offer after recreation shows
        // as a count above one.
        new FileTransferManager(bob()).addFileTransferListener(request -> offers[0]++);
        File note = new File(Device.app().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "Gate code 4411".getBytes());
        // The note is the refused case: the test only requires the main screen to come up
        // afterwards.
        Device.launch(share("text/plain", note));
        screen(MainActivity.class);
        File picture = new File(Device.app().getCacheDir(), "harbour.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 bitmap gives a small but real PNG to share.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Device.launch(share("image/png", picture));
        screen(IMAddParticipantsActivity.class);
        waitForText("Bob Baker");
        tapText("Bob Baker");
        tapText("Share file");
        screen(IMActivity.class);
        assertTrue("Bob was offered no picture", Device.waitFor(() -> {
            tick(50);
            return offered[0] != null;
        }, 20000));
        assertEquals("harbour.png", offered[0].getFileName());
        // Turning the phone remakes the chat screen; the picture is not shared a second time.
        Device.front().recreate();
        screen(IMActivity.class);
        // This passes only if the count stays at one for the whole 5000 ms wait.
        assertFalse("the picture was offered again", Device.waitFor(() -> {
            tick(50);
            return offers[0] > 1;
        }, 5000));
        // A copy whose reading breaks off partway is reported, not taken as a whole file.
        InputStream cutOff = new SequenceInputStream(new ByteArrayInputStream(new byte[64]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read broke off");
            }
        });
        assertThrows(IOException.class, () -> IMUtils.copyFileFromInputStream(cutOff, new ByteArrayOutputStream()));
    }

    private static Intent share(String type, File file) {
        // The file goes in as a file URI in EXTRA_STREAM, as a sharing app would send it.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }
}
