/*
 * Maps a dialled key to a ToneGenerator DTMF tone: digits by their value, '#' to TONE_DTMF_P, and
 * anything else to TONE_DTMF_S.
 */
package com.cysadex.call

import android.media.ToneGenerator

object DTMFToneTranslator {

    @JvmStatic
    fun digitToToneType(digitString: String): Int {
        // Only the first character is used, and an empty string throws.
        val digit = digitString[0]
        return when (digit) {
            in '0'..'9' -> {
                val offset = digit - '0'
                DTMFToneTranslator.digitToToneType(offset)
            }
            '#' -> ToneGenerator.TONE_DTMF_P
            else -> ToneGenerator.TONE_DTMF_S
        }
    }

    @JvmStatic
    fun digitToToneType(digit: Int): Int {
        return digit
    }
}
