/*
 * Copies the content behind an Android Uri into the app's private files directory, and it accepts
 * only names that carry an image extension from a fixed list and whose canonical path stays inside
 * that directory. createFileFromUri chooses the name, runs getExtension and isInsideFolder, and
 * only then opens the source descriptor to copy its bytes. The class also downsamples an image
 * file in place into a JPEG, writes a byte array to a file, and reads a whole file into a string.
 * Streams are closed through CloseableUtils.safeClose, which never throws.
 */
package com.cysadex.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.cysadex.common.ManagedCursor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class FileUtils
{
  /**
   * Entries include the leading dot and are matched case-sensitively against getExtension's
   * result, so ".JPG" is not accepted.
   */
  private final static String[] supportedFileExtensionsArray = {".bmp",".gif",".ico",".jpeg",".jpg",".png",".tiff",".tif"};
  private final static List<String> supportedFileExtensions = Arrays.asList(supportedFileExtensionsArray);

  private FileUtils()
  {
  }

  public static String getExtension(final String fileName)
  {
    if (fileName == null)
    {
      return null;
    }
    // The extension runs from the last dot to the end, dot included: "a.b.png" gives ".png", a
    // name with no dot gives "", and null gives null.
    final int point = fileName.lastIndexOf('.');
    if (point >= 0)
    {
      return fileName.substring(point);
    }
    return "";
  }

  /**
   * method to create a file from an uri received
   */

  public static File createFileFromUri(Context context, Uri uri) throws FileNotFoundException
  {
    // The provider's display name becomes the file name; when no cursor comes back, the
    // URL-decoded last "/" segment of the Uri is used instead, so ".../my%20pic.png" becomes "my
    // pic.png".
    Cursor returnCursor = ManagedCursor.query(context.getContentResolver(), uri, null);
    String path = "";
    if (returnCursor != null)
    {
      int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

      returnCursor.moveToFirst();
      path = context.getFilesDir() + "/" + returnCursor.getString(nameIndex);
      returnCursor.close();
    }
    else
    {
      try
      {
        // Decoding happens after splitting, so an encoded separator or ".." in the last segment
        // can reappear in the path; the isInsideFolder check below is what confines it.
        path = context.getFilesDir() + "/" + URLDecoder.decode(uri.toString().split("/")[uri.toString().split("/").length - 1], "UTF-8");
      }
      catch (UnsupportedEncodingException ignored)
      {
        /* We explicitly swallow the exception. */
      }
    }
    // If decoding failed, path is still "", its extension is "", and the name is rejected.
    String fileExtension = getExtension(path);

    if (!supportedFileExtensions.contains(fileExtension))
    {
      throw new FileNotFoundException("File extension not supported");
    }

    if (!isInsideFolder(context.getFilesDir(), new File(path)))
    {
      throw new FileNotFoundException("File path not supported");
    }
    ParcelFileDescriptor mInputPFD;

    // The source is opened only after both name checks pass.
    mInputPFD = context.getContentResolver().openFileDescriptor(uri, "r");

    FileDescriptor fd = mInputPFD.getFileDescriptor();
    final InputStream is = new FileInputStream(fd);
    File file = null;
    OutputStream os = null;

    try
    {
      file = new File(path);
      file.setWritable(true, false);
      os = new FileOutputStream(file);
      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at end of stream, which ends the loop.
      while ((length = is.read(buffer)) > 0)
      {
        os.write(buffer, 0, length);
      }
    }
    catch (final IOException e)
    {
      System.out.println("error in creating a file");
      e.printStackTrace();
      // On a copy failure the method returns null, and any partly written file stays on disk.
      file = null;
    }
    finally
    {
      CloseableUtils.safeClose(os);
      CloseableUtils.safeClose(is);
    }
    return file;
  }

  private static boolean isInsideFolder(File base, File file)
  {
    try
    {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The trailing separator stops a sibling from matching by prefix: "/data/files2/x" does not
      // start with "/data/files/". Canonical paths resolve ".." first, and any resolution error
      // counts as outside.
      return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Downsamples the image in the given file and overwrites it as a JPEG.
   * Returns null if anything goes wrong.
   */
  public static File compressImage(File file) {
    Bitmap scaledBitmap;

    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // This bounds-only pass fills outWidth and outHeight without decoding pixels.
      options.inJustDecodeBounds = true;
      options.inSampleSize = 6;

      FileInputStream inputStream = new FileInputStream(file);
      BitmapFactory.decodeStream(inputStream, null, options);
      inputStream.close();

      final int inSampleSize = 48;
      int sampleSize = 1;
      // The sample size doubles while one more halving still leaves both sides at least 48. For a
      // 1000x800 image it steps 1, 2, 4, 8 to 16 and stops there, because 1000/16/2 is 31.
      while (options.outWidth / sampleSize / 2 >= inSampleSize && options.outHeight / sampleSize / 2 >= inSampleSize) {
        sampleSize *= 2;
      }

      // A fresh Options object clears inJustDecodeBounds, so this pass decodes real pixels.
      options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;

      inputStream = new FileInputStream(file);
      scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);
      inputStream.close();

      file.createNewFile();
      // The original file is overwritten with JPEG data at quality 90 and keeps its name and
      // extension.
      try (FileOutputStream outputStream = new FileOutputStream(file)) {
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
      }
      return file;

    } catch (Exception e) {
      // Any failure returns null, including a null bitmap from an undecodable file, which makes
      // compress throw.
      return null;
    }
  }

  public static File writeToFile(byte[] bytes, String fileName) throws IOException
  {
    File file = new File(fileName);
    file.createNewFile();
    // false opens the file for truncation, so earlier contents are replaced.
    BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file, false));
    writer.write(bytes);
    writer.flush();
    writer.close();
    return file;
  }

  /**
   *  Reads in a file given by the fileName and returns its contents
   *  as a string.
   */
  public static String readFileToString(String fileName) throws IOException
  {
    return readFileToString(new File(fileName));
  }

  /**
   *  Reads a file and returns its contents as a string.
   */
  public static String readFileToString(java.io.File file) throws IOException
  {
    FileChannel channel = null;
    try (FileInputStream stream = new FileInputStream(file))
    {
       channel = stream.getChannel();
       // The whole file is mapped read-only and decoded with the platform default charset.
       MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
       return Charset.defaultCharset().decode(buffer).toString();
    }
    finally
    {
      CloseableUtils.safeClose(channel);
    }
  }
}
