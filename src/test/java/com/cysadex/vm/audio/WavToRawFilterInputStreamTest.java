/*
 * Builds small WAV files in memory and checks what WavToRawFilterInputStream does with them. It
 * must read past the header to the data chunk's bytes, report the data length and stop at its end.
 * It must refuse other formats, cut headers and a short data chunk. wav lays the chunks out
 * little-endian, as RIFF requires, with a LIST chunk between fmt and data, so the reader has to
 * skip an unknown chunk along with its pad byte.
 */
package com.cysadex.vm.audio;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The voicemail body's WAV header: read past to the u-law samples, or refused. */
@RunWith(DeviceRunner.class)
public class WavToRawFilterInputStreamTest {
    /**
     * The four samples include 0xFF and 0x80, so a read must return them as values from 0 to 255,
     * never as negative values or -1.
     */
    private static final byte[] SAMPLES = {(byte) 0xFF, 0x7F, 0x00, (byte) 0x80};

    /** A WAV: fmt (encoding, channels, rate, extension bytes), a LIST chunk of an odd length, then data. */
    private static byte[] wav(int encoding, int channels, int rate, int extension, int dataLength, byte[] samples) {
        // 100 bytes is more than the largest file built here, which is 64 bytes with a 2-byte
        // extension; the copy at the end keeps only what was written.
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
        // The fmt size is 16 plus the extension. The byte rate equals the sample rate because each
        // sample is one 8-bit byte, which also makes block align 1.
        b.put("fmt ".getBytes()).putInt(16 + extension).putShort((short) encoding).putShort((short) channels)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put(new byte[extension]);
        // A chunk of odd length 5 is followed by one pad byte, so 6 bytes follow the size field.
        b.put("LIST".getBytes()).putInt(5).put(new byte[6]); // 5 bytes and a pad byte
        b.put("data".getBytes()).putInt(dataLength).put(samples);
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void readsOnlyTheDataChunksSamples() throws IOException {
        byte[] file = wav(7, 1, 8000, 2, 4, SAMPLES);
        // Three zero bytes after the data chunk must not be read as samples.
        byte[] withTrailer = Arrays.copyOf(file, file.length + 3); // bytes after the data chunk
        WavToRawFilterInputStream in = new WavToRawFilterInputStream(new ByteArrayInputStream(withTrailer));
        // The length comes from the data chunk's size field, which is 4.
        assertEquals(4, in.getLength());
        byte[] read = new byte[10];
        assertEquals(4, in.read(read, 0, 10));
        assertArrayEquals(SAMPLES, Arrays.copyOf(read, 4));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(read, 0, 10));

        // One sample at a time, and skipping.
        in = new WavToRawFilterInputStream(new ByteArrayInputStream(file));
        assertEquals(0xFF, in.read());
        // Skips 0x7F and 0x00, so the next read gives the last sample, 0x80.
        assertEquals(2, in.skip(2));
        assertEquals(0x80, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void refusesOtherFormatsAndCutHeaders() {
        assertThrows(IOException.class, () -> new WavToRawFilterInputStream(
                new ByteArrayInputStream(wav(1, 1, 8000, 0, 4, SAMPLES)))); // linear PCM
        assertThrows(IOException.class, () -> new WavToRawFilterInputStream(
                new ByteArrayInputStream(wav(7, 2, 8000, 0, 4, SAMPLES)))); // stereo
        assertThrows(IOException.class, () -> new WavToRawFilterInputStream(
                new ByteArrayInputStream(wav(7, 1, 16000, 0, 4, SAMPLES)))); // 16 kHz
        // With no extension the file is 62 bytes: 12 for RIFF and WAVE, 24 for fmt, 14 for LIST
        // with its pad, and 12 for data.
        byte[] good = wav(7, 1, 8000, 0, 4, SAMPLES);
        assertThrows(IOException.class, () -> new WavToRawFilterInputStream(
                new ByteArrayInputStream(Arrays.copyOf(good, 30)))); // ends inside the LIST chunk
        // Four bytes that do not start a RIFF header are refused.
        assertThrows(IOException.class, () -> new WavToRawFilterInputStream(
                new ByteArrayInputStream("RIFX".getBytes())));
    }

    @Test
    public void dataCutShortOfItsLengthIsAnError() throws IOException {
        // The data chunk claims 10 bytes but holds only 4.
        WavToRawFilterInputStream in = new WavToRawFilterInputStream(
                new ByteArrayInputStream(wav(7, 1, 8000, 0, 10, SAMPLES)));
        byte[] read = new byte[10];
        assertEquals(4, in.read(read, 0, 10));
        // The 4 bytes present are returned first; the next read finds the stream ended 6 bytes
        // short and throws instead of returning -1.
        assertThrows(EOFException.class, () -> in.read(read, 0, 10));
    }
}
