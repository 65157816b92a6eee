package com.cysadex.vm.audio;

import com.cysadex.log.Logger;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream that, when wrapped around a wav stream, filters it to remove headers.
 * This lets you directly access the audio within. The stream length may be retrieved from
 * the headers as necessary
 * 
 */
public class WavToRawFilterInputStream extends FilterInputStream {

    private final static Logger log = new Logger(WavToRawFilterInputStream.class);
    
    private static final int ULAW_8BIT = 7;
    private static final int NUM_CHANNELS = 1;
    /**
     * Compared against each 4-byte chunk label read as a little-endian int; the log text calls it
     * the 'data' header.
     */
    private static final int DATA_HEADER = 1635017060;
    
    /** Offset relative to beginning of data segment */
    private long offset;
    /**
     * Byte count taken from the data chunk header. Reads stop returning audio once this many bytes
     * have been delivered.
     */
    private final long length;
    private boolean eof;

    /**
     * See the class header. This constructor will consume all headers on the provided InputStream
     */
    public WavToRawFilterInputStream(InputStream in) throws IOException {
        // All header parsing happens here, so a constructed stream sits at the first audio byte.
        // Any mismatch throws IOException and leaves the wrapped stream partly consumed.
        super(in);
        
        readExpected(in, "RIFF");
        readBytes(in, 4); // Skip chunk size
        readExpected(in, "WAVE");
        readExpected(in, "fmt ");
        int chunkSize = readBytes(in, 4, "read format length");
        readExpected(in, 2, ULAW_8BIT, "read wav encoding type");
        readExpected(in, 2, NUM_CHANNELS, "read number of channels");
        readExpected(in, 4, 8000, "read sampling rate");
        readExpected(in, 4, 8000, "read bps");
        readExpected(in, 2, 1, "read block align");
        readExpected(in, 2, 8, "read sampling rate");
        
        // chunk could have an extension - consume
        for(int i = 16; i < chunkSize; i++) {
            // The fixed fmt fields read above total 16 bytes (2+2+4+4+2+2). Any bytes beyond that,
            // up to chunkSize, are an extension and are discarded one by one.
            if(in.read() == -1) {
                log.e("Encountered EOF while processing WAV headers.");
                throw new EOFException("Encountered EOF while processing WAV headers.");
            }
        }
        
        boolean foundData = false;
        // Chunks before the data chunk are skipped whole. If the stream ends before a matching
        // label, readBytes throws EOFException.
        while(!foundData) {
            int chunkLabel = readBytes(in, 4);
            if(log.isLoggingVerbose()) {
                log.v("Looking for 'data' header (", DATA_HEADER, "), found: ", chunkLabel);
            }
            if(chunkLabel == DATA_HEADER) {
                if(log.isLoggingVerbose()) log.v("Found data header");
                foundData = true;
            } else {
                // Skip any block that isn't the data block
                if(log.isLoggingVerbose()) log.v("Found unknown block, skipping. Block id was: ", chunkLabel);
                
                int chunkLength = readBytes(in, 4, "read unexpected block's length");

                // Padding byte if odd
                chunkLength += chunkLength % 2;
                
                // RIFF chunks are word aligned, so an odd length is followed by one pad byte: a
                // declared length of 5 skips 6 bytes.
                for(int i = 0; i < chunkLength; i++) {
                    if(in.read() == -1) {
                        throw new EOFException("EOF while skipping an unneeded block. Bug or corrupt WAV.");
                    }
                }
            }
        }
        
        // This must be read last so the stream is left exactly at the first sample.
        length = readBytes(in, 4, "read length of data");
    }

    /**
     * Wrapper around readBytes which writes the description to the log in the event of an IOException
     */
    private int readBytes(InputStream in, int numBytes, String description) throws IOException {
        try {
            return readBytes(in, numBytes);
        } catch (IOException exception) {
            log.e("Exception while attempting to " + description + ". " + exception.toString());
            throw new IOException("Exception while attempting to " + description + ". " + exception.getMessage());
        }
    }

    /**
     * Read a string from the stream byte by byte, and fail if the input does not match the expected
     * string
     */
    private void readExpected(InputStream in, String data) throws IOException {
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // Only the low byte of each char is compared, so expected strings must be single-byte
            // characters.
            readExpected(in, 1, c & 0xFF, "Expected to read string '" + data + "', read " + c + " at position "
                    + i);
        }
        if (log.isLoggingVerbose()) log.v("Successfully read '", data, "'");
    }

    /**
     * Read a little-endian int of numBytes bytes from the stream and fail if it does not match the
     * expected value
     */
    private int readExpected(InputStream in, int numBytes, int data, String description) throws IOException {
        try {
            int readInt = readBytes(in, numBytes);

            if (readInt != data) {
                throw new IOException("Unexpected value read from stream: expected " + data + " got "
                        + readInt);
            }
            if (log.isLoggingVerbose()) log.v("Successfully read expected bytes");
            return readInt;
        } catch (IOException e) {
            log.e(description + " IOException while reading from stream. " + e);
            // The cause is rethrown as a plain IOException, so an EOFException from readBytes
            // loses its type here.
            throw new IOException(description + "\n" + e.getMessage());
        }
    }

    /**
     * Read the correct number of bytes from the stream to get a little-endian int
     */
    private int readBytes(InputStream in, int numBytes) throws IOException {
        // More than 4 bytes would not fit in an int.
        if(numBytes < 1 || numBytes > 4) {
            throw new IllegalArgumentException("numBytes must be in the range [1,4]");
        }
        
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            int next = in.read();
            if (next == -1) {
                log.e("Unexpected EOF while reading from stream.");
                throw new EOFException();
            }
            // Little-endian: byte i lands at bits 8*i, so bytes 0x40 0x1F give 8000. With 4 bytes,
            // a high top byte makes the result negative.
            value |= ((next & 0xFF) << (8*i));
        }

        if (log.isLoggingVerbose()) log.v("Successfully read ", numBytes, " bytes.");
        return value;
    }

    /**
     * @return The length of the audio data in the wav
     */
    public long getLength() {
        return length;
    }

    @Override
    public int read() throws IOException {
        // offset advances on every call. Once it reaches length, eof stays set and later calls
        // return -1 without touching the wrapped stream.
        if(offset++ >= length) eof = true;
        return eof ? -1 : super.read();
    }

    @Override
    public int read(byte[] buffer, int bufferOffset, int count) throws IOException, EOFException {
        // Caps each read at what remains of the data chunk, so chunks stored after the audio are
        // never returned.
        int bytesRemaining = (int) (length - offset);        
        if (bytesRemaining <= 0) {
            log.d("Data segment exhausted, setting eof");
            eof = true;
        }
        
        int result = -1;
        if (!eof) {
            if (count > bytesRemaining) count = bytesRemaining;
            result = super.read(buffer, bufferOffset, count);
            // -1 before length bytes arrive means the file is shorter than its header declared.
            // This is thrown rather than returned as a normal end of stream.
            if (result == -1) {
                log.d("Superclass EOF");
                eof = true;
                throw new EOFException("Unexpected EOF reading " + count + "@" + offset);
            }
            offset += result;
            if (log.isLoggingVerbose()) log.v("Superclass read ", result, "b, new offset ", offset);
        }
        return result;
    }

    @Override
    public int available() throws IOException {
        int value = super.available();
        // Never reports more than is left of the data chunk.
        if(value > (length - offset)) value = (int) (length - offset);
        return value;
    }

    @Override
    public boolean markSupported() {
        // offset and eof cannot be rewound, so mark/reset are refused.
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        log.e("mark not yet supported.");
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void reset() {
        log.e("mark/reset not yet supported.");
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long count) throws IOException {
        // Skips through read() one byte at a time so offset and eof stay consistent. Returns less
        // than count when the data chunk ends first.
        long total = 0;
        for(long i = 0; i < count; ++i) {
            if (read() == -1) {
                log.d("Hit end of file during skip.");
                break;
            }
            ++total;
        }
        return total;
    }

}
