package com.cysadex.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.Locale;

public enum AttachmentType {
  IMAGE,
  VIDEO,
  AUDIO,
  UNKNOWN,
  NONE;

  private static final Logger log = new Logger(AttachmentType.class);

  /**
   * Given a mime type, return the attachment type
   *
   * @param mimeType the mime type string
   * @return the attachment type
   */
  public static AttachmentType fromMimeType(String mimeType) {
    // Only null maps to NONE. Any other type outside video, audio and image maps to UNKNOWN,
    // including "". The prefix test is case-sensitive, so "Image/png" gives UNKNOWN.
    if (mimeType == null) {
      return NONE;
    } else if (mimeType.startsWith("video/")) {
      return AttachmentType.VIDEO;
    } else if (mimeType.startsWith("audio/")) {
      return AttachmentType.AUDIO;
    } else if (mimeType.startsWith("image/")) {
      return AttachmentType.IMAGE;
    } else {
      return AttachmentType.UNKNOWN;
    }
  }

  /**
   * Computes the mime type for the given content URI.
   *
   * @param context the context.
   * @param uri the Uri of the media in question.
   * @return the resulting mime type, or "application/octet-stream" if the mime type cannot be determined.
   */
  public static String mimeTypeFromUri(Context context, Uri uri) {
    // A null default means an unresolvable type ends up as "application/octet-stream".
    return mimeTypeFromUri(context, uri, null);
  }

  /**
   * Computes the mime type for the given content URI, supplying a default value for cases
   * where the mime type cannot be automatically determined.
   *
   * @param context the context.
   * @param uri the Uri of the media in question.
   * @param newMimeTypeIfUnknown the mime type to be used if the true mime type cannot be determined.
   * @return the resulting mime type, or "application/octet-stream" if the mime type cannot be determined.
   */
  public static String mimeTypeFromUri(Context context, Uri uri, String newMimeTypeIfUnknown) {
    // Sources are tried in order: the resolver type, then the document MIME column, then the URL
    // extension, then the caller's default, then "application/octet-stream". The result is never
    // null.
    ContentResolver cR = context.getContentResolver();
    String mimeType = cR.getType(uri);
    if (mimeType == null) {
      Cursor cursor = null;
      try {
        // A failed query is logged and swallowed, so the extension and default fallbacks still
        // run.
        cursor = ManagedCursor.query(cR, uri, new String[] {DocumentsContract.Document.COLUMN_MIME_TYPE});
        if (cursor != null && cursor.moveToFirst()) {
          mimeType = cursor.getString(0);
        }
      } catch (Exception e) {
        // Catch exceptions here because any operation upstream has failed so we
        // cannot return expected type. The app must continue.
        log.w("Failed to get MIME type ", e);
      } finally {
        CloseableUtils.safeClose(cursor);
      }
    }
    if (mimeType == null) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      // Locale.US keeps lower-casing independent of the device locale, so "JPG" always becomes
      // "jpg".
      mimeType = MimeTypeUtils.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
    if (mimeType == null) {
      // Fall back to the newMimeTypeIfUnknown value (if supplied).
      mimeType = newMimeTypeIfUnknown;
    }
    if (mimeType == null) {
      log.w("Unable to get mime type for uri: ", uri);
      mimeType = "application/octet-stream";
    }

    return mimeType;
  }
}
