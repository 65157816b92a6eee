package com.cysadex.engine

/**
 * Data class encapsulating parameters that we have to pass to our subclasses of ServiceIndication
 */
data class SIParameters(val context: EngineContextInterface, val mailboxId: Long, val mailboxNumber: String)
