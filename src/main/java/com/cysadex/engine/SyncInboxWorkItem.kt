/*
 * Work item in the MESSAGES category whose doWork has the mailbox sync thread fetch the inbox
 * message list and always returns 0.
 */
package com.cysadex.engine

import com.cysadex.engine.WorkItemCategories.MESSAGES
import java.util.EnumSet

class SyncInboxWorkItem(parameters: WorkItemParameters, name: String, since: Long, expiryTime: Long):
    WorkItem(parameters, name, since, expiryTime) {
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(MESSAGES)

    override fun doWork(): Long {
        mailboxSyncThread.getMsgListInbox()
        return 0
    }
}
