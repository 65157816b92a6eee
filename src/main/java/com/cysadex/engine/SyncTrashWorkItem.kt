/*
 * Work item in the TRASH category, built with an expiry time of 0, whose doWork has the mailbox
 * sync thread fetch the trash message list.
 */
package com.cysadex.engine

import com.cysadex.engine.WorkItemCategories.TRASH
import java.util.EnumSet

class SyncTrashWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    WorkItem(parameters, name, since, 0) {
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(TRASH)

    override fun doWork(): Long {
        mailboxSyncThread.getMsgListTrash()
        return 0
    }
}
