package com.cysadex.contacts

import android.database.Cursor

import com.cysadex.contacts.frontend.ContactsHelper
import com.cysadex.contacts.frontend.ContactsListData

/**
 * The [Contacts] class manages the contact list.  It is responsible for generating [BGContact]
 * objects from the Background contact database.
 */
interface ContactsInterface {
    /**
     * Try to retrieve contacts from the background contacts database.
     *
     * Only provide contacts with phone numbers
     * Only provide contacts with chat addresses
     * Only provide contacts with chatable presences | meetable presences
     * Only provide contacts that are group contacts
     * Won't match the query search string,search by first and last name
     */
    fun getAllContactsArray(
        onlyShowContactsWithNumbers: Boolean, onlyWithChatAddresses: Boolean,
        onlyWithChatablePresence: Boolean, onlyWithMeetablePresence: Boolean,
        withGroupContacts: Boolean, withLargeBGContacts: Boolean,
        markMergedContacts: Boolean, searchString: String?
    ):
            ArrayList<ContactsListData>

    fun getHelper(): ContactsHelper
    /**
     * A Cursor holds resources until closed, so callers should close it after reading.
     */
    fun getAllDirtyAccountContacts(accountNumber: String): Cursor?
}
