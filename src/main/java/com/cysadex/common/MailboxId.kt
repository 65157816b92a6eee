/*
 * Resolves the current mailbox ID, preferring a value carried in a Bundle and otherwise reading
 * the one saved through Constants. LOGGED_OUT (-1) means no ID is stored.
 */
package com.cysadex.common

import android.os.Bundle

import com.cysadex.log.Logger

private const val TAG = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId"

object MailboxId {
    @JvmStatic
    operator fun get(extras: Bundle?): Long {
        return when {
            // A null Bundle, or one without the key, falls through to the stored value.
            extras?.containsKey(TAG) == true -> extras.getLong(TAG)
            else -> {
                log.d("No mailbox ID in extras: $extras")
                get()
            }
        }
    }

    /**
     * Set the mailbox ID in shared preferences.
     */
    @JvmStatic
    fun setInSharedPrefs(id: Long) {
        Constants.putLong(TAG, id)
    }

    /**
     * Get the current mailboxId from the shared preferences.
     */
    @JvmStatic
    fun get(): Long = Constants.getLong(TAG, LOGGED_OUT)

    @JvmStatic
    fun loggedIn(): Boolean = get() != LOGGED_OUT

    private val log = Logger(MailboxId::class.java)
    const val LOGGED_OUT : Long = -1
}
