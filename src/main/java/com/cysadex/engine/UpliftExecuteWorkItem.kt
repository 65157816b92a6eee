/*
 * Meeting-category Rhino request work item using the uplift-execute path extension. Its data and
 * correlator are read from the work request manager's upliftExecuteData on every call.
 */
package com.cysadex.engine

import com.cysadex.engine.WorkItemCategories.MEETINGS
import java.util.EnumSet

class UpliftExecuteWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    AbstractRhinoRequestWorkItem(parameters, name, since) {
    override val pathExtension: String = "uplift-execute"
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(MEETINGS)

    override fun getCorrelator() = getData().correlator
    override fun getData(): RhinoRequestData = workRequestManager.upliftExecuteData
}
