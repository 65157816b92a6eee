package com.cysadex.vm.frontend;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.vm.audio.ULawToLinearTable;

import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: Alice's voicemails are listed; she plays one, hears it and sees its transcription. */
public class VoicemailInboxTest extends MessageJobTestBase {
    @Test
    public void aVoicemailIsListedPlayedWithItsTranscriptionAndMarkedHeard() throws Exception {
        openPhonePage("Voicemail");
        row("Bob Baker");
        View dan = row("Dan Diver");
        TextView transcription = dan.findViewById(R.id.message_label);
        assertTrue(serverMessage("vm-0100-1").optBoolean("Read", false) == false);

        tapIn(dan, R.id.playbutton);

        // Once the label reads 0:03 or later (before the end, 0:07), the bar has gone s to s + 1 parts of 7 at
        // label 0:0s: the device's player plays the 7 s it was handed. Label and bar are read in one look.
        int[] shown = {-1, -1};
        StringBuilder seen = new StringBuilder("label@bar seen:");
        boolean reached = Device.waitFor(() -> {
            View row = row("Dan Diver");
            String label = ((TextView) row.findViewById(R.id.details_progress_maximum)).getText().toString();
            shown[0] = label.matches("0:0[3-6]") ? label.charAt(3) - '0' : -1;
            shown[1] = ((SeekBar) row.findViewById(R.id.details_seekbar)).getProgress();
            seen.append(' ').append(label).append('@').append(shown[1]);
            return shown[0] >= 3;
        }, 20000);
        assertTrue(seen.toString(), reached);
        int seconds = shown[0];
        int progress = shown[1];
        assertTrue("progress " + progress + " at 0:0" + seconds,
                progress >= 10000 * seconds / 7 && progress <= 10000 * (seconds + 1) / 7 + 50);
        assertEquals("Hi Alice, it's Dan. Call me back about Friday's delivery, thanks.",
                transcription.getText().toString());
        assertTrue(transcription.isShown());
        // The message kept (and played) is 8 kHz 16-bit mono PCM, each sample the u-law sample of the server's recording decoded.
        byte[] pcm = pcmOf(alice().messageBody("voicemail.wav", "vm-0100-1"));
        try (Stream<Path> kept = Stream.concat(Files.walk(Device.app().getCacheDir().toPath()),
                Files.walk(Device.app().getExternalCacheDir().toPath()))) {
            assertTrue(kept.filter(Files::isRegularFile).anyMatch(file -> Arrays.equals(pcm, readAll(file))));
        }
        assertTrue(Device.waitFor(() -> serverRead("vm-0100-1"), 20000));
    }

    private static boolean serverRead(String id) {
        try {
            return serverMessage(id).optBoolean("Read", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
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
