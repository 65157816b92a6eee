/*
 * Holds a group contact's id, mutable display name and private member count.
 */
package com.cysadex.groupcontacts

import com.cysadex.log.LogHasher

/**
 * Class describing a Group Contact.
 */
data class GroupContact(
    @JvmField val id: Long,
    @JvmField var displayName: String?,
    private val numMembers: Int
) {
    /**
     * Any nonzero count, including a negative one, counts as having members.
     */
    fun hasMembers(): Boolean {
        return numMembers != 0
    }

    override fun toString(): String {
        return "GroupContact($id,${LogHasher.logHasher(displayName)})"
    }
}
