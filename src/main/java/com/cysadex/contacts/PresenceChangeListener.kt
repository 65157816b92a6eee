/*
 * Declares a single no-argument callback, onPresenceUpdated, for implementers.
 */
package com.cysadex.contacts

interface PresenceChangeListener {
    fun onPresenceUpdated()
}
