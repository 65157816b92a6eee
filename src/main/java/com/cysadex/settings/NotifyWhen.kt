/*
 * Maps notification choices to stored values, display strings and picker positions. When
 * transcriptions are not shown, the picker has only Never and Voicemail, so every value other than
 * Never maps to index 1, and any nonzero index reads back as Voicemail.
 */
package com.cysadex.settings

import android.content.Context
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

enum class NotifyWhen(val value: Int, private val stringId: Int)
{
    Never(0, R.string.settings_notifywhen_value_never),
    Voicemail(1, R.string.settings_notifywhen_value_voicemail),
    Text(2, R.string.settings_notifywhen_value_text),
    Both(3, R.string.settings_notifywhen_value_both);

    fun getString(context: Context) = context.getString(stringId)
    /**
     * For example, Text gives 2 when transcriptions are shown and 1 when they are not.
     */
    fun getIndex(transcriptionsShown: Boolean) : Int = if (transcriptionsShown) {
        when (this) {
            Never -> 0
            Voicemail -> 1
            Text -> 2
            Both -> 3
        }
    } else {
        when (this) {
            Never -> 0
            else -> 1
        }
    }

    override fun toString() =
            super.toString() + ", string id: $stringId" + ", mValue $value"

    companion object {
        @JvmStatic
        fun notifyWhenForIndex(index: Int, transcriptionsShown: Boolean): NotifyWhen = if (transcriptionsShown) {
            when (index) {
                0 -> Never
                1 -> Voicemail
                2 -> Text
                3 -> Both
                else -> throw IndexOutOfBoundsException()
            }
        } else {
            if (index == 0) Never else Voicemail
        }

        @JvmStatic
        fun getStrings(context: Context, transcriptionsAllowed: Boolean): Array<String> {
            // Builds 4 strings or 2 strings, taking entries in declaration order, so the short
            // list is Never and Voicemail.
            return Array(if (transcriptionsAllowed) { values().count() } else { 2 }) { context.getString(values()[it].stringId) }
        }
    }
}
