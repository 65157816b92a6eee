package com.cysadex.engine

import java.util.EnumSet

/**
 * Asks the server to make the click-to-dial call held in workRequestManager.ctdCallData and stores
 * the call ID it returns. The CTD monitor thread waits for that ID, so it is woken once the ID is
 * stored. Runs once and is never rescheduled.
 */
class MakeCTDCallWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : WorkItem(parameters, name, flag, 0) {

    private val categories = EnumSet.of(WorkItemCategories.DIALER)

    override fun doWork(): Long {
        log.d("Make CTD call doWork")
        val ctdCallData = workRequestManager.ctdCallData
        val sourceNumber: String?
        val targetNumber: String?
        val aborting: Boolean
        // Read under one lock so the numbers belong to the same call.
        synchronized(ctdCallData) {
            sourceNumber = ctdCallData.sourceNumber
            targetNumber = ctdCallData.targetNumber
            aborting = ctdCallData.isCallAborting
        }

        if (sourceNumber == null || targetNumber == null || aborting) {
            log.d("No CTD call details to act on")
            return 0
        }

        val callId = mailboxSyncThread.session.fetchCTDCallID(sourceNumber, targetNumber,
                mailboxSyncThread.httpClient)
        log.d("CTD call ID $callId")

        // The call may have been cancelled or timed out while the request was out, in which case
        // the ID is not stored.
        synchronized(ctdCallData) {
            if (!ctdCallData.isCallAborting) {
                ctdCallData.callId = callId
            }
        }

        // Wake the CTD monitor thread, which is waiting for the call ID.
        workRequestManager.ctdMonitorThread.interrupt()
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> = categories
}
