package com.cysadex.im.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.LoginHelper

/**
 * This class processes incoming Intents containing shared objects, and determines what distribution of user action
 * should result from the share request, depending on whether the user is logged in or not.
 */
class ShareProcessor(private val context: Context, private val loginHelper: LoginHelper,
                     private val shareErrorListener: ShareErrorListener?) {

    companion object {
        private val log = Logger(ShareProcessor::class.java)
    }

    /**
     * Validates that User is logged in both to chat, and to the application as a whole.
     */
    fun isShareAllowed(): Boolean {
        return loginHelper.isAccountLoggedIn() && loginHelper.isChatLoggedIn()
    }

    /**
     * Processes an Intent representing a share for a file. If all prerequisites for share are satisfied, extracts from
     * the Intent, and returns the shared Uri, to be distributed to the client.
     */
    fun processFileShareIntent(intent: Intent): Uri? {
        var uri : Uri? = getSharedFileUriFromIntent(intent)
        // The Uri is extracted first, then discarded if sharing is refused, so a refused share
        // always returns null.
        if (!isShareAllowed()) {
            uri = null
            notifyShareError()
        }
        // Null also when the intent had no stream extra; in that case no error is reported.
        return uri
    }

    /**
     * Processes an Intent representing a share for text. If all prerequisites for share are satisfied, extracts from
     * the Intent, and returns the shared text, to be distributed to the client.
     */
    fun processTextShareIntent(intent: Intent): String? {
        var text : String? = getSharedTextFromIntent(intent)
        if (!isShareAllowed()) {
            text = null
            notifyShareError()
        }
        // Null also when EXTRA_TEXT was absent; no error is reported then.
        return text
    }

    /**
     * Determines which prerequisite for share is not satisfied, and notifies the share error listener.
     */
    private fun notifyShareError() {
        var title = ""
        var message = ""
        log.i("Sharing failed")
        val confidentialName = context.getString(R.string.BRAND_NAME)
        // The account check comes first, so only one error is reported even when both logins are
        // missing. When both checks pass nothing is reported.
        if (!loginHelper.isAccountLoggedIn()) {
            log.i("User is not logged in to app.")
            // With no listener the failure is only logged.
            if (shareErrorListener != null) {
                title = context.getString(R.string.dialog_title_not_logged_in, confidentialName)
                message = context.getString(R.string.dialog_message_not_logged_in,
                        confidentialName)
                shareErrorListener.onShareError(title, message)
            }
        } else if (!loginHelper.isChatLoggedIn()){
            log.i("User is not logged in to chat.")
            if (shareErrorListener != null) {
                title = context.getString(R.string.dialog_title_chat_not_logged_in)
                message = context.getString(R.string.dialog_message_chat_not_logged_in,
                        confidentialName)
                shareErrorListener.onShareError(title, message)
            }
        }
    }

    /**
     *  Determine if Intent represents a shared text
     */
    fun isTextShareIntent(intent : Intent) : Boolean {
        // Only ACTION_SEND matches. An intent carrying both EXTRA_TEXT and EXTRA_STREAM satisfies
        // both this and isFileShareIntent.
        return intent.action != null && intent.extras != null && intent.action == Intent.ACTION_SEND
                && intent.extras!!.containsKey(Intent.EXTRA_TEXT)
    }

    /**
     *  Determine if Intent represents a shared file
     */
    fun isFileShareIntent(intent : Intent) : Boolean {
        return intent.action != null && intent.extras != null && intent.action == Intent.ACTION_SEND
                && intent.extras!!.containsKey(Intent.EXTRA_STREAM)
    }

    /**
     * Extract file from sent Intent, if one was sent
     */
    fun getSharedFileUriFromIntent(intent : Intent) : Uri? {
        // Returns null when the intent has no stream extra.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM)
    }

    /**
     * Extract text from sent Intent, if any was sent
     */
    fun getSharedTextFromIntent(intent : Intent) : String? {
        // Returns null when EXTRA_TEXT is absent.
        return intent.getStringExtra(Intent.EXTRA_TEXT)
    }
}
