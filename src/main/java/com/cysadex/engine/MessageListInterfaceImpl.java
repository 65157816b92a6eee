package com.cysadex.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.Uris;
import com.cysadex.log.Logger;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.WavMessageBody;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Carries out message-list actions for the current mailbox. Each action updates the message
 * database, queues any cache work on the executor, kicks the mailbox, and then broadcasts the
 * change.
 */
class MessageListInterfaceImpl implements MessageListInterface {

    private final static Logger log = new Logger(MessageListInterfaceImpl.class);
    private final EngineContext context;

    MessageListInterfaceImpl(EngineContext context) {
        this.context = context;
    }

    public void forceAuthentication() {
        log.d("forceAuthentication");
    }

    public void markMsgAsRead(int type, long msgId, boolean isRead) {
        log.d("Mark message ", msgId, " as read: ", isRead);

        ContentValues values = new ContentValues();
        // The 'client_changed_read' flag is always written with 'read', so it records that the
        // client made the change.
        values.put("read", isRead ? 1 : 0);
        values.put("client_changed_read", 1);
        context.getMessagesRepository().updateMessage(msgId, values);

        // Request that the 'read' state gets synced to the server.
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        // Folder 1 is refreshed regardless of type only in markAllMsgsAsRead; here the caller's
        // folder is refreshed.
        notifyMsgListUpdate(type);

        AnalyticsAgent.logEvent("VM mark (un)read", getAnalyticsParamsForMessage(msgId));
    }

    /**
     * Always returns a non-null object, so callers can call remove() without checking. A null or
     * empty cursor gives empty params.
     */
    private AnalyticsParams getAnalyticsParamsForMessage (long msgId) {
        log.d("getAnalyticsParamsForMessage");
        // Get the params for a message
        // We create an empty AnalyticsParams first so we can comfortably handle the case where the message is null
        AnalyticsParams params = new AnalyticsParams();
        // try-with-resources skips close() on a null resource, so a null cursor is handled by the
        // check below.
        try (Cursor msgCursor = context.getMessagesRepository().getMessage(msgId)) {
            if (msgCursor != null && msgCursor.getCount() > 0) {
                msgCursor.moveToFirst();
                params = AnalyticsUtils.getParamsForMessage(msgCursor);
            }
        }
        return params;
    }

    public void markAllMsgsAsRead() {
        log.d("Mark all messages as read");

        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("client_changed_read", 1);
        // Only folder 1 is updated. Other folders keep their read state.
        context.getMessagesRepository().updateAllMessages(1, values);

        // Request that the 'read' state gets synced to the server.
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        notifyMsgListUpdate(1);

        AnalyticsAgent.logEvent("VM mark all (un)read");
    }

    public void deleteMsg(int type, long msgId) {
        log.i("Delete message ", msgId);

        ContentValues values = createDeletionValues();
        // The row is flagged as deleted, not removed. This is why the analytics lookup below can
        // still read it.
        context.getMessagesRepository().updateMessage(msgId, values);

        // Delete any file in the cache
        deleteMessageFile(msgId);

        // Kick the mailbox
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        notifyMsgListUpdate(type);

        // This runs after the update, so the params reflect the deleted row. The caller's
        // "DeletedStatus" entry is dropped.
        AnalyticsParams params = getAnalyticsParamsForMessage(msgId);
        params.remove("DeletedStatus");

        // Folder 1 logs an ordinary delete. Any other folder logs a permanent delete.
        AnalyticsAgent.logEvent(type == 1
                        ? "VM deleted"
                        : "VM deleted permanently",
                params);
    }

    /**
     * Try to delete the message file stored in the cache.
     *
     * Can be called when the file is not present, no need to check before calling.
     *
     * @param msgId ID of the message to be deleted
     */
    private void deleteMessageFile(final long msgId) {
        // The task runs asynchronously, so the file may still exist when the caller returns.
        // MailboxId is read when the task runs, not when it is queued. findOrCreateCache creates a
        // cache if none exists.
        context.getExecutorService().execute(() -> {
            log.d("Deleting file on disk");
            context.getCaches()
                    .findOrCreateCache(MailboxId.get())
                    .deleteCachedFiles(msgId);
        });
    }

    private ContentValues createDeletionValues() {
        ContentValues values = new ContentValues(2);
        values.put("deleted", 1);
        // The cached body is removed alongside this update, so the row must stop claiming a
        // downloaded body.
        values.put("body_downloaded", 0);
        return values;
    }

    public void deleteAllMsgs(int type) {
        log.i("Delete all messages for folder ", type);

        ContentValues values = createDeletionValues();
        context.getMessagesRepository().updateAllMessages(type, values);

        // Bulk deletes reconcile the whole cache from the database instead of deleting files
        // message by message. The database update above must come first.
        resolveMailbox();

        // Kick the mailbox
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        notifyMsgListUpdate(type);

        AnalyticsAgent.logEvent(type == 1
                ? "VM deleted all"
                : "VM deleted all permanently");
    }

    /**
     * This method marks the deleted message files in the cache according
     * to their current status in the database, so that the files are deleted
     * or reinstated as appropriate.
     */
    private void resolveMailbox() {
        log.d("Resolving mailbox");
        context.getExecutorService().execute(() -> {
            log.d("Resolving mailbox");
            // findCache does not create a cache. With no cache there are no files to reconcile.
            Cache cache = context.getCaches().findCache(MailboxId.get());

            if (cache != null) {
                cache.reconcileDeletedFiles();
            }
        });
    }

    public void undeleteMsg(long msgId) {
        log.i("Undelete message ", msgId);

        // The sync time is reset before the row changes, while auto sync is off.
        resetLastMailboxSyncTime();

        ContentValues values = createUndeleteValues();
        context.getMessagesRepository().updateMessage(msgId, values);

        // Delete any file in the cache
        deleteMessageFile(msgId);

        // Kick the mailbox
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        // The message leaves folder 2, so that folder's list is refreshed.
        notifyMsgListUpdate(2);

        AnalyticsParams params = getAnalyticsParamsForMessage(msgId);
        params.remove("DeletedStatus");

        AnalyticsAgent.logEvent("VM restored", params);
    }

    private ContentValues createUndeleteValues() {
        ContentValues values = new ContentValues();
        values.put("undeleted", 1);
        values.put("body_downloaded", 0);
        return values;
    }

    /**
     * Tell the server to undelete all of the messages which are in the deleted folder.
     */
    public void undeleteAllMsgs() {
        log.i("Undelete All messages");

        resetLastMailboxSyncTime();

        ContentValues values = createUndeleteValues();
        // Only messages in folder 2 are restored.
        context.getMessagesRepository().updateAllMessages(2, values);

        resolveMailbox();

        // Kick the mailbox
        context.getMailboxManager().kick(WorkRequest.SEND_COMMANDS);

        notifyMsgListUpdate(2);

        AnalyticsAgent.logEvent("VM restored all");
    }

    /**
     * Resets last inbox sync time when undeleting messages.
     */
    private void resetLastMailboxSyncTime() {
        log.d("resetLastMailboxSyncTime");

        try {
            WorkRequestManager workManager = context.getMailboxManager().findWorkRequestManager();

            // This only acts when auto sync for 1 is off. refreshMsgList uses the last sync time
            // under the same condition.
            if (!workManager.mainWorkThread.isAutoSyncEnabled(1)) {
                log.d("COMET is off; reset last inbox sync time");
                Mailbox mailbox = context.getMailboxManager().getMailbox();
                if (mailbox != null) {
                    mailbox.resetSyncTime();
                }
                else {
                    log.e("Unable to reset last mailbox sync time");
                }
            }
        }
        catch (AccountException e) {
            log.e("Unable to reset last mailbox sync time");
        }
    }

    public void refreshMsgList(int type, boolean force) {
        log.d("refreshMsgList");

        long workType = 1L;

        try {
            CosOptions cos = context.getMailboxManager().getCosOptions();

            // Any folder other than 1, or an inbox without voicemail allowed, requests work type
            // 9.
            if (type != 1 || !cos.isVoicemailAllowed()) {
                // We want the deleted items data
                log.d("get trash data");
                workType = 9L;
            } else {
                // We want the inbox data
                log.d("Want inbox data");

                // Get the type of work we want to do.  If we want to do a recent sync, but the necessary
                // auto sync function is turned off on the server, we force a normal sync to take place
                // instead.  Either of these will download voicemail messages.  We send MESSAGE_LIST_CHANGED
                // when appropriate (i.e. if we do not do an actual sync) to ensure the UI is updated.

                WorkRequestManager workManager = context.getMailboxManager().findWorkRequestManager();
                ContentValues mailboxData = context.getDb().getMailboxDataContentValues();
                Long lastMailboxSync = mailboxData.getAsLong("last_mailbox_sync");
                boolean commetOn = workManager.mainWorkThread.isAutoSyncEnabled(1);

                // The age threshold is 60000 ms. For example, a last sync at 1,000,000 ms is stale
                // at 1,060,001 ms. force skips the age check.
                if (force || (!commetOn && (context.currentTimeMillis() > lastMailboxSync + 60000))) {
                    log.d("Inbox is old, get inbox data");
                    workType = 3L;
                } else {
                    // When no full sync is chosen, this broadcast makes the UI re-read the list.
                    // The mailbox is still kicked with work type 1.
                    Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGE_LIST_CHANGED");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            context.getMailboxManager().kick(workType);
        }
        catch (AccountException ae) {
            // On an AccountException nothing is kicked.
            log.w("Account does not exist");
        }
    }

    public Cursor getMessageList(int type) {
        return context.getMessagesRepository().getMessageList(type);
    }

    public Cursor getInboxMessages() {
        return getMessageList(1);
    }

    public Cursor getDeletedMessages() {
        return getMessageList(2);
    }

    public Cursor getVoicemailMessages() {
        return context.getMessagesRepository().getMessageListWithoutType(1, 2);
    }

    public Cursor getFaxMessages() {
        return context.getMessagesRepository().getMessageListWithType(1, 2);
    }

    public Cursor getMessage(long iMessageId) {
        log.d("Retrieving message with id ", iMessageId);
        return context.getMessagesRepository().getMessage(iMessageId);
    }

    /**
     * Sets a mailbox as visible. If setting visible to true, will switch to the given mailbox,
     * even if you set visible to false for another mailbox.
     *
     * @param recipientId the id of the mailbox you're calling.
     * @param type the type of mailbox to get the recipients for.
     * @param isVisible whether that mailbox is visible right now or not.
     */
    public void setVisibleMailbox(long recipientId, int type, boolean isVisible) {
        log.i("Set mailbox ", recipientId, " for folder ", type, " to be visible: ", isVisible);
        // The current mailbox is set before its visibility flag is written. Hiding a mailbox
        // leaves the current mailbox unchanged and sends no notification.
        if (isVisible) {
            log.d("Is visible first");
            // If we're setting a mailbox to be visible, make sure it's also the current one.
            context.getDb().setCurrentMailbox(recipientId);
        }

        context.getDb().setVisibleMailbox(recipientId, type, isVisible);

        if (isVisible) {
            log.d("Is visible second");
            // Finally notify the UI
            notifyMsgListUpdate(type);
        }
    }

    public Cursor getReportRecipients(long messageId) {
        return context.getReportRecipientsRepository().getMsgRecipients(messageId);
    }

    public WavMessageBody getWavMessageBody(long messageId) {
        log.d("getWavMessageBody");
        WavMessageBody wavMessageBody = null;
        try {
            Cache cache = context.getCaches().findOrCreateCache(MailboxId.get());
            try {
                // A null entry casts without error, so this method can return null.
                wavMessageBody = (WavMessageBody) cache.getCacheEntry(messageId);
            } catch (ClassCastException e) {
                // The body must have changed class (perhaps from video to
                // voice).  It needs to be downloaded again.
                log.i("Video message ", messageId, " body changed class - deleting from cache");
                // Clearing the cache forces a fresh entry. If the retry's cast also fails, the
                // outer catch wraps it.
                cache.deleteAllCachedFiles(messageId);
                wavMessageBody = (WavMessageBody) cache.getCacheEntry(messageId);
            }
        } catch (Exception e) {
            log.exception("bad message body cached", e);
            // Any failure, including a repeated class mismatch, reaches callers as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        return wavMessageBody;
    }

    public Uri getMessageBodyUri(int folder, long messageId) {
        log.d("getMessageBodyUri");
        return context.getMailboxManager().getMessageBodyUri(folder, messageId);
    }

    /**
     * Gets the Fax for a specific message id.
     *
     * @param messageId the message id of the fax we're interested in
     * @return the Fax for that message
     * @throws RuntimeException if the fax cannot be retrieved from the cache
     */
    public Fax getFax(long messageId) {
        try {
            Cache cache = context.getCaches().findOrCreateCache(MailboxId.get());

            // A class mismatch is not retried here. It surfaces as a RuntimeException.
            return (Fax) cache.getCacheEntry(messageId);
        } catch (Exception e) {
            log.exception("Failed to retrieve fax: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the message to be downloaded immediately, and requests the download
     *
     * @param priorityMsgId the message ID
     * @param getBody whether we should download the message body (if it
     *            hasn't already been downloaded)
     */
    public void setPriorityMessageForDownload (long priorityMsgId, boolean getBody) {
        log.i("Setting the priority message to ", priorityMsgId);
        // Let the cache know that a message has become priority (used to
        // preserve recently-viewed messages).
        context.getCaches()
                .findOrCreateCache(MailboxId.get())
                .onSetPriorityMessage(priorityMsgId);

        MailboxManager manager = context.getMailboxManager();
        if (manager != null) {
            manager.setPriorityMessageForDownload(priorityMsgId, getBody);
        }
    }

    /**
     * Clear the priority message
     */
    public void unsetPriorityMessage () {
        // -1 means no message, as in markNoMessagesInUse. This call also passes -1 to the cache's
        // onSetPriorityMessage.
        setPriorityMessageForDownload(-1L, false);

        // Let the cache know that no message are priority (used to
        // preserve recently-viewed messages).
        Cache cache = context.getCaches().findCache(MailboxId.get());
        if (cache != null) {
            cache.onUnsetPriorityMessage();
        }
    }

    /**
     * Returns the number of unread messages
     * @return the number of unread messages
     */
    public long getUnreadMessageCount() {
        return context.getMessagesRepository().getTotalUnreadCount();
    }

    /**
     * Tells the cache of the current mailbox which message is currently in use.
     *
     * @param messageId the ID of the message in use
     */
    public void markMessageInUse(final long messageId) {
        log.d("markMessageInUse");
        Cache cache = context.getCaches().findCache(MailboxId.get());
        if (cache == null) {
            log.w("Unable to find cache");
        } else {
            log.d("Mark file as in use for message ", messageId);
            cache.markMessageInUse(messageId);
        }
    }

    /**
     * Tells all caches that no messages are currently in use.
     */
    public void markNoMessagesInUse() {
        log.d("markNoMessagesInUse");
        Caches caches = context.getCaches();
        log.i("Mark no files as in use, across all caches");
        // This resets every cache, not only the current mailbox's.
        for (Cache cache : caches.getAllCaches()) {
            log.d("Mark no files in use for cache ", cache);
            cache.markMessageInUse(-1);  // No in-use message
        }
    }

    /**
     * Broadcasts that the message list of the given folder in the current mailbox has changed.
     *
     * @param type the folder whose message list changed
     */
    private void notifyMsgListUpdate(int type) {
        // Any type other than 1 maps to the trash URI. For example, mailbox 42 in folder 1 gives
        // INBOX_CONTENT_URI/42.
        Uri baseUri = type == 1 ? Uris.INBOX_CONTENT_URI : Uris.TRASH_CONTENT_URI;
        long mailboxId = MailboxId.get();
        Uri mailboxUri = ContentUris.withAppendedId(baseUri, mailboxId);
        log.i("Send EXTRA_SYNC_DONE intent");
        Intent intent =
                new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGES_CHANGED", mailboxUri)
                    .putExtra("syncdone", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
