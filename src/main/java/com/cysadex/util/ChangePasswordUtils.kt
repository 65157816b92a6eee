/*
 * Helpers for a change-password form: digits-only boxes, field validation and a
 * printable-character test.
 */
package com.cysadex.util

import android.text.InputType
import android.text.method.DigitsKeyListener
import android.widget.EditText

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

object ChangePasswordUtils {
    fun makeBoxNumeric(box: EditText) {
        box.keyListener = DigitsKeyListener()
        box.setRawInputType(InputType.TYPE_CLASS_PHONE)
    }

    /**
     * Gives the string resource of the first failing check, in the order blank, mismatch,
     * identical, or 0 when all pass.
     */
    fun checkPasswords(oldPassword: String, newPassword: String, confirmPassword: String): Int = when {
        oldPassword.isEmpty() or newPassword.isEmpty() or confirmPassword.isEmpty() -> R.string.ERROR_CHANGE_PASSWORD_BLANK
        newPassword != confirmPassword -> R.string.ERROR_CHANGE_PASSWORD_NOMATCH
        newPassword == oldPassword -> R.string.ERROR_CHANGE_PASSWORD_IDENTICAL
        else -> 0
    }

    fun isAsciiPrintable(ch: Char): Boolean {
       // Covers character codes 32 through 126.
       return ch in ' '..'~'
    }
}
