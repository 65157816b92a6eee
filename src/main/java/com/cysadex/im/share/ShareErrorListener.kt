package com.cysadex.im.share

/**
 * An interface for a class that wants to be notified when there was an error trying to process an intent, arising from
 * a user's attempt to share an image/document/URL from within the application.
 */
interface ShareErrorListener {
    /**
     * Receives a title and message built from string resources, at most once per refused share.
     */
    fun onShareError(title : String, message : String)
}
