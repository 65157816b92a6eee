/*
 * Gives static get, put and remove access to the app's default SharedPreferences, fetched from
 * App.context on every call, plus a separate getter for the file named by
 * ENCRYPTED_SHARED_PREFERENCES. Every write goes through an editor and apply, so the new value is
 * visible at once while the disk write happens in the background. Only the one-argument getString
 * supplies built-in defaults, and only for the two ringtone keys.
 */
package com.cysadex.common

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.cysadex.call.RingToneInstaller
import com.cysadex.global.App

/**
 * This is an object to get/set shared preference values.
 *
 */
object CommonPreferences {
    const val PREF_IM_USE_RINGTONE = "im use ringtone"
    const val PREF_IM_RINGTONE = "im ringtone"
    const val PREF_CALL_RINGTONE = "call ringtone"
    const val ENCRYPTED_SHARED_PREFERENCES = "encrypted_shared_preferences"

    @JvmStatic
    fun getString(key: String): String? {
        // If no ring tone has been stored, default to the phone's notification sound for IMs
        // and to the installed ring tone for calls.
        val default = when {
            // The key is used as the regex pattern and must match the whole constant, so passing
            // PREF_IM_RINGTONE itself selects this branch.
            Regex(key) matches PREF_IM_RINGTONE -> {
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            }
            Regex(key) matches PREF_CALL_RINGTONE -> {
                RingToneInstaller.getRingToneUri(App.context).toString()
            }
            else -> {
                // Any other key with nothing stored returns null.
                null
            }
        }

        return getPreferences().getString(key, default)
    }

    @JvmStatic
    fun getString(key: String, default: String) = getPreferences().getString(key, default)
    @JvmStatic
    fun putString(key: String, value: String) = getPreferences().edit().putString(key, value).apply()

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean) = getPreferences().getBoolean(key, defaultValue)
    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = getPreferences().edit().putBoolean(key, value).apply()

    /**
     * A null from the underlying call is replaced by defaultValues, so the result is never null.
     */
    @JvmStatic
    fun getStringSet(key: String, defaultValues: Set<String>): Set<String> = getPreferences().getStringSet(key, defaultValues) ?: defaultValues
    @JvmStatic
    fun putStringSet(key: String, values: Set<String>) {
        getPreferences().edit().putStringSet(key, values).apply()
    }

    @JvmStatic
    fun remove(key: String) = getPreferences().edit().remove(key).apply()

    /**
     * Clears only the default preferences, not the encrypted file.
     */
    @JvmStatic
    fun reset() = getPreferences().edit().clear().apply()
    fun getEncryptedSharedPrefs(): SharedPreferences {
        var encryptedSharedPreference: SharedPreferences? = App.context.getSharedPreferences(ENCRYPTED_SHARED_PREFERENCES, Context.MODE_PRIVATE)
        if (encryptedSharedPreference == null) {
            // Reached only when the lookup above yields null. The master key alias comes from
            // MasterKeys for AES256-GCM, keys are encrypted with AES256-SIV and values with
            // AES256-GCM.
            val spec = MasterKeys.AES256_GCM_SPEC
            val masterKeyAlias = MasterKeys.getOrCreate(spec)
            encryptedSharedPreference = EncryptedSharedPreferences.create(
                    ENCRYPTED_SHARED_PREFERENCES,
                    masterKeyAlias,
                    App.context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        return encryptedSharedPreference
    }

    private fun getPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.context)
}
