/*
 * Posts the ICM service indication for the call manager when the server supports it and a client
 * change is waiting, then tells ECMDataStorage the change was sent. A session expiry while posting
 * is only logged, so notifyClientChangeSent is skipped, and the work item returns 0 either way.
 */
package com.cysadex.engine

import com.cysadex.callmanager.ECMDataStorage

import java.util.EnumSet

class SendICMWorkItem(parameters: WorkItemParameters, name: String, flag: Long)
    : WorkItem(parameters, name, flag, 0) {

    override fun doWork(): Long {
        // Send the ICM SI, if the server supports it
        val sendICMAllowed = mailboxSyncThread.siSendICM.isSupportedByServer()
        mailboxSyncThread.log.i("ICM is allowed: $sendICMAllowed")

        if (sendICMAllowed) {
            if (ECMDataStorage.isClientChangeWaiting(context)) {
                try {
                    mailboxSyncThread.session.postServiceIndication(
                            mailboxSyncThread.siSendICM,
                            mailboxSyncThread.httpClient,
                            "data")
                    // Reached only after the post returns without throwing.
                    ECMDataStorage.notifyClientChangeSent(context)
                } catch (e: VVMSessionExpiredException) {
                    mailboxSyncThread.log.exception("Session expired error sending ECM data", e)
                }
            }
        }
        return 0
    }

    override fun getCategories() = categories

    private val categories = EnumSet.of(WorkItemCategories.CALL_MANAGER)!!
}
