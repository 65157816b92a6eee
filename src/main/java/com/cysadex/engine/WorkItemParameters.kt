/*
 * Holds an engine context, a sync thread, and one mailbox's id and number.
 */
package com.cysadex.engine

data class WorkItemParameters(
    val context: EngineContextInterface,
    val mailboxSyncThread: MailboxSyncThread,
    val mailboxId: Long,
    val mailboxNumber: String
)
