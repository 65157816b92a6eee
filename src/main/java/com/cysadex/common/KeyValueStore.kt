/*
 * Reads and writes typed values in the app's default shared preferences, which are looked up
 * through App.context on every call, so App.context must be set before any use. Every write goes
 * through apply, which updates the in-memory values at once and saves to disk in the background
 * without reporting failure.
 */
package com.cysadex.common

import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.cysadex.global.App

/**
 * A simple wrapper around the default shared preferences for the app.
 */
object KeyValueStore {
    @JvmStatic
    fun getString(key: String, defaultValue: String): String =
        getPreferences().getString(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getNullableString(key: String, defaultValue: String?): String? =
        getPreferences().getString(key, defaultValue)

    @JvmStatic
    fun putString(key: String, value: String?) {
        // Passing a null value removes the key, the same as remove does.
        getPreferences().edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        getPreferences().getBoolean(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        getPreferences().edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int =
        getPreferences().getInt(key, defaultValue)

    @JvmStatic
    fun putInt(key: String, value: Int) {
        getPreferences().edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long =
        getPreferences().getLong(key, defaultValue)

    @JvmStatic
    fun putLong(key: String, value: Long) {
        getPreferences().edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun remove(key: String) {
        getPreferences().edit().remove(key).apply()
    }

    @JvmStatic
    fun removeAll() {
        // Clears every key in the default preferences file, not just the ones written here.
        getPreferences().edit().clear().apply()
    }

    private fun getPreferences() : SharedPreferences {
        @Suppress("DEPRECATION")
        return PreferenceManager.getDefaultSharedPreferences(App.context)
    }
}
