package com.cysadex.im

/**
 * This interface is designed to wrap results from different sources.  We have five use cases:
 *
 *  - A contact with a name and number and associated JID
 *  - A contact with a name and a number, but no JID
 *  - A contact with a name and a JID, but no number
 *  - A JID for which there is no contact
 *  - A number for which there is no contact
 *
 */
interface ContactDisplayResult {
    /**
     * Can be null, because a bare JID or number result has no contact behind it.
     */
    val contactId: Long?
    val displayName: String?
    val jid: String?
    val isContact: Boolean
}
