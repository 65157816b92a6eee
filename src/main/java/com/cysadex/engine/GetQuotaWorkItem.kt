/*
 * Requests quota service indications from the session using the sync thread's list and HTTP
 * client. It extends WorkItem directly, so no trace line is logged; it always returns 0 and is in
 * no category.
 */
package com.cysadex.engine

import java.io.IOException
import java.util.EnumSet

class GetQuotaWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : WorkItem(parameters, name, flag,
        0) {

    @Throws(IOException::class, VVMException::class)
    override fun doWork() : Long {
        mailboxSyncThread.session.getServiceIndications(mailboxSyncThread.getQuotaInfoList,
                mailboxSyncThread.httpClient)
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

    private val categories: EnumSet<WorkItemCategories> = EnumSet.noneOf(WorkItemCategories::
    class
            .java)
}
