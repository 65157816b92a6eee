/*
 * Keeps two passwords, SIP and CommPortal, in the encrypted shared preferences from
 * CommonPreferences, each under its own key. When the preference is missing or empty, a read falls
 * back to a private app file with the same name as the key. Clearing removes both the preference
 * and that file. Only the CommPortal password can be cleared.
 */
package com.cysadex.common

import com.cysadex.global.App
import com.cysadex.log.Logger

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader

import kotlin.jvm.JvmStatic

object PasswordStore {
    private val log = Logger(PasswordStore::class.java)

    @JvmStatic
    fun storeSipPassword(password: String) {
        log.d("Storing SIP password")
        storePassword(password, SIP_PASSWORD)
    }

    @JvmStatic
    fun retrieveSipPassword(): String {
        log.d("Retrieving SIP password")
        return retrievePassword(SIP_PASSWORD)
    }

    @JvmStatic
    fun storeCommPortalPassword(password: String) {
        log.d("Storing CommPortal password")
        storePassword(password, COMMPORTAL_PASSWORD)
    }

    @JvmStatic
    fun retrieveCommPortalPassword(): String {
        log.d("Retrieved CommPortal password")
        return retrievePassword(COMMPORTAL_PASSWORD)
    }

    @JvmStatic
    fun clearCommPortalPassword() {
        log.d("Clear CommPortal password")
        clearPassword(COMMPORTAL_PASSWORD)
    }

    private fun storePassword(password: String, key: String) {
        // One edit, so a reader on another thread never sees the key cleared in between.
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        CommonPreferences.getEncryptedSharedPrefs().edit().putString(key, password).apply()
    }

    /**
     * Returns the preference when it is non-empty; otherwise it returns the file's first line, or
     * an empty string if neither holds anything.
     */
    private fun retrievePassword(key: String): String {
        val encryptedSharedPrefs = CommonPreferences.getEncryptedSharedPrefs()

        if (encryptedSharedPrefs.getString(key, "")!!.isEmpty()) {
            return readPasswordFromFile(key)
        }

        return encryptedSharedPrefs.getString(key, "")!!
    }

    private fun clearPassword(key: String) {
        val encryptedSharedPrefs = CommonPreferences.getEncryptedSharedPrefs()

        if (encryptedSharedPrefs.getString(key, "") != null) {
            encryptedSharedPrefs.edit().remove(key).apply()
        }
        // deleteFile returns false rather than throwing when no such file exists.
        App.context.deleteFile(key)
    }

    private fun readPasswordFromFile(fileName: String): String {
        // This stays empty on any failure, so callers get an empty string rather than an
        // exception.
        val password = StringBuilder("")

        try {
            App.context.openFileInput(fileName).use { stream ->
                BufferedReader(InputStreamReader(stream)).use {
                    // Only the first line is used and anything after it is ignored; an empty first
                    // line counts as no password.
                    val firstLine = it.readLine()
                    if (firstLine != null && firstLine.isNotEmpty()) {
                        password.append(firstLine)
                    } else {
                        log.w("File $fileName is empty")
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            log.i("No saved password found $e")
        } catch (e: Exception) {
            log.e("Unable to read saved password $e")
        }

        return password.toString()
    }

    /**
     * Each constant serves as both the preference key and the fallback file name.
     */
    private const val SIP_PASSWORD = "sippassword"
    private const val COMMPORTAL_PASSWORD = "commppassword"
}
