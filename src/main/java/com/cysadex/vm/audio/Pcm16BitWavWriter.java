package com.cysadex.vm.audio;

import com.cysadex.log.Logger;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.Closeable;
import java.io.IOException;

/**
 * Convenience class for writing 16-bit PCM samples into a WAV file.
 */
public class Pcm16BitWavWriter implements Closeable
{
    private static final Logger log = new Logger(Pcm16BitWavWriter.class);

    // Constants for the wav file's header
    private static final String HEADER_RIFF = "RIFF";
    private static final String HEADER_WAVE = "WAVE";
    private static final String HEADER_FMT = "fmt ";
    private static final int FORMAT_HEADER_LENGTH = 16;
    private static final int FORMAT_PCM = 1;
    private static final int NUMBER_OF_CHANNELS = 1;
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * BYTES_PER_SAMPLE;
    private static final int BLOCK_ALIGN = BYTES_PER_SAMPLE;  // Only one channel
    private static final int BITS_PER_SAMPLE = 16;
    private static final String HEADER_DATA = "data";
    /**
     * Bytes after the RIFF length field, excluding sample data: 4 for "WAVE", 8 + 16 for the fmt
     * chunk and 8 for the data header.
     */
    private static final int HEADERS_LENGTH = 36;

    private final ReadWriteFile file;
    private byte[] writeBuffer;
    private int samplesWritten;
    private long numBytesWritten;
    private final int totalSamples;
    private long calculatedFileLength;

    /**
     * Seeks the target file back to position 0 and writes the WAV header.
     * @param outputFile the file to write to
     * @param totalSamples the total number of samples to be written to the file
     * @throws java.io.IOException if an error occurs while initializing the file
     */
    public Pcm16BitWavWriter(ReadWriteFile outputFile, int totalSamples) throws IOException
    {
        this.file = outputFile;
        log.d("Incrementing use count on ", outputFile);
        // Paired with the decrement in close(), so the file stays open while this writer uses it.
        this.file.incrementUseCount();
        // The header must start at byte 0, whatever the file's previous write position.
        this.file.writeSeek(0);
        this.totalSamples = totalSamples;
        writeHeader(totalSamples * BYTES_PER_SAMPLE);
    }

    public void writeSamples(int[] uLawInput, int offset, int length) throws IOException
    {
        // Check if we need to create a buffer
        if ((writeBuffer == null) || (writeBuffer.length < (uLawInput.length * BYTES_PER_SAMPLE)))
        {
            log.v("Write buffer too small, creating a new one of ", (uLawInput.length * BYTES_PER_SAMPLE));
            writeBuffer = new byte[(uLawInput.length * BYTES_PER_SAMPLE)];
        }

        // Split the samples into little endian bytes
        for (int i = 0; i < length; i++)
        {
            // First byte
            writeBuffer[i * BYTES_PER_SAMPLE] = (byte)uLawInput[i + offset];

            // Second byte
            writeBuffer[(i * BYTES_PER_SAMPLE) + 1] = (byte)(uLawInput[i + offset] >> 8);
        }
        
        // The count is raised before the check, so once the total is exceeded every later call
        // throws too. The rejected call writes nothing.
        samplesWritten += length;
        if (samplesWritten > totalSamples)
        {
            throw new IllegalStateException("Asked to write past end of file");
        }
        
        // Write the samples - the converted bytes always start at the beginning of the buffer
        file.write(writeBuffer, 0, (length * BYTES_PER_SAMPLE));
        // This also counts the header bytes added by the write helpers, so it ends equal to
        // getCompleteFileLength().
        numBytesWritten += (length * BYTES_PER_SAMPLE);
        log.v("Wrote ", (length * BYTES_PER_SAMPLE), ", ", numBytesWritten, "bytes written");
    }

    @Override
    public void close( ) throws IOException
    {
        file.decrementUseCountAndCloseIfUnused();
    }

    /**
     * Gets the number of bytes written by this writer.
     * @return number of bytes written
     */
    public long getNumWrittenBytes()
    {
        return numBytesWritten;
    }

    private void writeHeader(long totalSamplesInFile) throws IOException
    {
        // 4/4 bytes info, the length of bytes we are about to write - note this includes the info and fmt chunks,
        // the 'data' header and the length field, therefore this length is the size of the file - 8, or the
        // total samples in the file + headers length
        long riffChunkLength = totalSamplesInFile + HEADERS_LENGTH;
        
        // Store the complete length of the file for future reference
        calculatedFileLength = riffChunkLength + 8 ;
        log.d("Calculated file length as ", calculatedFileLength);
        
        // Write the RIFF chunk's header
        write(HEADER_RIFF);
        write(4, riffChunkLength);
        write(HEADER_WAVE);

        // Write the fmt chunk
        write(HEADER_FMT);
        write(4, FORMAT_HEADER_LENGTH);
        write(2, FORMAT_PCM);
        write(2, NUMBER_OF_CHANNELS);
        write(4, SAMPLE_RATE);
        write(4, BYTES_PER_SECOND);
        write(2, BLOCK_ALIGN);
        write(2, BITS_PER_SAMPLE);

        // Write the data chunk's header
        write(HEADER_DATA);
        write(4, totalSamplesInFile);
    }
    
    private void write(int nBytes, long data) throws IOException
    {
        // Write each byte of the data (low endian order - low byte first)
        for (int i = 0; i < nBytes; i++)
        {
            // Low byte first: 16000 is written as 0x80 then 0x3E.
            file.write((int)(data & 0xffL));
            data = data >> 8;
        }
        numBytesWritten += nBytes;
    }

    private void write(String s) throws IOException
    {
        byte[] asciiBytes = s.getBytes("ASCII");
        this.numBytesWritten += asciiBytes.length;
        file.write(asciiBytes);
    }
    
    public long getCompleteFileLength()
    {
        return this.calculatedFileLength;
    }
}
