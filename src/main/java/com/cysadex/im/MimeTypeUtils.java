package com.cysadex.im;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Each lookup tries the local map first and then Android's MimeTypeMap, so a local entry overrides
 * the platform for the same key.
 */
public class MimeTypeUtils
{
  /**
   * Maps the supported non-standard MIME types to their extensions.
   * These are looked up before falling back to Android's MimeTypeMap.
   */
  private static final Map<String, String> sMimeTypeToExtensionMap =
    initialiseMimeTypeToExtensionMap();

  private static Map<String, String> initialiseMimeTypeToExtensionMap()
  {
    HashMap<String, String> map = new HashMap<String, String>();

    map.put("audio/flac",        "flac");
    map.put("audio/aac",         "aac");
    map.put("audio/mp4",         "mp4");
    map.put("audio/ogg",         "ogg");
    // Several types share one extension (ogg, mkv, webm), so the reverse map cannot be built by
    // inverting this one.
    map.put("video/ogg",         "ogg");

    // The MIME type x-matroska is used for Matroska video and audio container files (with
    // extension mkv). We therefore need to handle this MIME type for Matroska audio and video
    map.put("audio/x-matroska",  "mkv");
    map.put("video/x-matroska",  "mkv");

    map.put("audio/imelody", "imy");

    map.put("audio/webm", "webm");
    map.put("video/webm", "webm");

    map.put("image/webp", "webp");

    return map;
  }

  private MimeTypeUtils()
  {
  }



  /**
   * Maps supported non-standard file extensions to their MIME types.
   * These are looked up before falling back to Android's MimeTypeMap.
   */
  private static final Map<String, String> sExtensionToMimeTypeMap =
    initialiseExtensionToMimeTypeMap();

  private static Map<String, String> initialiseExtensionToMimeTypeMap()
  {
    HashMap<String, String> map = new HashMap<String, String>();

    // Only these extensions are overridden. Others, including ogg, mkv and webm, fall through to
    // MimeTypeMap.
    map.put("flac", "audio/flac");
    map.put("aac",  "audio/aac");

    map.put("imy", "audio/imelody");

    map.put("webp", "image/webp");

    return map;
  }



  /** Returns the MIME type associated with the specified extension.
   *  This augments the similar method {@link MimeTypeMap#getMimeTypeFromExtension} with support for
   *  additional MIME types, which are added to the map {@link #sExtensionToMimeTypeMap}.
   */
  public static String getMimeTypeFromExtension(String extension)
  {
    // Keys match exactly, so case matters. For example, "FLAC" misses here and goes to
    // MimeTypeMap.
    String mimeType = sExtensionToMimeTypeMap.get(extension);

    if (mimeType == null)
    {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    return mimeType;
  }

  /** Returns the file extension associated with the specified MIME type.
   *  This augments the similar method {@link MimeTypeMap#getExtensionFromMimeType} with support
   *  for additional MIME types, which are added to the map {@link #sMimeTypeToExtensionMap}.
   *  @return the file extension associated with this MIME type;
   *  or null iff this MIME type is not recognised
   */
  public static String getExtensionFromMimeType(String mimeType)
  {
    String extension = sMimeTypeToExtensionMap.get(mimeType);

    if (extension == null)
    {
      // The result is null only when neither the local map nor MimeTypeMap knows the type.
      extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    return extension;
  }
}
