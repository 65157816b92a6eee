/*
 * Work item that ends the current CTD call. It takes the call ID and source number from the work
 * request manager's shared CTDCallData and asks the session to end the call over the sync thread's
 * HTTP client. If ending fails with an IO or JSON error, the stored call data is cleared and a
 * local CTD status-change broadcast is sent, with a different status code for each kind of
 * failure.
 */
package com.cysadex.engine

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.ctd.CTDCallData

import java.io.IOException
import java.util.EnumSet

import org.json.JSONException

class EndCTDCallWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : WorkItem(parameters, name, flag, 0) {

    private val categories = EnumSet.of(WorkItemCategories.DIALER)

    /**
     * Carry out the work of this work item.
     *
     * @return 0 since this work item doesn't need to run again.
     */
    override fun doWork(): Long {
        mailboxSyncThread.log.d("End CTD call doWork")
        val temp: CTDCallData = workRequestManager.ctdCallData
        val callId: String?
        val callNumber: String?
        synchronized(temp) {
            callId = workRequestManager.ctdCallData.callId
            callNumber = workRequestManager.ctdCallData.sourceNumber
        }

        // A null call ID means no CTD call is recorded, so the item just finishes.
        if (callId != null) {
            mailboxSyncThread.log.d("We have CTD call details to act on")
            try {
                mailboxSyncThread.session.endCTDCall(callId, callNumber, mailboxSyncThread.httpClient)
            } catch (ex1: IOException) {
                mailboxSyncThread.log.w("IOException ending CTD call")
                val temp: CTDCallData = workRequestManager.ctdCallData
                synchronized(temp) { workRequestManager.ctdCallData.clear() }
                val ctdIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED")
                // The IO and JSON failure paths send different ctdstatus values, 12 and 11, so
                // listeners can tell them apart.
                ctdIntent.putExtra("ctdstatus", 12)
                LocalBroadcastManager.getInstance(context).sendBroadcast(ctdIntent)
            } catch (ex1: JSONException) {
                mailboxSyncThread.log.w("JSONException ending CTD call");
                val temp: CTDCallData = workRequestManager.ctdCallData
                synchronized(temp) { workRequestManager.ctdCallData.clear() }
                val ctdIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTD_STATUS_CHANGED")
                ctdIntent.putExtra("ctdstatus", 11)
                LocalBroadcastManager.getInstance(context).sendBroadcast(ctdIntent)
            }
        } else {
            mailboxSyncThread.log.d("no CTD call details to act on")
        }
        // A return of 0 on every path means this item is never rescheduled, even after a failure.
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> = categories
}
