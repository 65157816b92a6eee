package com.cysadex.engine

/**
 * Representation of the mailbox data to be synchronised.
 */
object MailboxSync {
    /**
     * Each flag is a distinct bit, so flags combine with or; ANY sets all four bits (15).
     */
    const val INBOX = 1 shl 0
    /**
     * Custom Sync constant for the call manager
     */
    const val CALL_MANAGER = 1 shl 1

    /**
     * Custom Sync constant for the contacts
     */
    const val CONTACTS = 1 shl 2
    const val CALL_STATUS = 1 shl 3

    const val ANY = INBOX or CALL_MANAGER or CONTACTS or CALL_STATUS
}
