/*
 * Declares a single no-argument callback, onContactsUpdated, for implementers.
 */
package com.cysadex.contacts

interface ContactsChangeListener {
    fun onContactsUpdated()
}
