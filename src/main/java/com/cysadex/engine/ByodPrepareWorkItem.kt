/*
 * Sends a BYOD prepare-for-call request. buildBody forms the body from the stored SIM number
 * setting and the destination held in the work request manager's ByodPrepareData. postBody posts
 * that body through the session and writes the returned string back into the same ByodPrepareData.
 */
package com.cysadex.engine

import com.cysadex.common.Constants
import java.util.EnumSet

/**
 * The WorkItem associated with a BYOD prepare-for-call request.
 */
class ByodPrepareWorkItem(parameters: WorkItemParameters, name: String, flag: Long) :
    SentinelWorkItem(parameters, name, flag) {
    /**
     * Keys are unquoted and values are inserted as they are; for example, SIM 447700 and
     * destination 555 give {sim_id: "447700", destination: "555"}.
     */
    override fun buildBody(): String {
        return "{sim_id: \"" + Constants.getString("off net sim number", "") +
                "\", destination: \"" + workRequestManager.byodPrepareData.destination + "\"}"
    }

    override val requestHandlerClass = ByodPrepareRequestHandler::class.java
    public override val data: KickData
        get() = workRequestManager.byodPrepareData
    override val pathSuffix = "mobility-byod-prepare-for-call"

    override fun postBody(body: String, path: String) {
        val destinationString =
            mailboxSyncThread.session.byodPrepareForCall(body, mailboxSyncThread.httpClient, path)
        val prepareData = data as? ByodPrepareData
        // The !! throws NullPointerException if data is not a ByodPrepareData.
        prepareData!!.destination = destinationString
    }

    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.DIALER)
}
