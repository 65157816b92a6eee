package com.cysadex.contacts

import com.cysadex.log.Logger

/**
 * This Class provides methods for correlating contacts.
 * It should be used as follows :
 * 1) Iterate through a group of contacts
 * 2) For each contact that is found, try and add it to the ContactCorrelator
 * 3) If the contact is successfully added to the ContactCorrelator, continue to the next
 * contact
 * 4) If the contact fails to be added to the ContactCorrelator, find the matching contact.
 * 5) Merge the contact with this matching contact
 *
 * As contacts are merged, if this contact is ever added to the ContactCorrelator the first
 * contact for it will stay and the others should be discarded
 */
class ContactCorrelator {
    /**
     * Kept in insertion order, so when several entries match, the one added earliest is found
     * first and kept.
     */
    private val contactsToCorrelate = arrayListOf<Contact>()

    /**
     * Tries to add a new Contact to the group of contacts.
     *
     * @param contact the new Contact
     * @return true if the Contact was added, false if there was a Contact already in the group
     * that matches
     */
    fun tryAddNewContact(contact: Contact): Boolean {
        log.d("tryAddNewContact")
        // Only contacts with a null or empty uid are added. A contact with a uid returns false
        // without any search.
        val contactUID = contact.uid
        // Check that this is a new contact - uid should be null or empty
        if (contactUID.isNullOrEmpty()) {
            log.d("not null and is new")
            // check if we already added the same contact
            val matchingContact = findMatchingContact(contact)

            if (matchingContact == null) {
                log.i("add contact ${contact.rawContactID}")
                // add to list
                contactsToCorrelate.add(contact)
                return true
            }
        }
        // False covers both a contact that already has a uid and a duplicate. In the uid case
        // findMatchingContact may still return null.
        return false
    }

    /**
     * Attempts to find a contact that matches the Contact provided.
     *
     * @param contactToMatch the Contact to try to match
     * @return a contact in the group that matches the contact provided or null if no match found.
     */
    fun findMatchingContact(contactToMatch: Contact): Contact? {
        log.d("findMatchingContact")
        var matchingContact: Contact? = null
        for (contact in contactsToCorrelate) {
            log.d("check against contact ${contact.rawContactID}")

            // Stops at the first match, so later duplicates in the list are never returned.
            if (contactToMatch.equalsIgnoreUIDAndPrefs(contact, true)) {
                // Contact matches the sync contact.
                matchingContact = contact
                log.i("found match: ${contact.rawContactID}")
                break
            }
        }
        return matchingContact
    }

    /**
     * Removes a Contact from the list.
     *
     * @param contact the Contact
     */
    fun removeContact(contact: Contact) {
        log.d("removeContact ${contact.rawContactID}")
        // Relies on Contact equality. It removes only the first equal entry and does nothing if
        // none is present.
        contactsToCorrelate.remove(contact)
    }

    companion object {
        private val log = Logger(ContactCorrelator::class.java)
    }
}
