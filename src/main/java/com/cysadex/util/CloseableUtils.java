package com.cysadex.util;

import java.io.Closeable;

/** Utility functions re Java's Closeable interface */
public abstract class CloseableUtils
{
  /**
   * Simple helper function to safely close a Closeable, even if it is null.  It will not
   * propagate any Exception thrown by Closable.close().
   * @param closeable the closeable to close, which may be null.
   * @return null
   */
  public static <T extends Closeable> T safeClose(T closeable)
  {
    // A null argument is accepted, so callers can close from a finally block without checking
    // whether the resource was ever opened.
    if (closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch (IncompatibleClassChangeError e)
      {
        // The interface method could not be resolved at runtime, so call close() by reflection.
        try
        {
          // Only a public no-argument close() is found here.
          closeable.getClass().getMethod("close").invoke(closeable);
        }
        catch (Exception reflectionException)
        {
          // Failures of the reflective call are swallowed as well
        }
      }
      catch (Exception e)
      {
        /* We explicitly swallow the exception.  There's not a lot we can do about it */
      }
    }
    // Always returns null, so a caller can close and clear a field in one statement: x =
    // safeClose(x).
    return null;
  }
}
