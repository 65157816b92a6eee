package com.cysadex.vm.frontend;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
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

/**
 * Alice's voicemails are listed; she plays one, hears it and sees its transcription. Her line keeps
 * no trash, so she confirms deleting another, after the phone is turned.
 */
public class VoicemailInboxTest extends MessageJobTestBase {
    @Test
    public void aVoicemailIsListedPlayedWithItsTranscriptionAndMarkedHeard() throws Exception {
        alice().setClassOfService("TrashReadExpiryTime", 0);
        openPhonePage("Voicemail");
        row("Bob Baker");
        View dan = row("Dan Diver");
        TextView transcription = dan.findViewById(R.id.message_label);
        assertTrue(serverMessage("vm-0100-1").optBoolean("Read", false) == false);

        tapIn(dan, R.id.playbutton);

        // Once the label shows playback has moved (0:01 to 0:06 of the 7 s message), the row's pause button is
        // pressed in the same look, before the main thread runs on to the message's end, so playback stops there.
        String[] seen = {""};
        boolean moved = Device.waitFor(() -> {
            View row = row("Dan Diver");
            View pause = row.findViewById(R.id.details_button_pause_play);
            return (seen[0] = labelAtBar(row)).matches("0:0[1-6]@.*") && pause.isShown() && pause.performClick();
        }, 20000);
        assertTrue("last seen " + seen[0], moved);
        // Paused, label and bar hold still; at label 0:0s the bar has gone s to s + 1 parts of 7, as the
        // device's player plays the 7 s it was handed.
        String paused = labelAtBar(row("Dan Diver"));
        Thread.sleep(500);
        assertEquals(paused, labelAtBar(row("Dan Diver")));
        int seconds = paused.charAt(3) - '0';
        int progress = Integer.parseInt(paused.substring(5));
        assertTrue(paused, seconds >= 1 && progress >= 10000 * seconds / 7 && progress <= 10000 * (seconds + 1) / 7 + 50);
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

        moreAction("Bob Baker", R.id.voicemail_more_delete_message);
        Device.front().recreate();
        screen(MainActivity.class);
        dialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> !alice().messagesJson().contains("\"vm-0100-2\""), 20000));
    }

    /** A row's playback label and bar, read in one look: "0:03@4600". */
    private static String labelAtBar(View row) {
        return ((TextView) row.findViewById(R.id.details_progress_maximum)).getText() + "@"
                + ((SeekBar) row.findViewById(R.id.details_seekbar)).getProgress();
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
