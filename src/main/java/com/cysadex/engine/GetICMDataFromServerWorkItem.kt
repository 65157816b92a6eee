/*
 * Fetches ICM data service indications using the list held by the mailbox sync thread. run skips
 * the fetch entirely when the stored class-of-service options allow neither ICM nor ECM. The item
 * reports the CALL_MANAGER category.
 */
package com.cysadex.engine

import java.io.InterruptedIOException
import java.util.EnumSet

class GetICMDataFromServerWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : GetStuffFromServerWorkItem(parameters, name, flag, parameters.mailboxSyncThread.icmDataSIList) {

    @Throws(VVMBadCredentialsException::class, RetryNowException::class, InterruptedIOException::class,
            TryLaterException::class, ResyncException::class)
    override fun run(paramFlags: Long): Long {
        // If the user does not have ICM service or ECM service, there is nothing to do here.
        var flags = paramFlags
        return if (!workRequestManager.storedCosOptions.isICMAllowed &&
            !workRequestManager.storedCosOptions.isECMAllowed) {
            // Clear the bit.
            flags = flags and this.flag.inv()
            flags
        } else {
            // Otherwise continue.
            super.run(flags)
        }
    }

    override fun doWorkTrace() {
        mailboxSyncThread.log.i("Get ICM data")
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

    private val categories: EnumSet<WorkItemCategories> = EnumSet.of(
        WorkItemCategories.CALL_MANAGER)
}
