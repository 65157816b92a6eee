/*
 * Checks the session by fetching session service indications through the base class. Only when
 * that returns normally does it fire the pending success callback held in the work request
 * manager's shared checkSessionData. If the fetch throws, the callback is left in place.
 */
package com.cysadex.engine

import java.io.IOException
import java.util.EnumSet

class GetSessionWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : GetStuffFromServerWorkItem(parameters, name, flag, parameters.mailboxSyncThread.sessionSIList) {

    @Throws(IOException::class, VVMException::class)
    override fun doWork() : Long {
        val result = super.doWork()

        // Notify the callback that the session has been checked.
        synchronized(checkSessionData) {
            checkSessionData.callback?.onSuccess()
            checkSessionData.callback = null
        }

        return result
    }

    override fun doWorkTrace() {
        mailboxSyncThread.log.i("Check Session")
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

    private val checkSessionData = workRequestManager.checkSessionData

    private val categories: EnumSet<WorkItemCategories> = EnumSet.noneOf(WorkItemCategories::
    class
            .java)
}
