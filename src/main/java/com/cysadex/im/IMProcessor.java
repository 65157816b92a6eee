/*
 * Abstract base for the IM engine's message handling, with the transport left to subclasses. An
 * outbound message is first written to the chat content provider, then ensureConnectedAndSend
 * waits for the subclass's ensureConnected callback and, on success, hands the row to
 * actuallySend. Failed or pending rows are sent again through resendMessage and through the
 * queued-message pass, which runs on a Handler bound to the IM looper and is kept to one run at a
 * time by a lock-guarded flag. Error reports update the matching row's delivery_report and record
 * the failure, and the class also acknowledges chat items, deletes conversations and messages,
 * measures attachments and decides whether an incoming message raises a notification. The
 * viewed-conversation list set by trackCurrentViewedChat is what handleMessageNotify reads, and
 * onIMLogout clears every pending handler callback and the queued-send flag.
 */
package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.jivesoftware.smack.XMPPException;
import org.koin.java.KoinJavaComponent;

/**
 * Concrete subclasses supply the connection, the actual send and the inbound, group chat and
 * roster handling, while this class keeps the provider rows those operations read and update.
 */
public abstract class IMProcessor {

    private static final Logger log = new Logger(IMProcessor.class);

    /**
     * Callback that receives the outcome of a connection or send; ensureConnectedAndSend wraps the
     * caller's instance in one of its own.
     */
    interface Connectable {
        void call(ChatConnectionResult result);
    }

    /**
     * Same as Connectable but also receives a room name, for the group chat operations declared
     * below.
     */
    interface GroupChatConnectable {
        void call(ChatConnectionResult result, String roomName);
    }

    protected final EngineContextInterface context;

    protected final Handler mHandler;

    /**
     * Read once, at construction, from the SipStore registered with Koin; being final, it is never
     * refreshed.
     */
    protected final String mMailboxNumber;

    protected final IMNotification mIMNotification;

    /**
     * Replaced as a whole by trackCurrentViewedChat; null means no conversation is on screen, and
     * handleMessageNotify treats it that way.
     */
    protected String[] mCurrentViewedConversationIds;
    /**
     * handleMessageNotify dereferences this only for group chat rooms while group chat is enabled,
     * so it must be set before that path runs.
     */
    protected InboundProcessor inboundProcessor;
    /**
     * Guards mSendingQueuedMessages; actuallySendQueuedMessages also holds it for its whole pass
     * over the queued rows.
     */
    private final Object mQueuedMessagesLock = new Object();
    /**
     * True from the moment sendQueuedMessages posts a pass until that pass finishes, or until
     * onIMLogout drops the posted pass and resets it.
     */
    private boolean mSendingQueuedMessages;

    /**
     * May be null when passed in; onLogin fills it from IMSystemHolder before it is used for
     * credentials.
     */
    protected IMSystem imSystem;

    public IMProcessor(EngineContextInterface context, IMSystem imSystem) {
        this.context = context;
        this.imSystem = imSystem;

        mMailboxNumber = KoinJavaComponent.get(SipStore.class).getCPUsername();
        mIMNotification = new IMNotification(context);
        // The handler runs on the chat thread's looper, so it works whichever thread builds this
        // (the contacts refresh asking for presence builds it on a thread with no looper).
        mHandler = new Handler(context.getImLooper());
    }

    // jid here isn't necessarily a real jid,
    // it is a conversation id which is sometimes a group chat room
    // or fake number
    public void sendMessage(String[] jids,
                            String conversationId,
                            int messageType,
                            String message,
                            String attachmentUri,
                            Connectable connectable) {
        // With no conversation ID nothing is stored and the connectable is never called.
        if (conversationId == null) {
            log.i("No conversation ID in sendMessage");
            return;
        }

        // Types 2 and 4 store the conversation ID as remote_jid, and every other type stores
        // jids[0]; for example type 1 with jids ["a"] and conversation "c" stores "a", while type
        // 4 stores "c". Outside those two types jids must have at least one entry.
        String jidToStore = conversationId;

        if (messageType != 4 && messageType != 2) {
            jidToStore = jids[0];
        }

        log.i("jidToStore: ", jidToStore);
        log.i("conversationId: ", conversationId);

        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues(7);

        values.put("remote_jid", jidToStore);
        values.put("dir", 1);
        values.put("text", message);
        values.put("date", System.currentTimeMillis());
        // State 2 is the value actuallySendQueuedMessages selects, so until something changes it
        // this row is picked up by the next queued-message pass.
        values.put("delivery_state", 2);
        values.put("conversation_id", conversationId);

        // Type 3 is stored as 5 and all others as 0; actuallySendQueuedMessages maps a stored 5
        // back to type 3 when it resends.
        int type = messageType == 3 ? 5 : 0;
        values.put("type", type);

        Uri chatItem = cr.insert(IMUtils.getChatUriForConversation(conversationId), values);

        // The new row's ID is the last segment of the URI the insert returns; it links the
        // attachment and identifies the row for actuallySend.
        long id = Long.parseLong(chatItem.getLastPathSegment());

        // The attachment can only be added after the insert, because it is keyed by the new row
        // ID.
        if (attachmentUri != null) {
            IMProvider.addMediaAttachment(context, cr, Uri.parse(attachmentUri), id);
        }

        String jidsString = Arrays.toString(jids);

        log.i("Attempting to send message: ", jidsString, " id: ", id);

        ensureConnectedAndSend(jids, conversationId, message, id, true, messageType, connectable);
    }

    /**
     * The caller's connectable gets the connection failure if ensureConnected fails, otherwise it
     * gets actuallySend's result in place of the connection result. It may be null, as on the
     * queued-message path, in which case the result is dropped.
     */
    protected void ensureConnectedAndSend(final String[] jids,
                                          final String conversationId,
                                          final String message,
                                          final long id,
                                          boolean trueForOutboundFalseForResend,
                                          final int messageType,
                                          final Connectable connectable) {


        Connectable callback = result -> {
            if (result.isSuccess()) {
                result = actuallySend(jids, conversationId, message, id, messageType);
            }

            if (connectable != null) {
                connectable.call(result);
            }
        };

        ensureConnected(trueForOutboundFalseForResend, callback);
    }

    /**
     * Subclasses must call the connectable with the connection outcome; only a successful result
     * lets ensureConnectedAndSend go on to actuallySend.
     */
    public abstract void ensureConnected(boolean trueForOutboundFalseForResend, final Connectable connectable);

    /**
     * Resets the stored row first, then reads its text back and sends it again to every jid of the
     * conversation.
     */
    public void resendMessage(final String conversationId, final long id, final Connectable connectable) {
        // Update resent messaging to say QUEUED and to not resend failed status
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(4);
        values.put("date", System.currentTimeMillis());
        values.put("delivery_state", 2);
        values.put("delivery_report",
                IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue());
        // Clearing remote_id means an error report that carries the previous attempt's remote ID
        // no longer matches this row in processErrorMessage.
        values.put("remote_id", "");

        cr.update(IMUtils.getChatUriForConversation(conversationId, id), values, null, null);

        // Get the message text and resend message
        String text = null;

        // The URI already names the row, and the selection also restricts it to the same _id, so
        // at most the one message is read.
        try (Cursor cursor = ManagedCursor.query(cr,
                IMUtils.getChatUriForConversation(conversationId, id),
                new String[]{"text"},
                "_id = " + id,
                null,
                null);) {
            if (cursor != null && cursor.moveToFirst()) {
                text = cursor.getString(0);
            } else {
                log.e("Failed to find message for ID: ", id);
            }
        }
        // When the row is missing nothing is sent and the connectable is never called.
        if (text != null) {
            String[] jids = IMSystemHolder.getIMSystem().jidsForConversationId(conversationId);
            // Attachments or multiple jids should be treated as multimedia messages
            boolean isMultimedia = MmsUtils.doesMessageHaveMmsAttachment(context, id) ||
                    jids.length > 1;
            String jidsString = Arrays.toString(jids);
            log.i("Attempting to resend message: ", jidsString, " id: ", id);
            ensureConnectedAndSend(jids, conversationId, text, id, true,
                    isMultimedia ? 4 : 3, connectable);
        }
    }

    public abstract boolean isLoggedIn();

    public abstract void onCompleteLogin(Bundle bundle, Connectable connectable);

    public abstract void sendPing();

    public abstract void changeAvatar(File avatar) throws XMPPException, MalformedURLException;

    /**
     * Falls back to the holder's IMSystem when none was given at construction; if neither exists,
     * login credentials are not retrieved.
     */
    public void onLogin(Bundle bundle) {
        log.d("onLogin");
        // Set imSystem if it isn't already
        if (imSystem == null) {
            imSystem = IMSystemHolder.getIMSystem();
        }
        if (imSystem != null) {
            imSystem.retrieveCredentials(bundle, mHandler);
        }
    }

    /**
     * The signed-out state is set only when the previous session had reached the IM server.
     */
    void onIMLogout(boolean loggedIntoIMServerLastTime, boolean markUnacked) {

        if (loggedIntoIMServerLastTime) {
            IMHelper.setSignedOutState(true);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT"));

        mIMNotification.clearAllNotifications();

        // Removing every callback also drops a queued-send pass posted by sendQueuedMessages,
        // which would never clear the flag, so the flag is reset here so that the next
        // sendQueuedMessages call is not ignored.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mQueuedMessagesLock) {
            mSendingQueuedMessages = false;
        }
    }

    /**
     * A null array acknowledges nothing but still refreshes the notification, and a non-null one
     * is acknowledged one conversation at a time followed by a single refresh.
     */
    protected void acknowledgeChatItemsForConversations(String[] conversationIds) {
        if (conversationIds != null) {
            for (String id : conversationIds) {
                acknowledgeChatItemsForConversation(id, false);
            }
        }

        mIMNotification.showChatNotification(false);
    }

    /**
     * A null id targets every conversation through the conversation URI, otherwise only that
     * conversation. Only unacknowledged, undeleted rows of type 0, 5 or 4 are marked, and the
     * number of rows changed is returned.
     */
    static int ackChatItemsForConversation(Context context, String id) {
        ContentValues values = new ContentValues(1);
        values.put("acked", 1);

        Uri conversationUri = id == null ?
                IMProvider.CONVERSATION_CONTENT_URI :
                IMUtils.getChatUriForConversation(id);

        return context.getContentResolver().update(
                conversationUri,
                values,
                "((acked=0) AND ((type=0 OR type=5 OR type=4) AND deleted=0))",
                null
        );
    }

    /**
     * The notification is refreshed only when asked; acknowledgeChatItemsForConversations passes
     * false and refreshes once after its whole loop.
     */
    protected void acknowledgeChatItemsForConversation(String id, boolean showNotifications) {
        ackChatItemsForConversation(context, id);

        if (showNotifications) {
            mIMNotification.showChatNotification(false);
        }
    }

    /**
     * Passes a null conversation ID, so the row is looked up through the jid's chat URI.
     */
    protected void processErrorMessage(String messageId,
                                       String remoteId,
                                       String jid,
                                       String errorType,
                                       String threadId,
                                       ContentResolver contentResolver) {
        processErrorMessage(messageId,
                remoteId,
                jid,
                errorType,
                threadId,
                contentResolver,
                null);
    }

    /**
     * Finds the outbound row whose remote_id matches the error, logs an analytic for it, sets its
     * delivery_report from the error type, and in every case adds an entry to the recent failed-IM
     * list.
     */
    protected void processErrorMessage(String messageId,
                                       String remoteId,
                                       String jid,
                                       String errorType,
                                       String threadId,
                                       ContentResolver contentResolver,
                                       String conversationId) {
        log.i(" Error type: ", errorType,
                " ID: ", messageId,
                " Thread: ", threadId);

        String failedConversationId = conversationId;

        // With an empty remote ID the database is not touched and only the failed-IM entry is
        // recorded.
        if (!Strings.isEmpty(remoteId)) {

            IMDBDefinition.ItemTable.DeliveryReport deliveryState = IMDBDefinition.ItemTable.DeliveryReport.fromError(errorType);

            final String[] selectionArgs = { remoteId };

            // Find existing message entry and update state
            Uri uri;

            if (conversationId == null) {
                // TODO look into removing this clause
                uri = IMUtils.getChatUri(jid);
            } else {
                uri = IMUtils.getChatUriForConversation(conversationId);
            }

            try (Cursor cursor = ManagedCursor.query(
                    contentResolver,
                    uri,
                    new String[]{
                            "_id",
                            "text",
                            "conversation_id",
                            "date"
                    },
                    "dir = 1 AND remote_id = ?",
                    selectionArgs,
                    null);) {
                if (cursor != null && cursor.moveToFirst()) {

                    long attachmentSize = 0;
                    AttachmentType type = AttachmentType.NONE;

                    // The row's own conversation ID replaces the one passed in, so the failed-IM
                    // entry below names the conversation the row actually belongs to.
                    failedConversationId = cursor.getString(2);

                    // Built from the row's _id, so the update below can only reach that one row.
                    Uri conversationUri = IMUtils.getChatUriForConversation(failedConversationId, cursor.getLong(0));

                    // JID_MALFORMED gets one reason label and every other delivery state gets the
                    // other.
                    String errorReason = deliveryState == IMDBDefinition.ItemTable.DeliveryReport.JID_MALFORMED ? "Bad DN" : "AMS rejected";

                    // Only the first attachment row returned is used for the size and type.
                    try (Cursor cursor2 = ManagedCursor.query(contentResolver, IMUtils.getAttachmentUriForIm(cursor.getLong(0)),
                            new String[]{
                                    "_id",
                                    "mime_type"
                            });) {
                        if (cursor2 != null && cursor2.moveToFirst()) {

                            long attachmentId = cursor2.getLong(0);
                            Uri attachmentUri = IMUtils.getAttachmentUri(attachmentId);
                            attachmentSize = getAttachmentSize(context, attachmentUri);
                            type = AttachmentType.fromMimeType(cursor2.getString(1));
                        }
                    }

                    // The reported size is attachment bytes plus the text's character count; for
                    // example a 2048-byte image with the text "hi" gives 2050.
                    IMUtils.sendMessageFailedAnalytic(
                            attachmentSize + cursor.getString(1).length(),
                            type,
                            errorReason,
                            cursor.getLong(3));

                    ContentValues values = new ContentValues(1);
                    // Put the delivery report state
                    values.put("delivery_report", deliveryState.getValue());

                    // The selection repeats the lookup's conditions on the row-specific URI, so a
                    // count of 1 is the expected case and the other branches only log.
                    int count = contentResolver.update(
                            conversationUri,
                            values,
                            "dir = 1 AND remote_id = ?",
                            selectionArgs);


                    if (count == 1) {
                        log.i("Marked message ", remoteId, " with error ", errorType, " (", deliveryState, ")");
                    } else if (count > 1) {
                        log.e("Multiple (", count, ") messages updated! Id: ", messageId,
                                " Remote ID: ", remoteId,
                                " Error: ", errorType,
                                " State: ", deliveryState);
                    } else {
                        log.e("Failed to update message for error: ", errorType,
                                " ID: ", messageId,
                                " Remote ID: ", remoteId);
                    }
                } else {
                    log.e("Failed to find message for error: ", errorType,
                            " ID: ", messageId,
                            " Remote ID: ", remoteId);
                }
            }
        }

        String imAddress;
        // Without a conversation ID, from the caller or the matched row, the address is derived
        // from the jid.
        if (failedConversationId == null) {
            imAddress = IMSystemHolder.getIMSystem().jidToImAddress(jid);
        } else {
            // Use the conversation ID of the failed message
            imAddress = failedConversationId;
        }
        // For example address "c", thread "t" and error "e" give the entry "c $t e".
        RecentUsage.FAILED_IMS.add(imAddress + " $" + threadId + " " + errorType);
    }

    public void acknowledgeChats() {
        log.user("Acknowledge chats");

        AnalyticsAgent.logEvent("IM respond message notification");
        // A null id acknowledges the eligible items of every conversation and then refreshes the
        // notification.
        acknowledgeChatItemsForConversation(null, true);
    }

    public void trackCurrentViewedChat(String[] conversationIds) {
        mCurrentViewedConversationIds = conversationIds;
    }

    protected void updateUnackedMessages(ContentValues values) {
        // Apply the given values to outbound messages that are still UNACKED and have no
        // delivery report.
        log.i("Resetting all UNACKED messages");
        // Selects outbound rows with delivery_state 3 whose delivery_report still equals the NONE
        // value; setMessageDeliveryStatus selects the same state 3 for a single row.
        String where = "dir=1 AND delivery_report="
                + IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue()
                + " AND delivery_state=3";
        ContentResolver contentResolver = context.getContentResolver();
        int numRowsUpdated = contentResolver.update(
                IMProvider.CONVERSATION_CONTENT_URI,
                values,
                where,
                null);
        log.i("Reset ", numRowsUpdated, " messages");
    }

    /**
     * The flag check and set happen under the lock, so of several calls made before a pass
     * finishes only the first posts one; the rest return at once.
     */
    protected void sendQueuedMessages() {
        synchronized (mQueuedMessagesLock) {
            if (mSendingQueuedMessages) {
                return;
            }
            // Prevent sending several queued messages at the same time.
            mSendingQueuedMessages = true;
        }

        // The pass runs 250 ms later on the IM looper, not on the caller's thread.
        mHandler.postDelayed((Runnable) this::actuallySendQueuedMessages, 250);
    }

    /**
     * The whole pass holds the lock, so a sendQueuedMessages call made during it blocks until the
     * flag is reset and then posts a fresh pass.
     */
    void actuallySendQueuedMessages() {
        synchronized (mQueuedMessagesLock) {
            ContentResolver cr = context.getContentResolver();

            try (Cursor cursor = ManagedCursor.query(
                    cr,
                    IMProvider.CONVERSATION_CONTENT_URI,
                    UnsentMessagesQuery.PROJECTION,
                    "dir=1 AND delivery_state=2 AND deleted=0",
                    null,
                    "date ASC");) {

                // Rows are taken oldest first, by ascending date, from every conversation.
                while (cursor != null && cursor.moveToNext()) {
                    // Prepare queued message
                    long id = cursor.getLong(0);
                    String conversationId = cursor.getString(2);
                    String text = cursor.getString(3);
                    int messageType = cursor.getInt(4);

                    log.i("Attempting to send queued message: ", conversationId,
                            " id: ", id, " type: ", messageType);

                    IMSystem imSystem = IMSystemHolder.getIMSystem();
                    String[] jids = imSystem.jidsForConversationId(conversationId);

                    // Group chat rooms are sent as type 2, a stored type 5 as 3, and anything else
                    // as 1; for example a stored type 0 outside a room becomes 1.
                    if (GroupChatManager.isGroupChatRoomId(conversationId)) {
                        messageType = 2;
                    } else if (messageType == 5) {
                        messageType = 3;
                    } else {
                        messageType = 1;
                    }

                    // Try to send it
                    ensureConnectedAndSend(jids, conversationId,
                            text,
                            id,
                            false,
                            messageType,
                            null);
                }
            } finally {
                // Reset in finally, so an exception during the pass does not leave later passes
                // blocked.
                mSendingQueuedMessages = false;
            }
        }
    }

    public abstract void queryArchive();

    public abstract void acknowledgeRosterRequests();

    public abstract void onConnectivityChange();

    public abstract ChatConnectionResult addToRoster(Bundle rosterInfo);

    public abstract ChatConnectionResult removeFromRoster(String jid);

    public abstract ChatConnectionResult sendRosterResponse(Bundle rosterInfo);

    /**
     * Update the received or failed status of a message we have queued to send.
     *
     * @param messageId         The ID of the message we are changing the delivery status for
     * @param jid               The ID of the conversation containing this message
     * @param deliveryState     The new value of "delivery_state" for this message
     */
    void setMessageDeliveryStatus(String messageId, String jid, int deliveryState) {
        // Only an outbound row whose delivery_state is 3 changes; messageId must parse as a long
        // to build the row URI.
        ContentValues values = new ContentValues(1);
        values.put("delivery_state", deliveryState);

        int count = context.getContentResolver().update(
                IMUtils.getChatUri(jid, Long.parseLong(messageId)),
                values,
                "dir=1 AND delivery_state=3",
                null);

        // Any count but 1 is logged, including 0 when the row is already past state 3.
        if (count != 1) {
            log.w("Updated ", count, " entries!");
        }
    }

    /**
     * Sub-classes should implement this to actually send a message
     */
    protected abstract ChatConnectionResult actuallySend(final String[] jids,
                                                         final String conversationId,
                                                         final String text,
                                                         final long id,
                                                         int messageType);

    abstract ChatConnectionResult chatStateChanged(String jid, String[] conversationIds, int state);

    abstract void onIncomingSipMessage(byte[] toSend, String fromName, String messageId);

    abstract void onIncomingMms(Intent intent);

    abstract void onIncomingNativeSms(SmsMessage[] messages);

    abstract void onMmsResponse(String messageId,
                                String jid,
                                String statusAsString,
                                long id,
                                int messageType);

    abstract void onNativeResponse(String messageId, String jid, int status);

    abstract void onSipResponse(String messageId, String jid, int status, String conversationId);

    public abstract ChatConnectionResult resendFileTransfer(String conversationId, long id);

    /*
     * group chat handling
     */

    public abstract ChatConnectionResult acceptFileTransfer(long xferToAccept);

    public abstract void inviteGroupChatParticipants(String[] invitees,
                                                     String conversationId,
                                                     GroupChatConnectable groupChatConnectable);

    abstract void handleNonRespondingInvitees(String roomID);

    public abstract ChatConnectionResult sendFileTransfer(Uri uri,
                                                          String conversationId);

    public abstract void setGroupChatSubject(final String conversationId,
                                             final String subject,
                                             final GroupChatConnectable groupChatConnectable);

    public abstract void createGroupChat(String roomName,
                                         GroupChatConnectable groupChatConnectable);

    public abstract void banGroupChatParticipant(String conversationId,
                                                 String receiverJid,
                                                 String kicker);

    public abstract void leaveGroupChat(String conversationId,
                                        GroupChatConnectable groupChatConnectable);

    /**
     * For conversations that are not group chat rooms, the draft attachment and all file transfers
     * for the ID are removed before the conversation's chat rows are deleted. The notification is
     * refreshed once after every ID has been handled.
     */
    public void deleteConversation(String[] conversationIds) {
        log.i("Delete conversation(s): ", Arrays.toString(conversationIds));

        for (String id : conversationIds) {
            if (!GroupChatManager.isGroupChatRoomId(id)) {
                // An empty string is used when no IM address is configured.
                String premadeFragment = Constants.getString("im_address", "");

                IMProvider.deleteAttachmentForDraft(context.getContentResolver(),
                        IMUtils.getDraftIdentifier(premadeFragment, id));

                IMFileTransfer.cancelAllTransfersForJid(context, id);
            }

            Uri uri = IMUtils.getChatUriForConversation(id);

            context.getContentResolver().delete(uri,
                    null,
                    null);
        }
        mIMNotification.showChatNotification(false);
    }

    /**
     * The row URI is the conversation URI plus the message ID; a fileTransferId of 0 means there
     * is no transfer to delete.
     */
    public void deleteMessage(String conversationId, long messageId, long fileTransferId) {
        Uri uriToDelete =
                Uri.withAppendedPath(
                        IMProvider.CONVERSATION_CONTENT_URI,
                        conversationId
                );

        uriToDelete = ContentUris.withAppendedId(uriToDelete, messageId);

        context.getContentResolver().delete(
                uriToDelete,
                null,
                null);

        if (fileTransferId != 0) {
            IMFileTransfer.deleteFileTransfer(context, fileTransferId);
        }

    }

    /**
     * Provider attachments are measured by their file's length; any other URI, such as a gallery
     * item, is read to the end and its bytes counted. Failing to open the stream leaves the size
     * at 0.
     */
    public static long getAttachmentSize(Context context, Uri attachmentUri) {
        long size = 0;

        // The match is a plain string prefix test against the attachment content URI.
        if (attachmentUri.toString().startsWith(IMProvider.ATTACHMENT_CONTENT_URI.toString())) {
            String attachmentFile = IMProvider.attachmentFilePath(context, attachmentUri);
            File f = new File(attachmentFile);
            size = f.length();
        } else {
            // Maybe this is a gallery image, and we need to actually read the image to get the byte length
            try (InputStream inputStream = context.getContentResolver().openInputStream(attachmentUri);) {
                size = countBytesInInputStream(inputStream);
            } catch (Exception e) {
                log.exception("exception opening inputStream to size it ", e);
            }
        }

        return size;
    }

    /**
     * A read error ends the count early, so the bytes counted so far are returned rather than 0.
     */
    private static long countBytesInInputStream(InputStream inputStream) {
        long attachmentSize = 0;

        // Reads in 64 KiB chunks; a 150000-byte stream counts 65536, 65536 and 18928 across three
        // reads.
        byte[] attachmentBuffer = new byte[0x10000];
        int nRead;

        try {
            for (nRead = inputStream.read(attachmentBuffer); nRead != -1; nRead = inputStream.read(attachmentBuffer)) {
                attachmentSize += nRead;
            }
        } catch (IOException e) {
            log.exception("exception reading input stream to determine length ", e);
        }

        return attachmentSize;
    }

    /**
     * Decides whether an incoming message for this conversation raises a notification, is
     * acknowledged at once, or is ignored.
     */
    protected void handleMessageNotify(final String fromJid, final String conversationId) {
        // Group chat messages sent by this user need no notification
        if (IMHelper.isGroupChatEnabled() && GroupChatManager.isGroupChatRoomId(conversationId) &&
                inboundProcessor.messageFromThisUser(fromJid)) {
            // Nothing more needs to be done
            return;
        }
        // If user is viewing this conversation then consider acknowledged.
        boolean viewing = false;
        // A null viewed list means no conversation is on screen, so the message is treated as not
        // viewed.
        if(mCurrentViewedConversationIds != null) {
            for (String id : mCurrentViewedConversationIds) {
                if (conversationId.equals(id)) {
                    viewing = true;
                    break;
                }
            }
        }
        // When the message's conversation is on screen, every viewed conversation is acknowledged,
        // not just this one. Otherwise a notification is shown only if the conversation is not
        // muted and do-not-disturb is off.
        if (viewing) {
            acknowledgeChatItemsForConversations(mCurrentViewedConversationIds);
        } else if (!GroupChatManager.isConversationMuted(context, conversationId) && !isDNDActive()) {
            mIMNotification.showChatNotification(true);
        }
    }

    /**
     * Subclasses report whether do-not-disturb is active, which suppresses the new-message
     * notification in handleMessageNotify.
     */
    protected abstract boolean isDNDActive();
}
