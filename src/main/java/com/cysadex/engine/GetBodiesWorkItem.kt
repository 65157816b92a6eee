package com.cysadex.engine

import java.io.IOException
import java.util.EnumSet

/**
 * Work item that downloads voicemail message bodies.
 *
 */
class GetBodiesWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
    ) : WorkItem(
    parameters,
    name,
    flag,
    0
) {
    /**
     * Belongs to no category.
     */
    private val categories = EnumSet.noneOf(WorkItemCategories::class.java)
    /**
     * Carry out the work of this work item.
     *
     * @return 0 since this work item doesn't need to run again.
     */
    @Throws(IOException::class, VVMException::class)
    public override fun doWork(): Long {
        // IOException and VVMException from the download propagate. Returns 0 only after the
        // download finishes.
        mailboxSyncThread.downloadMessageBodies()
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }
}
