/*
 * Builds the app's content URIs by appending path segments to a base URI whose authority is the
 * application ID, so inbox and trash nest under mailbox.
 */
package com.cysadex.common

import android.net.Uri

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.BuildConfig

/**
 * Static class that stores all URIs that the app knows.
 */
object Uris {

    private val BASE_CONTENT_URI = Uri.parse("content://" + BuildConfig.APPLICATION_ID)
    @JvmField
    val CONTENT_URI: Uri = Uri.withAppendedPath(BASE_CONTENT_URI, "mailbox")
    @JvmField
    val INBOX_CONTENT_URI: Uri = Uri.withAppendedPath(CONTENT_URI, "inbox")
    @JvmField
    val TRASH_CONTENT_URI: Uri = Uri.withAppendedPath(CONTENT_URI, "trash")
    /**
     * A quoted display name followed by a SIP address in angle brackets, kept as one string.
     */
    const val ANON_URI_STRING = "\"Anonymous\" <sip:anonymous@anonymous.invalid>"
}
