package com.cysadex.vm.io;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This is a wrapper over a file with extra methods for multi-threaded access.
 * It provides separate readPos and writePos pointers - reading does not affect writePos and writing does not
 * affect readPos. This allows the file to be read while it is still being written to.
 * 
 * Instances of this class should be obtained using the getReadWriteFile method, so that use count is kept accurate and 
 * the file is closed when no longer needed.
 */
public class ReadWriteFile 
{
  private static final Logger log = new Logger(ReadWriteFile.class);
  
  /**
   * Map of File to ReadWriteFiles that are currently open. This means that multiple threads in the 
   * application never have different RandomAccessFiles open on the same file, yet they can all share the 
   * one file in terms of readPos and writePos. 
   */
  private static final Map<File, ReadWriteFile> mOpenFiles = Collections.synchronizedMap(new WeakHashMap<File, ReadWriteFile>());
  
  /**
   * Counter to keep track of how many users have opened the file. When the use count decrements to 0,
   * the file is closed.
   */
  private int mUseCount = 1;
  private final File mPath;
  private final RandomAccessFile mFile;
  private long mReadPos;
  private long mWritePos;
  private boolean mClosed;

  private ReadWriteFile(File path) throws FileNotFoundException 
  {
      mPath = path;
      // The mkdirs result is not checked. If the directory cannot be created, the RandomAccessFile
      // constructor throws FileNotFoundException.
      mPath.getParentFile().mkdirs();
      // "rw" creates the file if missing and keeps any existing content. Both positions start at
      // 0, so the first writes overwrite from the start.
      mFile = new RandomAccessFile(path, "rw");             
  }

  /**
   * Obtain an instance of this class with the given path. If the file is already open, the existing
   * instance is returned with its use count incremented; otherwise the file is opened with a use count of 1
   * and its read pointer and write pointer initialised to 0.
   * 
   * @param file The file to open.
   * @return A ReadWriteFile instance for the file.
   * @throws FileNotFoundException If the file cannot be opened.
   */
  public static ReadWriteFile getReadWriteFile(File file) throws FileNotFoundException
  { 
    // Locks the synchronized map's own monitor, so the get, check and put run as one step. Two
    // callers therefore never open separate instances for the same file.
    synchronized (mOpenFiles)
    {
      ReadWriteFile rwFile = mOpenFiles.get(file);

      // Reuse an existing open instance for this file if we have one
      if (rwFile != null)
      {
        try 
        {
          log.d("Attempting to increment use count on " + rwFile);
          
          // Can race with a decrement on another thread that closes the file. The exception below
          // handles that case by reopening.
          rwFile.incrementUseCount();
        }
        catch (FileClosedException e)
        {
          // The file was closed after getting it, so we'll open it again
          log.d("File was closed, we'll have to reopen");
          rwFile = null;
        }
      }
    
      // If we don't have the file open, open it now
      if (rwFile == null) 
      {
        log.d("(Re)opening ReadWriteFile for " + file);
        
        rwFile = new ReadWriteFile(file);
        // Replaces any closed instance for this file, including its key, so the entry is keyed by
        // this instance's own path. The new instance starts with a use count of 1, which belongs
        // to this caller.
        mOpenFiles.remove(file);
        mOpenFiles.put(file, rwFile);
      } 

      return rwFile;
    }
  }

  /**
   * Increment the use count on this ReadWriteFile. This keeps track of how many users need the file,
   * so that it stays open while any of them are using it. This object's file handle is closed when the
   * use count goes to 0.
   * 
   * @throws FileClosedException If the file has been closed already.
   */
  public synchronized void incrementUseCount() throws FileClosedException
  {
    if (mClosed) 
    {
      log.i("Can't increment use count, file is closed");
      
      throw new FileClosedException("Can't increment use count on closed file");
    }

    log.d("Incrementing use count of file " + this + 
          " from " + mUseCount + " to " + (mUseCount + 1));
    
    mUseCount++;
  }
  
  /**
   * Decrements the use count and, if the count is 0 or less, closes the file. 
   * 
   * @throws IOException on IO problems
   */
  public synchronized void decrementUseCountAndCloseIfUnused() throws IOException
  {
    log.d("Decrementing use count of file " + this + " from " + mUseCount + " to " + (mUseCount - 1));
    
    // Each getReadWriteFile or incrementUseCount call must be matched by exactly one call here.
    mUseCount--;
    
    if (mUseCount <= 0)
    {
      // Make certain nobody can increment the use count, and we must get the lock first as some threads might
      // be reading from the file
      log.i("Use count non-positive, closing file");
      // Set under this object's lock, so any later incrementUseCount fails and getReadWriteFile
      // opens a fresh instance.
      mClosed = true;
      
      // Waits for any read or write in progress to finish before closing the handle. Lock order is
      // this object, then mFile. Code holding mFile must never take this object's lock.
      synchronized(mFile)
      {
        CloseableUtils.safeClose(mFile);
      }
    }    
  }
  
  /**
   * Get the use count of this object
   * 
   * @return The current use count
   */
  public synchronized int getUseCount()
  {
    return mUseCount;
  }
  
  /**
   * Return the path of the underlying file
   */
  public File getPath() 
  {
    return mPath;
  }

  /**
   * Write a single byte
   * @param b the byte to write
   * @throws IOException on IO problems
   */
  public void write(int b) throws IOException 
  {
    // RandomAccessFile has one shared pointer. Seek, transfer and recording the position must
    // happen together under mFile, or reads and writes would move each other's position.
    synchronized (mFile) 
    {
      initWrite();
      mFile.write(b);
      finishWrite();
    }
  }

  /**
   * Record the write position after writing to the file
   */
  private void finishWrite() throws IOException
  {
    // For example, a write of 50 bytes from mWritePos 100 leaves mWritePos at 150.
    mWritePos = mFile.getFilePointer();
  }

  /**
   * Seek to the write position before writing to the file
   */
  private void initWrite() throws IOException
  {
    // Seeking past the current length is allowed. The next write then extends the file.
    mFile.seek(mWritePos);
  }

  /**
   * write a number of bytes
   * @param b the bytes
   * @throws IOException on IO problems
   */
  public void write(byte[] b) throws IOException 
  {
    synchronized (mFile) 
    {
      initWrite();
      mFile.write(b);
      finishWrite();
    }
  }

  /**
   * write a number of bytes starting from some offset
   * 
   * @param b the bytes
   * @param off the offset in the array
   * @param len the number of bytes to write
   * @throws IOException on IO problems
   */
  public void write(byte[] b, int off, int len) throws IOException 
  {
    synchronized (mFile) 
    {
      initWrite();
      mFile.write(b, off, len);
      finishWrite();
    }
  }

  /**
   * read from this file and put the bytes into the given array
   * 
   * @param b the buffer to read into
   * @return the number of bytes read, or -1 at the end of the file
   * @throws IOException on IO problems
   */
  public int read(byte[] b) throws IOException 
  {
    return read(b, 0, b.length);
  }

  /**
   * read from this file and put the bytes into the given array and specified offset
   * 
   * @param b the buffer to read into
   * @param off the offset in the array
   * @param len the maximum number of bytes to read
   * @return the actual number of bytes read from the underlying file, which may be less than len,
   * or -1 at the end of the file.
   * @throws IOException on IO problems
   */
  public int read(byte[] b, int off, int len) throws IOException 
  {
    int ret;

    // For example, a 10-byte buffer with offset 4 and length 8 needs 12 bytes, so it is rejected.
    if (off + len > b.length) 
    {
        throw new IllegalArgumentException("Asked to read past end of buffer: offset: " + off + " length: " + len);
    }
    
    synchronized (mFile) 
    {
      mFile.seek(mReadPos);
      // May return fewer than len bytes. It returns -1 when mReadPos reaches the current length,
      // even while a writer is still adding data. On -1 the pointer does not move, so mReadPos is
      // unchanged.
      ret = mFile.read(b, off, len);
      mReadPos = mFile.getFilePointer();
    }
    
    return ret;
  }

  /**
   * Return the file reading position
   * 
   * @return the read position
   */
  public long getReadPointer() 
  {
    long ret;
    
    synchronized (mFile) 
    {
      ret = mReadPos;
    }
    
    return ret;
  }

  /**
   * Return the file writing position
   * 
   * @return the write position
   */
  public long getWritePointer() 
  {
    long ret;
    
    synchronized (mFile) 
    {
      ret = mWritePos;
    }
    
    return ret;
  }

  /**
   * Seek in the file to the given reading position
   * 
   * @param pos the position
   */
  public void readSeek(int pos) 
  {
    synchronized (mFile) 
    {
      // Only moves the stored position. The file is touched on the next read. The int parameter
      // limits seeks to Integer.MAX_VALUE.
      mReadPos = pos;
    } 
  }

  /**
   * Seek in the file to the given writing position
   * @param pos the position
   */
  public void writeSeek(int pos) 
  {
    synchronized (mFile) 
    {
      // Only the stored position changes. The next write seeks there.
      mWritePos = pos;
    }
  }

  /**
   * Return the current length of the file.
   * 
   * @return the length
   * @throws IOException on IO problems
   */
  public long length() throws IOException 
  {
    long ret;
    
    synchronized (mFile) 
    {
      ret = mFile.length();
    }
    
    return ret;
  }

  /**
   * Sets the length of this file.
   * <br>
   * <br>If the present length of the file as returned by the length method is greater than the newLength argument then the file will be truncated. In this case, if the file offset as can be obtained by the getFilePointer method is greater than newLength then after this method returns the offset will be equal to newLength.
   * <br>
   * <br>If the present length of the file as returned by the length method is smaller than the newLength argument then the file will be extended. In this case, the contents of the extended portion of the file are not defined.
   * 
   * @param newLength the new length
   * @throws IOException on IO problems
   */
  public void setLength(long newLength) throws IOException 
  {
    synchronized (mFile) 
    {
      // mReadPos and mWritePos are not adjusted. A later write at an mWritePos beyond newLength
      // extends the file again.
      mFile.setLength(newLength);
    } 
  }

  /**
   * Check if an instance of a ReadWriteFile has been closed
   * 
   * @return true if the file is closed, false otherwise
   */
  public synchronized boolean isClosed()
  {
    return mClosed;
  }

  @Override
  public String toString()
  {
    return "ReadWriteFile:" + mPath.getPath();
  }
}
