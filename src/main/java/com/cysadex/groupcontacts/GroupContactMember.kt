package com.cysadex.groupcontacts

import com.cysadex.log.LogHasher

/**
 * Class describing a Group Contact Member.
 * (One IM Contact that makes up part of a Group Contact.)
 */
data class GroupContactMember(
    val imContactId: Long,
    val jid: String
) {
    /**
     * The JID is passed through LogHasher, while the IM contact id is printed unchanged.
     */
    override fun toString(): String {
        return "GroupContactMember(IM ID: $imContactId, JID: ${LogHasher.logHasher(jid)})"
    }
}
