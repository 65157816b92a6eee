package com.cysadex.vm.io;

import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.io.IOException;

/**
 * Abstract base class for objects that pump downloaded data to an output
 */
public abstract class Pump
{
  /** Common buffer size to keep them all the same */
  protected static final int BUFFER_SIZE = (1 << 12);

  /**
   * Null until setDownloadProgressListener is called. All notify methods treat null as "nobody to
   * tell".
   */
  private DownloadProgressListener listener;
  
  /** 
   * Send an update to the listener with the provided parameters. If a DownloadProgressListener hasn't been set,
   * this method does nothing
   * 
   * @param totalRead Total bytes read
   * @param totalExpected Total bytes expected
   * @return True if the listener wants to cancel the download, false if it should continue or if no listener has been set
   */
  protected boolean updateListener(long totalRead, long totalExpected)
  {
    // Reads the field once into a local, so the null check and the call see the same listener even
    // if it is replaced concurrently.
    DownloadProgressListener listener = this.listener;
    if (listener != null)
    {
      return listener.onDownloadProgress(totalRead, totalExpected);
    }
    
    // With no listener set, a download is never cancelled.
    return false;
  }
  
  /**
   * Set an object to listen to updates of how much data has been downloaded. It will be notified periodically of how
   * much data has been pumped to the output stream. If this method isn't called, the default behaviour is not to notify
   * anyone.
   * 
   * @param listener The object to notify about the download progress
   */
  public void setDownloadProgressListener(DownloadProgressListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Notify any listeners that the download failed
   */
  protected void notifyDownloadFailed()
  {
    DownloadProgressListener listener = this.listener;
    if (listener != null)
    {
      listener.onDownloadFailed();
    }
  }

  /**
   * Notify any listeners that the download finished
   */
  protected void notifyDownloadComplete()
  {
    DownloadProgressListener listener = this.listener;
    if (listener != null)
    {
      listener.onDownloadComplete();
    }
  }

  /**
   * The subclass-specific pump implementation
   * @throws IOException on IO problems
   */
  public abstract void pump() throws IOException;
}
