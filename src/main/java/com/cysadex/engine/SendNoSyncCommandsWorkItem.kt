/*
 * Pushes the speech-to-text display setting to the server. It reads the mailbox's show_stt flags
 * inside a database transaction and, if the client changed the setting, turns that change into an
 * outstanding command. Then, if the server supports transcription settings and a change or command
 * is pending, it posts the current show_stt value and clears the outstanding flag.
 */
package com.cysadex.engine

import android.content.ContentValues

import com.cysadex.vm.common.DBUtils

import java.util.EnumSet

class SendNoSyncCommandsWorkItem(parameters: WorkItemParameters, name: String, flag: Long)
    : WorkItem(parameters, name, flag, 0) {

    override fun doWork(): Long {

        // Read the STT settings and mark a client change as outstanding, within one transaction
        mailboxSyncThread.db.beginTransaction()
        // Filled from the mailbox row inside the transaction and read after it ends.
        val clientChanged: Boolean
        val cmdOutstanding: Boolean
        val showSTT: Boolean
        try {
            mailboxSyncThread.db.getMailboxData(mailboxId)!!
                    .use { data ->
                        data.moveToFirst()
                        clientChanged = DBUtils.getNamedColBool(
                                data, "client_changed_show_stt")
                        cmdOutstanding = DBUtils.getNamedColBool(
                                data, "cmd_outstanding_show_stt")
                        showSTT = DBUtils.getNamedColBool(
                                data, "show_stt")
                    }
            // Once the client change is moved to cmd_outstanding, a post below that throws leaves
            // cmd_outstanding set, so a later run posts again.
            if (clientChanged) {
                val newData = ContentValues(1)
                newData.put(
                        "cmd_outstanding_show_stt", 1)
                newData.put(
                        "client_changed_show_stt", 0)
                context.mailboxManager.getMailbox(mailboxId)!!.saveValues(newData)
            }
            mailboxSyncThread.db.setTransactionSuccessful()
        } finally {
            mailboxSyncThread.db.endTransaction()
        }

        if (mailboxSyncThread.sendTranscriptionSettings.isSupportedByServer()) {
            // Example: client_changed 0 with cmd_outstanding 1, left by an earlier failed post,
            // still sends show_stt.
            if (clientChanged || cmdOutstanding) {
                mailboxSyncThread.sendTranscriptionSettings.setSTTEnabled(showSTT)
                mailboxSyncThread.session.postServiceIndication(
                    mailboxSyncThread.sendTranscriptionSettings,
                    mailboxSyncThread.httpClient,
                    "data.js"
                )
                val newData = ContentValues(1)
                newData.put("cmd_outstanding_show_stt", false)
                context.mailboxManager.getMailbox(mailboxId)!!.saveValues(newData)
            }
        }
        return 0
    }

    override fun getCategories() = categories

    private val categories = EnumSet.of(WorkItemCategories.SETTINGS)!!
}
