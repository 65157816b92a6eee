/*
 * Meeting-category Rhino request work item using the uplift-prepare path extension. Its data and
 * correlator are read from the work request manager's upliftPrepareData on every call.
 */
package com.cysadex.engine

import com.cysadex.engine.WorkItemCategories.MEETINGS
import java.util.EnumSet

class UpliftPrepareWorkItem(parameters: WorkItemParameters, name: String, since: Long):
    AbstractRhinoRequestWorkItem(parameters, name, since) {
    override val pathExtension = "uplift-prepare"
    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(MEETINGS)

    override fun getCorrelator() = getData().correlator
    override fun getData(): RhinoRequestData = workRequestManager.upliftPrepareData
}
