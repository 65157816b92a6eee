package com.cysadex.util.frontend

import android.content.Context
import android.widget.Toast

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * This class holds utilities for displaying trial version messages.
 */
object TrialUtils {

    private val log = Logger(TrialUtils::class.java)

    /**
     * Show that a feature is not available in the trial version with a toast message.
     *
     * @param context current context
     */
    @JvmStatic
    fun showToastMessage(context: Context) {
        log.d("showToastMessage")
        // Toast.makeText needs a thread with a Looper, so call this from the UI thread.
        Toast.makeText(context, context.getString(R.string.trial_version_toast), Toast.LENGTH_LONG).show()
    }
}
