package com.cysadex.engine

import com.cysadex.engine.notifications.FullIntent

import java.util.EnumSet

class SendMessageListCommandsWorkItem(parameters: WorkItemParameters,
                                      name: String, flag: Long)
    : WorkItem(parameters, name, flag, 0) {

    override fun doWork(): Long {
        // Cleared first so commands gathered on an earlier run are not posted again alongside this
        // run's.
        mailboxSyncThread.msgListCmds.clear()

        //Prepare any of the marking as read state changes, read or unread, ready to send to the server, if any
        mailboxSyncThread.markAsRead.addWork(
                mailboxSyncThread.messagesRepository.getMessagesToMarkAsRead(true),
                mailboxSyncThread.msgListCmds)
        mailboxSyncThread.markAsUnread.addWork(
                mailboxSyncThread.messagesRepository.getMessagesToMarkAsRead(false),
                mailboxSyncThread.msgListCmds)

        //Add a delete datatype for each of the messages/voicemails we have flagged as deleted
        mailboxSyncThread.toDelete.addWork(
                mailboxSyncThread.messagesRepository.getMessagesToDelete(1),
                mailboxSyncThread.msgListCmds)
        mailboxSyncThread.toPermanentDelete.addWork(
                mailboxSyncThread.messagesRepository.getMessagesToDelete(2),
                mailboxSyncThread.msgListCmds)
        mailboxSyncThread.toUndelete.addWork(
                mailboxSyncThread.messagesRepository.getMessagesToUndelete(),
                mailboxSyncThread.msgListCmds)

        // onCommandsCompleted runs only after the post returns, so the commands table keeps its
        // pending changes if sending throws.
        try {
            // Send the request to the server
            mailboxSyncThread.session.postServiceIndications(
                    mailboxSyncThread.msgListCmds,
                    mailboxSyncThread.httpClient)
            // Tidy up the commands table in the database
            mailboxSyncThread.messagesRepository.onCommandsCompleted()
        } catch (e: VVMSessionExpiredException) {
            // If this error occurs, it is possible that deletes, undeletes or starred state changes were missed - resync
            mailboxSyncThread.log.w("Possible session expiry detected while sending commands, resyncing lists")
            // Session expiry becomes an incomplete-request error so that the lists are resynced.
            // Other exceptions from the post propagate unchanged.
            throw VVMRequestIncompleteException(258L)
        }

        // If we were deleting a message, and the voicemail box was full before
        // we started, it might not be any more.
        val mailboxFull = FullIntent.get().triggered(mailboxId) as? FullIntent.FullMailbox
        // A nonzero result is returned only when the mailbox is flagged full and delete or
        // permanent-delete work was queued. Every other path returns 0.
        if (mailboxFull != null) {
            // We deleted a message if we still have work to do of the appropriate type.
            val deletedAMessage = mailboxSyncThread.toDelete.isWorkToDo() ||
                    mailboxSyncThread.toPermanentDelete.isWorkToDo()
            if (deletedAMessage) {
                mailboxSyncThread.log.d("Mailbox is full and we are deleting a message")
                return 2097152L
            }
        }
        return 0
    }

    override fun getCategories() = categories

    private val categories = EnumSet.of(WorkItemCategories.MESSAGES)!!
}
