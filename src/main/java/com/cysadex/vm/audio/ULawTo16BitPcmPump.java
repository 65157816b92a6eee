/*
 * Converts a WAV stream of 8-bit u-law samples into a 16-bit PCM WAV file. The constructor strips
 * the source header and has Pcm16BitWavWriter write the output header, sized from the source
 * sample count. pump() then reads raw bytes in 4096-byte chunks, maps each through a lookup table
 * to a 16-bit value and writes them. Progress is reported as bytes written against the computed
 * file length, and both streams are closed in the finally block before success or failure is
 * signalled.
 */
package com.cysadex.vm.audio;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts a U-Law WAV file into a 16-Bit PCM equivalent
 */
public class ULawTo16BitPcmPump extends Pump
{
    private static final Logger log = new Logger(ULawTo16BitPcmPump.class);

    private final WavToRawFilterInputStream rawSamples;
    Pcm16BitWavWriter writer;

    public ULawTo16BitPcmPump(InputStream i, ReadWriteFile target) throws IOException
    {
        // Take source wav data and extract the raw U-Law samples
        rawSamples = new WavToRawFilterInputStream(new BufferedInputStream(i));

        // If the header cannot be written, the source stream is closed here because pump() will
        // never run to close it, and the exception is rethrown.
        try
        {
            // Create the WAV file and write the header
            writer = new Pcm16BitWavWriter(target, (int) rawSamples.getLength());
        }
        catch (IOException ioe)
        {
            log.exception("Error while writing to output file", ioe);
            CloseableUtils.safeClose(rawSamples);
            throw ioe;
        }
    }

    @Override
    public void pump() throws IOException
    {
        // Stays false unless the loop reaches end of stream and the last updateListener call
        // returned false, so an exception also reports failure.
        boolean downloadComplete = false;
        boolean listenerSkipped = false;

        try
        {
            // Initialize the listener
            updateListener();

            byte[] buffer = new byte[4096];
            // One output sample per input byte; for example, 4096 bytes become 4096 samples, which
            // the writer stores as 8192 bytes.
            int[] outBuffer = new int[buffer.length];
            int totalBytesRead = 0;
            int bytesRead = 0;

            // Just pump the data
            while ((bytesRead = rawSamples.read(buffer)) != -1)
            {
                totalBytesRead += bytesRead;

                log.v("Read: ", bytesRead, ", total: ", totalBytesRead);

                // Convert it to 16 bit
                for (int i = 0; i < bytesRead; i++)
                {   
                    // The & 0xFF turns the signed byte into 0 to 255 so it can index the table;
                    // byte -1 becomes index 255.
                    outBuffer[i] = ULawToLinearTable.ULAW_TO_LINEAR_16_BIT[buffer[i] & 0xFF];
                }

                writer.writeSamples(outBuffer, 0, bytesRead);

                listenerSkipped = updateListener();

                Thread.yield();
            }

            if (!listenerSkipped)
            {
                log.i("Download finished, total bytes read: ", totalBytesRead);
                downloadComplete = true;
            }

        }
        finally
        {
            CloseableUtils.safeClose(writer);
            log.d("Closing raw samples");
            CloseableUtils.safeClose(rawSamples);

            if (downloadComplete)
            {
                log.d("Notifying download complete");
                notifyDownloadComplete();
            }
            else
            {
                log.w("Notifying download failed");
                notifyDownloadFailed();
            }
        }
    }

    private boolean updateListener()
    {
        // The written count includes the 44 header bytes, so it equals the complete length (data
        // bytes plus 44) once every sample is written.
        return updateListener((int) writer.getNumWrittenBytes(), (int) writer.getCompleteFileLength());
    }
}
