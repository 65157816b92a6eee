/*
 * Work item that fetches the call list from the server, tagged with the CALL_LIST category.
 */
package com.cysadex.engine

import java.util.EnumSet

/**
 * The SI list is chosen once, at construction: callListSIListCFS when the stored COS options allow
 * BCM, and callListSIListAll otherwise.
 */
class GetCallListWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : GetStuffFromServerWorkItem(
    parameters, name, flag,
    if (parameters.mailboxSyncThread.workRequestManager.getStoredCosOptions().isBCMAllowed()) parameters.mailboxSyncThread.callListSIListCFS else parameters.mailboxSyncThread.callListSIListAll
) {
    private val categories = EnumSet.of(WorkItemCategories.CALL_LIST)
    override fun doWorkTrace() {
        mailboxSyncThread.log.i("Get call list")
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }
}
