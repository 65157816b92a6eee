package com.cysadex.vm.cache;

import com.cysadex.log.Logger;
import com.cysadex.vm.interfaces.DownloadProgressListener;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Listens to its own download pump and forwards progress, completion and failure to an optional
 * outer listener.
 */
public abstract class MessageBody implements DownloadProgressListener
{
    protected volatile boolean complete;
    /**
     * A value of -1 means the size is unknown. isFileSizeKnown and getPercentageWritten depend on
     * this.
     */
    protected volatile long calculatedFileLength = -1;
    protected volatile long bytesWritten;
    /**
     * Not final because setFileInfo may move the body to other storage before the download starts.
     */
    private boolean external;

    private final long messageId;
    private File file;
    private final CacheData cacheData;

    private DownloadProgressListener listener;

    private static final Logger log = new Logger(MessageBody.class);

    MessageBody(long messageId, boolean external, File file, boolean completelyCached, CacheData cacheData)
    {
        this.messageId = messageId;
        this.external = external;
        this.file = file;
        this.cacheData = cacheData;

        complete = completelyCached;
        if (complete)
        {
            // For a fully cached file, both counts come from the file on disk, so the percentage
            // reads 100.
            bytesWritten = (int) file.length();
            calculatedFileLength = bytesWritten;
        }
    }

    protected abstract Pump createPump(InputStream in, ReadWriteFile file, long length) throws IOException;

    /**
     * Downloads the message from an input stream and stores it in a file.
     *
     * @throws IOException Thrown if the download fails.
     */
    public void downloadFromStream(InputStream in, long length) throws IOException
    {
        log.d("Downloading from stream ", in, " of length ", length);
        // Reset before pumping. Only onDownloadProgress reaching written == length sets it back to
        // true.
        complete = false;

        ReadWriteFile rwc = null;

        try
        {
            try
            {
                rwc = ReadWriteFile.getReadWriteFile(file);
                Pump pump = createPump(in, rwc, length);
                pump.setDownloadProgressListener(this);
                pump.pump();

                // The pump returned without error but progress never matched the length.
                // AssertionError bypasses the IOException catch, but the finally below still
                // reports the failure.
                if (!complete)
                {
                    throw new AssertionError("Not complete.");
                }
            }
            catch (IOException e)
            {
                log.exception("IOException while downloading file", e);
                complete = false;
                throw e;
            }
            finally
            {
                // This runs for IOException, AssertionError and any other throwable, so the outer
                // listener always hears about an unfinished download.
                if (!complete)
                {
                    log.w("The download did not complete normally");
                    notifyDownloadFailed();
                }
            }
        }
        finally
        {
            // Releases this body's use of the file on every path, after any failure has been
            // reported.
            if (rwc != null)
            {
                log.d("We opened a file, decrement its use count");
                rwc.decrementUseCountAndCloseIfUnused();
            }
        }
    }

    protected synchronized void notifyDownloadFailed()
    {
        if (listener != null)
        {
            listener.onDownloadFailed();
        }
    }

    /**
     * Update the listener using the current values of bytesWritten and calculatedFileLength.
     */
    protected synchronized boolean updateListener()
    {
        if (listener != null)
        {
            return listener.onDownloadProgress(bytesWritten, calculatedFileLength);
        }
        return false;
    }

    public synchronized void setDownloadProgressListener(DownloadProgressListener listener)
    {
        this.listener = listener;
        // A listener attached mid-download or after completion immediately receives the current
        // progress.
        updateListener();
    }

    private synchronized void notifyDownloadComplete()
    {
        if (listener != null)
        {
            listener.onDownloadComplete();
        }
    }

    public boolean isComplete()
    {
        return complete;
    }

    public File getFile()
    {
        return file;
    }

    public boolean isFileSizeKnown()
    {
        return calculatedFileLength != -1;
    }

    /**
     * Get the percentage written to this message body.
     *
     * @return The percentage of the file which has been written so far,
     * between 0 and 100. Returns 0 while the total size of the file is
     * unknown, and 100 for a file of 0 bytes.
     */
    public float getPercentageWritten()
    {
        float result = 0;
        if (isFileSizeKnown())
        {
            if (calculatedFileLength != 0)
            {
                // For example, 2,500 of 10,000 bytes gives 25.0.
                result = ((float)bytesWritten) * 100 / calculatedFileLength;
            }
            else
            {
                // Special case - the file is 0 bytes, so treat it as complete.
                result = 100;
            }

        }
        return result;
    }

    public long getMessageId()
    {
        return messageId;
    }

    @Override
    public boolean onDownloadProgress(long bytesWritten, long calculatedFileLength)
    {
        // The two counts and the complete flag change under one lock. notifyAll wakes any thread
        // waiting on this body.
        synchronized (this)
        {
            this.bytesWritten = bytesWritten;
            this.calculatedFileLength = calculatedFileLength;

            // We intentionally use ==, so we don't mark the file as complete if we were expecting to
            // read to the end of the stream but have actually stopped early.
            complete = (this.calculatedFileLength == this.bytesWritten);

            notifyAll();
        }

        updateListener();

        // Always returns false, whatever the outer listener returned.
        return false;
    }

    @Override
    public void onDownloadFailed()
    {
        log.w("The download failed");
        complete = false;
        // Tells the cache data that this message no longer has a cached file.
        cacheData.onFileRemoved(messageId);

        notifyDownloadFailed();
    }

    @Override
    public void onDownloadComplete()
    {
        log.i("The download finished");
        complete = true;
        // Records the storage flag as it stands at completion, which reflects any earlier
        // setFileInfo call.
        cacheData.onFileDownloaded(messageId, external);

        notifyDownloadComplete();
    }

    /**
     * Checks if the file exists which this MessageBody thinks it created.
    */
    public void checkFileAsExpected()
    {
        // Only complete bodies are checked. A partial download is left as it is.
        if (complete)
        {
            log.d("We expect the file to be complete, check it really exists");
            if (!file.exists())
            {
                log.w("The cached file has been removed");

                cacheData.onFileRemoved(messageId);
                complete = false;
                // After this reset, isFileSizeKnown is false and the percentage reads 0 until a
                // new download reports progress.
                calculatedFileLength = -1;
                bytesWritten = 0;
            }
        }
    }

    /**
     * Change the file for this message. This should only be called before the download begins.
     */
    public void setFileInfo(CachePolicy.FileInfo info)
    {
        // Not synchronized. The file and flag must not change while a download is writing.
        file = info.getPath();
        external = info.isExternal();
    }
}
