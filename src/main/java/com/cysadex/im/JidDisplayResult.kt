/*
 * isContact is true only when contactId is non-null.
 */
package com.cysadex.im

class JidDisplayResult(
    override val displayName: String?,
    override val jid: String?,
    override val contactId: Long?
) : ContactDisplayResult {
    override val isContact: Boolean
        get() = (contactId != null)
}
