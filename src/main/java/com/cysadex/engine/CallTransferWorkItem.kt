package com.cysadex.engine

import java.util.EnumSet

/**
 * A workitem that attends a call transfer.
 */
class CallTransferWorkItem
/**
 * Construct an instance of the [CallTransferWorkItem].
 *
 * @param parameters - the workitem parameters.
 */
(parameters: WorkItemParameters, name: String, flag: Long) :
        AbstractRhinoRequestWorkItem(
                parameters, name, flag) {

    // Built once, so every getCategories call returns this same set.
    private val workItemCategories: EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.DIALER)

    // Read from the work request manager on each access, so data and correlator track whatever
    // transfer data it holds now.
    override fun getData(): RhinoRequestData =
        workRequestManager.callTransferData

    override fun getCorrelator(): String? =
        getData().correlator

    override val pathExtension: String
        get() = "call-transfer/attended"

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return workItemCategories
    }
}
