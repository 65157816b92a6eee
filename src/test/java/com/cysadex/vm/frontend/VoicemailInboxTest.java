package com.cysadex.vm.frontend;

import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.vm.audio.ULawToLinearTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: Alice's voicemails are listed; she plays one, hears it and sees its transcription. */
public class VoicemailInboxTest extends MessageJobTestBase {
    /** What the device's media player was given to play. */
    private static final List<byte[]> played = new ArrayList<>();
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void aVoicemailIsListedPlayedWithItsTranscriptionAndMarkedHeard() throws Exception {
        // The device's media player reads the file the app hands it, as its decoder would.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            played.add(readAll(fd));
            return "played-" + played.size();
        });
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo((played.get(played.size() - 1).length - 44) / 16, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        openPhonePage("Voicemail");
        row("Bob Baker");
        View dan = row("Dan Diver");
        TextView transcription = dan.findViewById(R.id.message_label);
        assertTrue(serverMessage("vm-0100-1").optBoolean("Read", false) == false);

        tapIn(dan, R.id.playbutton);

        assertTrue(Device.waitFor(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 20000));
        assertEquals("Hi Alice, it's Dan. Call me back about Friday's delivery, thanks.",
                transcription.getText().toString());
        assertTrue(transcription.isShown());
        // 8 kHz 16-bit mono PCM, each sample the u-law sample of the server's recording decoded.
        assertArrayEquals(pcmOf(alice().messageBody("voicemail.wav", "vm-0100-1")), played.get(0));
        assertEquals(7000, players.get(0).getMediaInfo().duration);
        assertTrue(Device.waitFor(() -> serverRead("vm-0100-1"), 20000));
    }

    private static boolean serverRead(String id) {
        try {
            return serverMessage(id).optBoolean("Read", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(java.io.FileDescriptor fd) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer all = ByteBuffer.allocate((int) channel.size());
            while (all.hasRemaining() && channel.read(all, all.position()) > 0) {
                // reads without moving the app's file position
            }
            return all.array();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 16-bit PCM WAV of the u-law samples in the data chunk of a u-law WAV. */
    static byte[] pcmOf(byte[] ulawWav) {
        ByteBuffer in = ByteBuffer.wrap(ulawWav).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (!new String(ulawWav, at, 4).equals("data")) {
            at += 8 + in.getInt(at + 4);
        }
        int n = in.getInt(at + 4);
        ByteBuffer out = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            out.putShort((short) ULawToLinearTable.ULAW_TO_LINEAR_16_BIT[ulawWav[at + 8 + i] & 0xFF]);
        }
        return out.array();
    }
}
