package com.cysadex.vm.io;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An object to pump data from an input stream to the provided output file without doing any transformation of the data.
 * So it effectively just copies the stream after setting up the required buffers.
 */
public class IdentityPump extends Pump
{

  private static final Logger log = new Logger(IdentityPump.class);
  private final ReadWriteFile output;
  private final BufferedInputStream input;
  private final long fileSize;
  private long numBytesWritten;

  public IdentityPump(InputStream input, ReadWriteFile output, long fileSize)
  {
    this.input = new BufferedInputStream(input, BUFFER_SIZE);
    this.output = output;
    this.fileSize = fileSize;
  }

  @Override
  public void pump() throws IOException
  {
    // Always start by notifying the listener of the initial progress
    updateListener();
    // The progress update above runs before this reset, so it reports whatever count the field
    // already holds. Its cancel result is not used.
    numBytesWritten = 0;
    byte[] buffer = new byte[BUFFER_SIZE];
    int len = 0;
    boolean downloadComplete = false;
    boolean cancelled = false;
    
    try
    {
      while (!cancelled)
      {
        // Returns up to BUFFER_SIZE bytes per call, and -1 only at end of stream.
        len = input.read(buffer);
        if (len != -1)
        {
          output.write(buffer, 0, len);
          log.v("Wrote " + len + "B");
          numBytesWritten += len;
          // Check with the listener if we should continue
          cancelled = updateListener();
          // Gives other threads a chance to run between chunks. It is only a hint to the
          // scheduler.
          Thread.yield();
        }
        else
        {
          // End of stream is the only path that sets this flag. Cancellation and exceptions leave
          // it false, so the finally block reports failure.
          downloadComplete = true;
          break;
        }
      }
      
      if (downloadComplete)
      {
        notifyDownloadComplete();
      }
    }
    finally
    {
      try
      {
        if (!downloadComplete)
        {
          notifyDownloadFailed();
        }
        
        // Regardless of success or failure, release our use of the output file
        if (output != null)
        {
          // Releases exactly one use of the output file. The caller must hold a use count for this
          // pump.
          output.decrementUseCountAndCloseIfUnused();
        }
      }
      finally
      {
        // The inner finally closes the input even if the failure notice or the release throws.
        CloseableUtils.safeClose(input);
      }
    }
  }

  /**
   * Notify the listener of the latest progress, providing the actual number of bytes written so far
   * 
   * @return true if the listener has cancelled the download
   */
  private boolean updateListener()
  {
    return updateListener(numBytesWritten, fileSize);
  }
}
