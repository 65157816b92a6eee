package com.cysadex.engine

import java.util.EnumSet

class GetBCMDataFromServerWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : GetStuffFromServerWorkItem(parameters, name, flag, parameters.mailboxSyncThread.bcmDataSIList) {
    private val categories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.CALL_MANAGER)

    override fun run(flags: Long): Long {
        // We don't attempt to get Call manager data from the server if call manager isn't licensed.
        // Just complete the work item so that we don't retry it.
        val sicos = workRequestManager.getStoredCosOptions()
        // Without a call manager licence, only this item's bit is cleared from flags, which marks
        // it done so it is not retried. For example, flags 0b0110 with flag 0b0100 returns 0b0010.
        return if (sicos.isBCMAllowed) {
            super.run(flags)
        } else {
            flags and this.flag.inv()
        }
    }

    override fun doWorkTrace() {
        mailboxSyncThread.log.i("Get BCM data")
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }
}
