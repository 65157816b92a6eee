/*
 * Work item in the SETTINGS category whose doWork has the mailbox sync thread update additional
 * identities and returns 0.
 */
package com.cysadex.engine

import com.cysadex.engine.WorkItemCategories.SETTINGS
import java.util.EnumSet

class UpdateAdditionalIdentitiesWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    WorkItem(parameters, name, since, 0) {
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(SETTINGS)

    override fun doWork(): Long {
        mailboxSyncThread.updateAdditionalIdentities()
        return 0
    }
}
