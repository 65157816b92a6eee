/*
 * Copies the resource at a source URI to a local file path on a background thread. doInBackground
 * expects two URIs, the source and then the destination. It first connects to read the content
 * length, creates any missing parent directories, and then streams the bytes in 1 KB chunks,
 * publishing a percentage clamped to 0-100. onProgressUpdate only logs values that have changed,
 * and onPostExecute hands the boolean result to the listener.
 */
package com.cysadex.vm.frontend;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A background task to download files asynchronously from the specified uri.
 */
class DownloadFilesTask extends AsyncTask<Uri, Integer, Boolean>
{
  private static final Logger log = new Logger(DownloadFilesTask.class);

  private final FileDownloadListener downloadListener;
  private int oldProgress;

  /**
   * Create a task that reports the result of the download to the given listener.
   */
  DownloadFilesTask(FileDownloadListener listener)
  {
    log.d("DownloadFilesTask");
    downloadListener = listener;
  }

  @Override
  protected Boolean doInBackground(Uri... uris)
  {
    log.d("doInBackground");
    // uris[0] is the source and uris[1] is the destination; passing fewer than two throws.
    return downloadData(uris[0], uris[1]);
  }

  /**
   * Copy file from src to dest
   * @return true if copied successfully; false otherwise.
   */
  private Boolean downloadData(Uri src, Uri dest)
  {
    log.d("downloadData");

    URL url;
    try
    {
      url = new URL(src.toString());
    }
    catch (MalformedURLException e)
    {
      log.exception("Exception getting URL", e);
      return false;
    }

    int lenOfFile = 0;
    try
    {
      URLConnection connection = url.openConnection();
      connection.connect();
      // getContentLength returns -1 when the server does not report a length.
      lenOfFile = connection.getContentLength();
      log.d("video file length: ", lenOfFile);
    }
    catch (IOException e)
    {
      log.exception("Exception connecting", e);
      return false;
    }

    File destination = new File(dest.getPath());
    File direcToCreate = destination.getParentFile();

    if (!direcToCreate.exists())
    {
        log.d("create directory ", direcToCreate.toString());
        direcToCreate.mkdirs();
    }

    // openStream opens a new connection, so the bytes are read through a second request; the first
    // connection is used only for the length.
    try (InputStream in = url.openStream();
         FileOutputStream stream = new FileOutputStream(destination))
    {
      long total = 0;
      byte buf[] = new byte[1024];

      int count;
      while ((count = in.read(buf)) != -1)
      {
        total += count;

        stream.write(buf, 0, count);

        // Keep the progress within 0-100 in case the reported length is wrong or unknown
        long uncappedProgress = (total * 100L) / lenOfFile;
        long cappedProgress = Math.min(Math.max(uncappedProgress, 0L), 100L);
        publishProgress((int)cappedProgress);
      }

      log.d("copied all data: ", total, "B");
    }
    catch (IOException e)
    {
      log.exception("exception in downloadData", e);
      return false;
    }

    return true;
  }

  @Override
  protected void onProgressUpdate(Integer... progress)
  {
    // oldProgress starts at 0, and each percentage is logged only the first time it appears.
    if (progress[0] != oldProgress)
    {
      oldProgress = progress[0];
      log.d("onProgressUpdate, ", progress[0]);
    }
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    log.d("onPostExecute, ", result);
    downloadListener.onDownloadComplete(result);
  }
}
