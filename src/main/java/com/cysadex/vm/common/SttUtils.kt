package com.cysadex.vm.common

import android.content.Context

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

object SttUtils {

    /**
     * Get the string associated with the given transcription status. Returns null if no string
     * should be displayed.
     */
    @JvmStatic
    fun convertStatusToString(context: Context, status: Int): String? {
        // Status 4 is pending, 2 failed, 3 too short; 0, 1 and any unknown value return null, so
        // nothing is shown.
        when (status) {
            4 -> {
                return context.getString(R.string.details_transcript_pending)
            }
            2 -> {
                return context.getString(R.string.details_transcript_failed)
            }
            3 -> {
                return context.getString(R.string.details_transcript_too_short)
            }
            0,
            1 -> {
                return null
            }
            else -> {
                return null
            }
        }
    }

}
