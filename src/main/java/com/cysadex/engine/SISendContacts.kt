package com.cysadex.engine

import com.cysadex.contacts.CPContact

/**
 * Base class for senders of contact changes.
 */
abstract class SISendContacts : ServiceIndicationToSend(DatatypesToSend.CONTACTS) {

    /**
     * These are the contacts this request carries, and each subclass decides how to encode them.
     */
    abstract fun getContacts(): ArrayList<CPContact>
}
