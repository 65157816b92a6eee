package com.cysadex.im

/**
 * Container for information on the presence of a particular JID
 */
data class JidPresence(
    @JvmField val jid: String,
    @JvmField val presence: LocalizedPresence?
)
