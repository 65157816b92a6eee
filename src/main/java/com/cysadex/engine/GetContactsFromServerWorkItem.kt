/*
 * Fetches contact service indications from the server through the shared base fetch, wrapping it
 * in in-progress bookkeeping. doWork marks this item as in progress in the work request manager
 * and sends a local broadcast, runs the base fetch, then in a finally block clears the mark and
 * broadcasts again. Listeners therefore see a matching end signal even when the fetch throws. The
 * item reports only the CONTACTS category.
 */
package com.cysadex.engine

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.vm.exceptions.AccountException

import java.io.IOException
import java.util.EnumSet

class GetContactsFromServerWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long,
    siList: ArrayList<ServiceIndication>
) : GetStuffFromServerWorkItem(parameters, name, flag, siList) {

    override fun doWorkTrace() {
        mailboxSyncThread.log.i("Get contacts data: $siList")
    }

    @Throws(IOException::class, VVMException::class)
    override fun doWork() : Long {
        updateInProgressState(true)
        try {
            val result = super.doWork()
            return result
        } finally {
            // Runs in finally so the in-progress mark is removed and the false broadcast is sent
            // on both success and exception.
            updateInProgressState(false)
        }
    }

    private fun updateInProgressState(inProgress: Boolean) {
        try {
            if (inProgress) {
                context.mailboxManager.findWorkRequestManager().addContactSyncWorkItemInProgress(name)
            } else {
                context.mailboxManager.findWorkRequestManager().removeContactSyncWorkItemInProgress(name)
            }
        } catch (e: AccountException) {
            log.e("Can't find WorkRequestManager ", e)
        }

        val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CONTACTS_SYNC_IN_PROGRESS")
            .putExtra("in_progress", inProgress)
            .putExtra("work_item_name", name)

        broadcastManager.sendBroadcast(intent)
    }

    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    override fun getCategories(): EnumSet<WorkItemCategories> {
        return categories
    }

    private val categories: EnumSet<WorkItemCategories> = EnumSet.of(
        WorkItemCategories.CONTACTS)
}
