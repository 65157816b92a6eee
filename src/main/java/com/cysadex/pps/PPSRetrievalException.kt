/*
 * Carries a PPS failure either as a PPSErrorResponses value or, when that is null, as a ready-made
 * message string, and exposes it for display, analytics and handling.
 */
package com.cysadex.pps

import android.content.Context
import com.cysadex.common.Constants
import com.cysadex.log.Logger

class PPSRetrievalException(private val context: Context,
                            private val ppsErrorType: PPSErrorResponses?,
                            private val ppsErrorString: String?) : Exception() {

    fun getErrorString(): String {
        // When no error type is set, the message string is expected to be non-null; otherwise the
        // !! throws.
        return if (ppsErrorType == null) ppsErrorString!! else ppsErrorType.getString(context)
    }

    fun getAnalyticReason(): String {
        // Analytics get the enum constant name, or "Unknown" for free-text errors.
        return ppsErrorType?.toString() ?: "Unknown"
    }

    /**
     * Typed errors decide fatality themselves; a free-text error stores its message under a
     * constants key and is always treated as fatal.
     */
    fun handleInternal(mailboxId: Long, mailboxNumber: String): Boolean {
            val isFatal: Boolean = if (ppsErrorType != null) {
                log.d("handleInternal, have error type")
                ppsErrorType.handleInternal(context, mailboxId, mailboxNumber)
            } else {
                log.d("handleInternal, display error string $ppsErrorString")
                Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage", ppsErrorString)
                true
            }

            log.d("handleInternal, is fatal? $isFatal")
            return isFatal
    }

    companion object {
        private val log = Logger(PPSRetrievalException::class.java)
    }
}
