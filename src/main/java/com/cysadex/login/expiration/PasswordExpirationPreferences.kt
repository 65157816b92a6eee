/*
 * Keeps password-expiry state in a private SharedPreferences file, with each property reading and
 * writing one key. Unset keys read back as defaults: an empty string, 0, false and 0. Writes use
 * apply(), so later reads see the new value at once while saving to disk happens in the
 * background. reset() removes all four keys in one edit, so every property returns to its default.
 */
package com.cysadex.login.expiration

import android.content.Context

import com.cysadex.global.App

class PasswordExpirationPreferences {
    /**
     * Opened once per instance from the app-wide context; the file name constant is public, so
     * other code can open the same file.
     */
    private val preferences = App.context.getSharedPreferences(PREFERENCES_EXPIRATION, Context.MODE_PRIVATE)

    /**
     * Reads back as "" rather than null when the key is unset or was removed by reset().
     */
    var passwordChangeDate : String?
        get() = preferences.getString(PREFERENCE_PASSWORD_CHANGE_DATE, "")
        set(passwordDate) = preferences.edit().putString(PREFERENCE_PASSWORD_CHANGE_DATE, passwordDate).apply()

    var passwordMaxAge : Int
        get() = preferences.getInt(PREFERENCE_MAX_AGE, 0)
        set(maxAge) = preferences.edit().putInt(PREFERENCE_MAX_AGE, maxAge).apply()

    var passwordAged : Boolean
        get() = preferences.getBoolean(PREFERENCE_PASSWORD_AGED, false)
        set(passwordAged) = preferences.edit().putBoolean(PREFERENCE_PASSWORD_AGED, passwordAged).apply()

    /**
     * Stored as a Long, with 0 meaning no value has been saved.
     */
    var dialogShownDate : Long
        get() = preferences.getLong(PREFERENCE_PASSWORD_DIALOG_SHOWN, 0)
        set(shown) = preferences.edit().putLong(PREFERENCE_PASSWORD_DIALOG_SHOWN, shown).apply()

    fun reset() {
        // One editor holds all four removals, so a single apply() commits them together.
        preferences
            .edit()
            .remove(PREFERENCE_PASSWORD_CHANGE_DATE)
            .remove(PREFERENCE_MAX_AGE)
            .remove(PREFERENCE_PASSWORD_AGED)
            .remove(PREFERENCE_PASSWORD_DIALOG_SHOWN)
            .apply()
    }

    companion object {
        const val PREFERENCES_EXPIRATION = "PREFERENCES_EXPIRATION"
        private const val PREFERENCE_PASSWORD_CHANGE_DATE = "PREFERENCE_PASSWORD_CHANGE_DATE"
        private const val PREFERENCE_MAX_AGE = "PREFERENCE_MAX_AGE"
        private const val PREFERENCE_PASSWORD_AGED = "PREFERENCE_PASSWORD_AGED"
        private const val PREFERENCE_PASSWORD_DIALOG_SHOWN = "PREFERENCE_PASSWORD_DIALOG_SHOWN"
    }
}
