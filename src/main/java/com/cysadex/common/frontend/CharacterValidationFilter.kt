package com.cysadex.common.frontend

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

/**
 * InputFilter to block input for characters which don't pass custom validation rules.
 *
 * It accepts a CharacterValidationRule which will be used to check the presence of invalid characters.
 *
 * It also handles mutable SpannableStringBuilder sources by editing them in place.
 */
class CharacterValidationFilter(private val rule: CharacterValidationRule) : InputFilter {

    /**
     * Custom validation rule passed to the CharacterValidationFilter
     */
    interface CharacterValidationRule {
        /**
         * Called once per proposed character; false drops that character.
         */
        fun isCharacterValid(character: Char) : Boolean
    }

    /**
     * Called with the characters source[start..end-1] that are proposed to be inserted into
     * dest, replacing the range dest[dstart..dend-1].
     */
    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest : Spanned, dstart: Int, dend: Int): CharSequence {

        // A SpannableStringBuilder source is mutable, unlike the normal String or Spanned.
        // Therefore we can delete any invalid characters before passing it back
        if (source is SpannableStringBuilder) {
            // Walks backwards so deleting index i never shifts characters still to be checked. For
            // "a1b" with digits invalid, deleting index 1 leaves index 0 in place.
            for (i in end-1 downTo start) {
                if (!rule.isCharacterValid(source[i])) {
                    source.delete(i, i + 1)
                }
            }
            // The edited source itself is returned, holding only the valid characters.
            return source
        }

        // Keeps valid characters in their original order; if none pass, the empty string discards
        // the whole insertion.
        val builder = StringBuilder()

        for (i in start until end) {
            val sourceChar = source[i]

            // If the source char passes our validation rule, then it, and all previous source chars that passed,
            // are allowed through our filter.
            if (rule.isCharacterValid(sourceChar)) {
                builder.append(sourceChar)
            }
        }
        // Returning a CharSequence lets you change the sequence of characters that will be applied
        // as the input, therefore we only return permitted ones. Rather than returning null which would be the
        // indication to keep the whole sequence or an empty CharSequence which would indicate everything should be removed.
        return builder.toString()
    }
}
