package com.cysadex.im

/**
 * Container for information on the presence of a particular JID
 */
data class JidPresence(
    val jid: String,
    val presence: LocalizedPresence?
)
