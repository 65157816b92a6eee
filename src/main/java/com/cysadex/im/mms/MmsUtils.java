package com.cysadex.im.mms;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.cysadex.common.ManagedCursor;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for reading IM attachments and building size-limited thumbnails. It has no
 * instances.
 */
public class MmsUtils
{
    private static final Logger log = new Logger(MmsUtils.class);

    private MmsUtils()
    {}

    /**
     * Get the type of attachment for a given chat message
     */
    public static AttachmentType getAttachmentType(Context context, long messageId)
    {
        // Stays null when the message has no attachment row, so callers must handle a null type.
        AttachmentType result = null;

        Uri attachmentUri = IMUtils.getAttachmentUriForIm(messageId);
        Cursor c = ManagedCursor.query(context.getContentResolver(),
                                       attachmentUri,
                                       null);
        if ((c != null) && (c.moveToFirst()))
        {
            // Only the first row is read, so a message with several attachment rows reports the
            // first one's type.
            String mimeType = c.getString(c.getColumnIndex("mime_type"));
            result = AttachmentType.fromMimeType(mimeType);
        }
        CloseableUtils.safeClose(c);
        return result;
    }

    /**
     * Get the content for an attachment
     */
    public static byte[] getAttachmentBytes(Context context, long messageId)
    {
        // Stays null when there is no attachment row or its content cannot be read.
        byte[] data = null;

        Uri attachmentUri = IMUtils.getAttachmentUriForIm(messageId);
        Cursor c = ManagedCursor.query(context.getContentResolver(),
                                       attachmentUri,
                                       null);
        if ((c != null) && (c.moveToFirst()))
        {
            long attachmentId = c.getLong(c.getColumnIndex("_id"));
            // The row's _id is the key for the attachment's raw bytes under a separate content
            // URI.
            Uri contentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, attachmentId);

            try (InputStream is = context.getContentResolver().openInputStream(contentUri))
            {
                data = getBytesFromInputStream(is);
            }
            catch (IOException ex)
            {
                // Log but otherwise ignore
                log.i("Exception getting bytes from attachment", ex);
            }
        }

        CloseableUtils.safeClose(c);
        return data;
    }

    /**
     * Extracts the bytes from a stream
     */
    public static byte[] getBytesFromInputStream(InputStream is)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];

        try
        {
            for (;;)
            {
                int size = is.read(buffer);
                // read returns -1 only at end of stream, so a zero-length read just loops again.
                if (size == -1)
                {
                    break;
                }
                bos.write(buffer, 0, size);
            }

            bos.flush();
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            // A read failure discards any partial data and returns null rather than a truncated
            // array.
            return null;
        }
    }

    /**
     * Checks whether a MMS message has an attachment (image/video)
     */
    public static boolean doesMessageHaveMmsAttachment(Context context, long messageId)
    {
        Uri attachmentUri = IMUtils.getAttachmentUriForIm(messageId);
        Cursor c = ManagedCursor.query(context.getContentResolver(),
                                       attachmentUri,
                                       null);
        // Any row at all counts as an attachment; its MIME type is not checked.
        boolean result = ((c != null) && (c.moveToFirst()));
        CloseableUtils.safeClose(c);
        return result;
    }

    /**
     * Create a thumbnail for an image.
     */
    public static Bitmap getImageThumbnail(Context context,
                                           Uri uri,
                                           int dimensionLimit,
                                           float rotation)
    {
        InputStream inputStream;
        BitmapFactory.Options ops = new BitmapFactory.Options();

        // First, we need to retrieve the dimensions of the image,
        // Create an input stream that reads from our content uri
        try
        {
            // The stream is opened twice because the bounds-only decode consumes this one.
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException ex)
        {
            log.exception("FileNotFoundException for " + uri.toString(), ex);
            return null;
        }
        try
        {
            // Now get the dimensions without pulling in the bitmap
            ops.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeStream(inputStream, null, ops);
            CloseableUtils.safeClose(inputStream);
        }
        catch (Exception ex)
        {
            log.exception("decodeStream for bounds error for " + uri.toString(), ex);
        }

        // Now compute a scale factor.  We'll tell decodeStream to drop the number of pixels by this much
        int widthTarget = ops.outWidth / dimensionLimit;
        int heightTarget = ops.outHeight / dimensionLimit;
        int scale = Math.max(widthTarget, heightTarget);
        // An image already within the limit gives 0 here, so it is decoded at full size.
        if (scale < 1)
        {
            scale = 1;
        }

        // Get the bitmap itself
        Bitmap bitmap = null;
        ops.inJustDecodeBounds = false;
        ops.inSampleSize = scale;
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, ops);
            CloseableUtils.safeClose(inputStream);
        }
        catch (Exception ex)
        {
            log.exception("decodeStream for bitmap error for " + uri.toString(), ex);
        }

        if (bitmap == null)
        {
            log.e("null bitmap after decodeStream for ", uri.toString());
            return null;
        }

        // Rotate the bitmap if necessary
        if (rotation != 0)
        {
            // Rotation happens before fitting, so the limit applies to the rotated edges.
            Matrix m = new Matrix();
            m.preRotate(rotation);
            Bitmap transBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            bitmap.recycle();
            bitmap = transBitmap;
        }

        if (bitmap == null)
        {
            log.e("null bitmap after rotate for ", uri.toString());
            return null;
        }

        // Fit the thumbnail into the allotted space
        bitmap = fitToMaxEdge(bitmap, dimensionLimit);
        if (bitmap == null)
        {
            log.e("null bitmap after fitting to edge for", uri.toString());
            return null;
        }

        return bitmap;
    }

    /**
     * Create a thumbnail for the first frame of a video
     */
    public static Bitmap getVideoThumbnail(Context context,
                                           Uri uri,
                                           int dimensionLimit)
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            retriever.setDataSource(context, uri);
            // A time of 0 microseconds with the default option returns a sync frame near the
            // start.
            bitmap = retriever.getFrameAtTime(0);
            if (bitmap != null)
            {
                bitmap = fitToMaxEdge(bitmap, dimensionLimit);
            }
        }
        catch (Exception e)
        {
            // Any failure gives null, and callers then show no thumbnail.
            log.d("getVideoThumbnail - exception getting thumbnail", e);
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                log.d("getVideoThumbnail - exception releasing retriever", e);
            }
        }

        return bitmap;
    }

    /**
     * Fit an image to a maximum edge size, keeping the same aspect ratio.  Images larger than the
     * max are shrunk and images smaller than it on both edges are enlarged; an image with one edge
     * at the max and the other within it is left unchanged.
     */
    public static Bitmap fitToMaxEdge(Bitmap bitmap, int maxSize)
    {
        float size = (float) maxSize;
        // Only negative limits are rejected here; zero passes this check.
        if (size < 0)
        {
            log.e("fitToMaxEdge Asking for bad size: ", maxSize);
            return null;
        }

        // Calculate the image dimensions
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // Scale if both edges are below the limit or either is above it
        boolean needsScaling  = ((width < size) && (height < size)) ||
                                ((width > size) || (height > size));

        if (needsScaling)
        {
            // The smaller ratio keeps both edges within the limit. For example, 400x300 with a
            // limit of 200 gives min(0.5, 0.667) = 0.5, so 200x150.
            float scale = Math.min(size / width, size / height);
            // The cast truncates, so an edge can come out a pixel short of the exact ratio.
            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);

            try
            {
                Bitmap oldBitmap = bitmap;
                bitmap = Bitmap.createScaledBitmap(oldBitmap, newWidth, newHeight, true);

                // Recycle the original only if a new bitmap was created
                if (bitmap != oldBitmap)
                {
                    oldBitmap.recycle();
                }
            }
            catch (Exception ex)
            {
                log.exception("Exception in fitToMaxEdge", ex);
                bitmap = null;
            }
            catch (OutOfMemoryError e)
            {
                log.e("OutOfMemoryError in fitToMaxEdge", e);
                bitmap = null;
            }
        }

        return bitmap;
    }
}
