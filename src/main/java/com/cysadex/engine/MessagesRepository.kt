/*
 * Stores, reads and flags voicemail-style message rows in the SQLite messages table, mostly scoped
 * to the mailbox that MailboxId.get() returns at call time. SELECT strings are built once in the
 * companion and shared by every instance. Compiled statements are cached on the MailboxDBAdapter,
 * so all repositories on one adapter reuse them. Server sync runs in two steps:
 * getMessagesToMarkAsRead, getMessagesToDelete and getMessagesToUndelete each return the
 * commportal_id values they select and set cmd_outstanding=1 in the same transaction, and
 * onCommandsCompleted later removes or clears those rows. maybeUpdateRead and getMsgByCommPortalID
 * must be called inside a transaction that the caller already holds on this thread.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteStatement

import com.cysadex.common.MailboxId
import com.cysadex.common.ManagedCursor
import com.cysadex.common.PhoneNumbers
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils
import com.cysadex.vm.common.DBUtils

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Takes the adapter whose database handle and cached statements it shares; KoinComponent lets
 * phoneNumbers be injected without a constructor argument.
 */
class MessagesRepository(private val dbAdapter: MailboxDBAdapter): KoinComponent {

    /**
     * Resolved from Koin on first use; it turns a raw sender into the stored dial form and the
     * display form.
     */
    private val phoneNumbers: PhoneNumbers by inject()

    /**
     * Read through the adapter on every access, so each call uses whatever database the adapter
     * holds at that moment.
     */
    private val db: SQLiteDatabase
        get() = dbAdapter.db

    companion object {
        private val log = Logger(MessagesRepository::class.java)

        /**
         * Used by deleteUnseen with the same two arguments as its delete, so the seen reset
         * touches only rows that survived the delete.
         */
        private const val ALL_IN_FOLDER_WHERE_CLAUSE =
            "(mailbox_id=?)AND(folder=?)"
        private const val NEWEST_MSG_FIRST_ORDER_BY =
            "date desc"
        private const val MAILBOX_WHERE_CLAUSE =
            "mailbox_id=?"
        private const val ALL_MSG_WITH_FILE_WHERE_CLAUSE =
            "(mailbox_id=?)AND(body_downloaded=1)"
        /**
         * Inbox rows whose body is not downloaded and that are unread, skipping type values 1 and
         * 2.
         */
        private const val ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE =
            "(mailbox_id=?) AND " +
            "(folder=1) AND " +
            "(body_downloaded=0) AND " +
            "(read=0) AND " +
            "(type!=1) AND (type!=2)"
        private const val DELETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND (folder = ?) AND (deleted=1)"
        private const val DELETE_UNSEEN_WHERE_CLAUSE =
            "(mailbox_id=?)" +
            "AND(folder=?)" +
            "AND(seen=0)"
        /**
         * Rows flagged either deleted or undeleted whose command is outstanding; both kinds are
         * removed locally once commands complete.
         */
        private const val DELETE_CMDS_COMPLETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND ((deleted=1) OR (undeleted=1)) AND (cmd_outstanding=1)"
        private const val MESSAGE_WHERE_CLAUSE =
            "_id = ?"
        private const val READ_CMD_CMPLT_WHERE_CLAUSE =
            "(mailbox_id = ?) AND (folder = 1) AND (cmd_outstanding=1)"
        /**
         * The second argument is the target read value. A row matches when its local read already
         * equals the target and either the client changed it or an earlier command is still
         * outstanding, so rows whose command was never cleared are picked up again.
         */
        private const val MARK_AS_READ_WHERE_CLAUSE =
            "(mailbox_id = ?) AND (folder = 1)" +
            " AND (read = ?) AND ((" +
            "client_changed_read=1) OR (" +
            "cmd_outstanding=1))"
        /**
         * Fixed to folder 2 with no folder argument, unlike DELETE_WHERE_CLAUSE.
         */
        private const val UNDELETE_WHERE_CLAUSE =
            "(mailbox_id = ?) AND (folder = 2) AND (" +
            "undeleted=1)"
        private const val NEW_MSG_WITH_FILE_WHERE_CLAUSE =
            "(mailbox_id=?)AND(body_downloaded=1)AND(read=0)"
        /**
         * Returns one row holding the total unread, undeleted inbox count and the number of
         * distinct mailboxes that have such messages, across all mailboxes.
         */
        private const val UNREAD_DETAILS_RAW_QUERY =
            "SELECT COUNT(*), COUNT(DISTINCT mailbox_id) FROM messages WHERE " +
            "(folder=1)AND" +
            "(read=0)AND" +
            "(deleted=0) "
        /**
         * Excludes rows flagged deleted or undeleted, so bulk updates never touch rows that are
         * waiting on a delete or undelete.
         */
        private const val FOLDER_WHERE_CLAUSE_NOT_DEL =
            "(mailbox_id=?)AND(" +
            "folder=?)AND(" +
            "deleted=0)AND(" +
            "undeleted=0)"
        /**
         * Requires read=1, so the stamp lands only while the row still holds a read value of 1 and
         * has transcription_status 1.
         */
        private const val MAYBE_UPDATE_TRANSCRIPT_TIME =
            "UPDATE messages SET trans_arrival_time = CURRENT_TIMESTAMP WHERE (_id = ?) AND (" +
            "read=1) AND (" +
            "transcription_status=1)"
        /**
         * Same as the transcript variant but stamps creation_time, which the newest-message query
         * compares with last_viewed.
         */
        private const val MAYBE_UPDATE_CREATION_TIME =
            "UPDATE messages SET creation_time = CURRENT_TIMESTAMP WHERE (_id = ?) AND (" +
            "read=1)"
        /**
         * Joins mailboxes for notify_when and last_viewed. For example, when notify_when is 2 and
         * trans_arrival_time is NULL the row is excluded, and any notify_when other than 1, 2 or 3
         * (including NULL) hits ELSE (1=0) and excludes every row. The times are returned as epoch
         * seconds, and LIMIT 1 yields at most one row.
         */
        private const val NEWEST_NEW_MESSAGE_RAW_QUERY =
            "SELECT messages._id" +
            ",cp_contact_name,dial_number,display_number,mailbox_id,date,reminder_time,type,report_type,text," +
            "rich_text," +
            "strftime('%s',creation_time) as creation_time," +
            "strftime('%s',trans_arrival_time) as " +
            "trans_arrival_time FROM messages LEFT JOIN mailboxes ON mailboxes._id=messages.mailbox_id WHERE" +
            "(deleted=0)AND(read=0)AND(" +
            "folder=1)AND " +
            "CASE notify_when WHEN 1 THEN ((last_viewed ISNULL)OR(creation_time>last_viewed))" +
            "WHEN 2 THEN ((trans_arrival_time NOT NULL) AND((last_viewed ISNULL)OR(trans_arrival_time>last_viewed)))" +
            "WHEN 3 THEN ((last_viewed ISNULL)OR(creation_time>last_viewed)OR((trans_arrival_time NOT NULL) AND(trans_arrival_time>last_viewed)))" +
            "ELSE (1=0)END" +
            " ORDER BY creation_time DESC LIMIT 1"

        /**
         * Companion state, so these strings are built by the first constructed repository and then
         * reused.
         */
        private lateinit var msgQueryStringStart: String
        private lateinit var msgRawQueryString: String
        private lateinit var msgListRawQueryString: String
        private lateinit var msgListRawQueryStringWithType: String
        private lateinit var msgListRawQueryStringWithoutType: String
        private var queryStringsInitialized: Boolean = false

        /**
         * msgQueryStringStart must be assigned first because every other builder appends it, and
         * reading an unset lateinit throws UninitializedPropertyAccessException.
         */
        private fun initQueryStrings() {
            if (!queryStringsInitialized) {
                msgQueryStringStart = getMsgRawQueryStart()
                msgRawQueryString = getMessageRawQueryString()
                msgListRawQueryString = getMessageListRawQueryString()
                msgListRawQueryStringWithType = getMessageListRawQueryStringWithType()
                msgListRawQueryStringWithoutType = getMessageListRawQueryStringWithoutType()
                queryStringsInitialized = true
            }
        }

        /**
         * Binds mailbox then folder and orders newest date first. Rows whose mailbox join found no
         * match have a NULL stale value; NOT NULL is NULL, so WHERE drops them.
         */
        private fun getMessageListRawQueryString() =
            StringBuilder().apply {
                append(msgQueryStringStart)
                append(" WHERE (")
                append("mailbox_id")
                append(" = ?) AND")
                append("(")
                append("deleted")
                append(" = 0) AND")
                append("(")
                append("undeleted")
                append(" = 0) AND")
                append("(NOT ")
                append("stale")
                append(") AND")
                append("(")
                append("folder")
                append(" = ?)")
                append(" ORDER BY ")
                append("date")
                append(" DESC")
            }.toString()

        /**
         * Same as the plain list, with a third argument matched with type = ?.
         */
        private fun getMessageListRawQueryStringWithType() =
            StringBuilder().apply {
                append(msgQueryStringStart)
                append(" WHERE (")
                append("mailbox_id")
                append(" = ?) AND")
                append("(")
                append("deleted")
                append(" = 0) AND")
                append("(")
                append("undeleted")
                append(" = 0) AND")
                append("(NOT ")
                append("stale")
                append(") AND")
                append("(")
                append("folder")
                append(" = ?) AND")
                append("(")
                append("type")
                append(" = ?)")
                append(" ORDER BY ")
                append("date")
                append(" DESC")
            }.toString()

        /**
         * Same as the plain list, but the third argument excludes one type with type != ?.
         */
        private fun getMessageListRawQueryStringWithoutType() =
            StringBuilder().apply {
                append(msgQueryStringStart)
                append(" WHERE (")
                append("mailbox_id")
                append(" = ?) AND")
                append("(")
                append("deleted")
                append(" = 0) AND")
                append("(")
                append("undeleted")
                append(" = 0) AND")
                append("(NOT ")
                append("stale")
                append(") AND")
                append("(")
                append("folder")
                append(" = ?) AND")
                append("(")
                append("type")
                append(" != ?)")
                append(" ORDER BY ")
                append("date")
                append(" DESC")
            }.toString()

        /**
         * The _id is qualified with the messages table because the join also brings in the
         * mailboxes _id.
         */
        private fun getMessageRawQueryString() =
            StringBuilder().apply{
                append(msgQueryStringStart)
                append(" WHERE (")
                append("messages")
                append(".")
                append("_id")
                append("=?)")
            }.toString()

        /**
         * Writes mailboxes.stale and then the messagesListViewCols columns of messages through
         * MailboxDBAdapter.join; a LEFT OUTER JOIN keeps messages even when no mailbox row
         * matches.
         */
        private fun getMsgRawQueryStart() =
            StringBuilder().apply {
                append("SELECT ")
                MailboxDBAdapter.join(this, arrayOf("stale"), MailboxDBAdapter.Appender("mailboxes"))
                append(",")
                MailboxDBAdapter.join(this, MailboxDBHelper.messagesListViewCols, MailboxDBAdapter.Appender("messages"))
                append(" FROM ")
                append("messages")
                append(" LEFT OUTER JOIN ")
                append("mailboxes")
                append(" ON ")
                append("messages")
                append(".")
                append("mailbox_id")
                append(" = ")
                append("mailboxes")
                append(".")
                append("_id")
            }.toString()
    }

    /**
     * Each construction calls this, but only the first builds the strings because of
     * queryStringsInitialized.
     */
    init {
        initQueryStrings()
    }
    
    /**
     * The !! throws if ManagedCursor returns null; the column index cache is filled from this
     * cursor before it is handed back.
     */
    fun getMessageList(folder: Int): Cursor {
        log.d(msgListRawQueryString)

        val cursor = ManagedCursor
                .rawQuery(db, msgListRawQueryString,
                        arrayOf(MailboxId.get().toString(), folder.toString()))
        DBUtils.cacheMsgQueryColumnIndices(cursor!!)

        return cursor
    }

    /**
     * The type argument keeps only rows of exactly that type.
     */
    fun getMessageListWithType(folder: Int, type: Int): Cursor {
        log.d(msgListRawQueryStringWithType)

        val cursor = ManagedCursor
                .rawQuery(db, msgListRawQueryStringWithType,
                      arrayOf(MailboxId.get().toString(), folder.toString(), type.toString()))
        DBUtils.cacheMsgQueryColumnIndices(cursor!!)

        return cursor
    }

    /**
     * The type argument keeps every row except those of that type.
     */
    fun getMessageListWithoutType(folder: Int, type: Int): Cursor {
        log.d(msgListRawQueryStringWithoutType)

        val cursor = ManagedCursor
                .rawQuery(db, msgListRawQueryStringWithoutType,
                      arrayOf(MailboxId.get().toString(), folder.toString(), type.toString()))
        DBUtils.cacheMsgQueryColumnIndices(cursor!!)

        return cursor
    }

    /**
     * Reads by _id alone, so it can return a message from any mailbox and deleted or undeleted
     * rows; the result may be null.
     */
    fun getMessageFileData(msgId: Long): Cursor? {
        return ManagedCursor.query(db, "messages",
                    arrayOf("_id",
                            "commportal_id",
                            "mailbox_id",
                            "body_downloaded",
                            "body_location",
                            "folder",
                            "type",
                            "deleted",
                            "undeleted"),
                    "_id=?",
                    arrayOf(msgId.toString()),
                    null,
                    null,
                    null)
    }

    /**
     * Single-row lookup sharing the list queries' columns, so the same index cache applies.
     */
    fun getMessage(msgId: Long): Cursor {
        val cursor = ManagedCursor.rawQuery(db, msgRawQueryString, arrayOf(msgId.toString()))
        DBUtils.cacheMsgQueryColumnIndices(cursor!!)
        return cursor
    }

    /**
     * Synchronized and wrapped in its own transaction. A non-empty sender overwrites any
     * dial_number and display_number already in values, while a null or empty one leaves them as
     * the caller set them.
     */
    @Synchronized
    @Throws(SQLiteDoneException::class)
    fun addMessage(values: ContentValues, from: String?): Long {
        log.d("Add new message from " + from)
        var messageId: Long = -1
        db.beginTransaction()
        try {
            if (!from.isNullOrEmpty()) {
                values.put("dial_number", phoneNumbers.formatNumberToStore(from))
                values.put("display_number", phoneNumbers.formatNumberToDisplay(from))
            }
            messageId = db.insert("messages", null, values)
            log.d("New message id is $messageId")

            // insert reports failure as -1; throwing skips setTransactionSuccessful, so
            // endTransaction rolls the transaction back.
            if (messageId == -1L) {
                throw SQLiteDoneException("Failed to add message to table")
            }
            log.d("Add message transaction successful")
            db.setTransactionSuccessful()
        } finally {
            log.d("Add message transaction ended")
            db.endTransaction()
        }
        return messageId
    }

    /**
     * Runs outside any transaction; an id with no row updates nothing and reports no error.
     */
    fun updateMessage(messageId: Long, values: ContentValues) {
        log.d("Update message: $messageId")
        db.update("messages", values, MESSAGE_WHERE_CLAUSE,
                  arrayOf(messageId.toString()))
    }


    /**
     * Update a message's read status if it hasn't already been set locally.
     *
     * The query checks that there's no command currently outstanding to update the
     * read status.
     *
     * @param id Message ID
     * @param read true for read false for unread
     */
    fun maybeUpdateRead(id: Long, read: Boolean) {
        if (!db.inTransaction()) throw AssertionError("Not in transaction")
        if (!db.isDbLockedByCurrentThread) throw AssertionError("DB not locked")

        // Binds the new value, the id, then its opposite. For read=true this binds 1, id, 0, so
        // only a row currently unread changes, and rows with a client change or an outstanding
        // command are left alone.
        val stmt = updateReadStatement
        var pos = 1

        stmt.bindLong(pos++, if (read) 1 else 0)
        stmt.bindLong(pos++, id)
        stmt.bindLong(pos  , if (!read) 1 else 0)

        stmt.execute()
    }

    /**
     * Compiled once and stored on the adapter; the synchronized getter keeps two threads from
     * compiling it twice, and each use rebinds every argument.
     */
    @get:Synchronized
    private val updateReadStatement: SQLiteStatement
        get() {
            if (dbAdapter.updateReadStatement == null) {
                dbAdapter.updateReadStatement = db.compileStatement(
                        "UPDATE messages" +
                        " SET read=?" +
                        " WHERE (_id=?)" +
                        "AND(client_changed_read=0)" +
                        "AND(cmd_outstanding=0)" +
                        "AND(read=?)")
            }
            return dbAdapter.updateReadStatement!!
        }

    /**
     * Returns the row id of the message with a given commportal_id in one mailbox folder.
     */
    @get:Synchronized
    private val msgByCPIDQuery: SQLiteStatement
        get() {
            val idColumn = "_id"
            if (dbAdapter.msgByCPIDStatement == null) {
                dbAdapter.msgByCPIDStatement = db.compileStatement(
                        "SELECT $idColumn FROM messages" +
                        " WHERE (mailbox_id=?)" +
                        "AND(folder=?)" +
                        "AND(commportal_id=?)")
            }
            return dbAdapter.msgByCPIDStatement!!
        }

    /**
     * Counts unread inbox rows in every mailbox, excluding rows flagged deleted or undeleted.
     */
    @get:Synchronized
    private val unreadQuery: SQLiteStatement
        get() {
            if (dbAdapter.unreadStatement == null) {
                dbAdapter.unreadStatement = db.compileStatement(
                        "SELECT COUNT(_id) FROM messages" +
                        " WHERE (folder=1)" +
                        "AND(deleted=0)" +
                        "AND(undeleted=0)" +
                        "AND(read=0)")
            }
            return dbAdapter.unreadStatement!!
        }

    /** Query against a message by its Id, and update a single value if it has changed */
    fun updateMessageIfChanged(messageId: Long, column: String, value: String?) {
        // The column name is spliced into the SQL, so it must be a real messages column. With a
        // value, a row whose column already equals it is skipped. For example, text "a" with value
        // "a" updates nothing, while a NULL column still updates. With null, only a non-null
        // column is cleared.
        val values = ContentValues(1)
        values.put(column, value)
        if (value == null) {
            log.d("Update $column with null")
            db.update("messages", values, "(_id=?) AND (" +
                    column + " NOT NULL)", arrayOf(messageId.toString()))
        } else {
            log.d("Update $column with: $value")
            db.update("messages", values,
                    "(_id=?) AND ((" + column + "!=?) OR (" + column + " IS NULL))",
                    arrayOf(messageId.toString(), value))
        }
    }

    fun updateSenderIfChanged(messageId: Long, from: String?) {
        log.d("updateSenderIfChanged: $from")
        // A null or empty sender clears both number columns instead of storing a formatted empty
        // value.
        if (!from.isNullOrEmpty()) {
            val dialNumber = phoneNumbers.formatNumberToStore(from)
            val displayNumber = phoneNumbers.formatNumberToDisplay(from)
            updateMessageIfChanged(messageId, "dial_number", dialNumber)
            updateMessageIfChanged(messageId, "display_number", displayNumber)
        } else {
            updateMessageIfChanged(messageId, "dial_number", null)
            updateMessageIfChanged(messageId, "display_number", null)
        }
    }

    fun updateSTT(messageId: Long,
                  sttStatus: Int,
                  sttText: String,
                  sttRichText: String) {
        // Update the message in the database
        val values = ContentValues(3)
        values.put("transcription_status", sttStatus)
        values.put("text", sttText)
        values.put("rich_text", sttRichText)

        // Conditions: message row ID matches and the transcription status has changed.
        val where = "(_id=?)AND(transcription_status" +
                "!=?)"

        db.update("messages", values, where,
                  arrayOf(messageId.toString(), sttStatus.toString()))
    }

    /**
     * Applies values to every non-pending row of one folder in the current mailbox, without a
     * transaction.
     */
    fun updateAllMessages(folder: Int, values: ContentValues) {
        log.i("Update messages folder $folder")
        db.update("messages", values, FOLDER_WHERE_CLAUSE_NOT_DEL,
                  arrayOf(MailboxId.get().toString(), folder.toString()))
    }

    /**
     * Selection and marking share one transaction and one where clause. Setting cmd_outstanding=1
     * keeps every selected row matching the clause's OR, so the returned cursor covers the same
     * rows even if it is read after the update.
     */
    @Synchronized
    fun getMessagesToMarkAsRead(markAsRead: Boolean): Cursor? {
        db.beginTransaction()
        try {
            // The read argument is "1" when marking as read, so only rows already read locally are
            // reported for the server.
            val selectionArgs = arrayOf(MailboxId.get().toString(),
                                        if (markAsRead) "1" else "0")
            // Find the messages that need changing
            val cursor = ManagedCursor.query(db,
                    "messages",
                    arrayOf("commportal_id"),
                    MARK_AS_READ_WHERE_CLAUSE,
                    selectionArgs,
                    null,
                    null,
                    null)
            // Mark them as having a command outstanding
            val toUpdate = ContentValues(2)
            toUpdate.put("client_changed_read", 0)
            toUpdate.put("cmd_outstanding", 1)
            db.update("messages", toUpdate, MARK_AS_READ_WHERE_CLAUSE, selectionArgs)
            db.setTransactionSuccessful()
            return cursor
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Both steps run without a transaction. The delete runs first, so the cmd_outstanding reset
     * only reaches the inbox rows that remain, and rows in other folders keep their flag.
     */
    fun onCommandsCompleted() {
        // Delete messages whose delete or undelete command has completed
        val msgIdArgs = arrayOf(MailboxId.get().toString())
        db.delete("messages",
                  DELETE_CMDS_COMPLETE_WHERE_CLAUSE,
                  msgIdArgs)

        // For inbox messages with a completed command, set back to 0
        val toUpdate = ContentValues(1)
        toUpdate.put("cmd_outstanding", 0)
        db.update("messages", toUpdate,
                  READ_CMD_CMPLT_WHERE_CLAUSE,
                  msgIdArgs)
    }

    /**
     * Selects rows in the folder that are flagged deleted and marks them outstanding.
     */
    fun getMessagesToDelete(folder: Int): Cursor? {
        return getMessagesToDeleteOrUndelete(DELETE_WHERE_CLAUSE,
                                             arrayOf(MailboxId.get().toString(),
                                                     folder.toString()))
    }

    /**
     * The update reuses whereClause, and neither caller's clause tests cmd_outstanding, so the
     * flagged rows still match when the returned cursor is read.
     */
    @Synchronized
    private fun getMessagesToDeleteOrUndelete(whereClause: String, whereArgs: Array<String>): Cursor? {
        db.beginTransaction()
        try {
            // Find the messages that need deleting or undeleting
            val cursor = ManagedCursor.query(db,
                    "messages",
                    arrayOf("commportal_id"),
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null)
            // Mark them as having a command outstanding
            val toUpdate = ContentValues(1)
            toUpdate.put("cmd_outstanding", 1)
            db.update("messages", toUpdate, whereClause, whereArgs)
            db.setTransactionSuccessful()
            return cursor
        } finally {
            db.endTransaction()
        }
    }

    /**
     * @param rowId The ID of the message
     * @param notifyMeWhen Whether the notification is for transcripts or new messages
     * @param isNowRead True if the message has been marked as read on the server
     */
    fun maybeCauseMessageNotification(rowId: Long,
                                      notifyMeWhen: Long,
                                      isNowRead: Boolean) {
        log.d("Possibly cause message notification")
        // Does nothing when the server says the message is read or when notifyMeWhen is 0.
        if (!isNowRead && notifyMeWhen != 0L) {
            log.d("Message is now unread, possibly updating it")
            val query: String
            // 2 means notify when a transcript arrives
            if (notifyMeWhen == 2L) {
                log.d("Update transcript time")
                query = MAYBE_UPDATE_TRANSCRIPT_TIME
            } else {
                log.d("Update creation time")
                query = MAYBE_UPDATE_CREATION_TIME
            }

            db.execSQL(query, arrayOf<Any>(rowId))
        }
    }

    /**
     * Selects rows in folder 2 flagged undeleted and marks them outstanding.
     */
    fun getMessagesToUndelete(): Cursor? {
        return getMessagesToDeleteOrUndelete(UNDELETE_WHERE_CLAUSE, arrayOf(MailboxId.get().toString()))
    }

    /**
     * simpleQueryForLong throws SQLiteDoneException when no row matches, which is how callers
     * learn the message is absent; the binds follow the placeholder order of mailbox, folder and
     * then id.
     */
    @Throws(SQLiteDoneException::class)
    fun getMsgByCommPortalID(folder: Int, commPortalId: String): Long {
        // Callers must hold a transaction on the database
        if (!db.inTransaction()) throw AssertionError("Not in transaction")
        if (!db.isDbLockedByCurrentThread) throw AssertionError("DB not locked")

        val stmt = msgByCPIDQuery
        var pos = 1
        stmt.bindLong(pos++, MailboxId.get())
        stmt.bindLong(pos++, folder.toLong())
        stmt.bindString(pos  , commPortalId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Returns only ids, newest date first, for rows whose body still needs downloading.
     */
    fun getUnreadMessagesWithoutFilesNewestFirst(): Cursor? {
        return ManagedCursor.query(db, "messages", arrayOf("_id"),
                ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE, arrayOf(MailboxId.get().toString()),
                null, null, NEWEST_MSG_FIRST_ORDER_BY)
    }

    @JvmOverloads
    fun getAllMsgsWithFile(orderBy: String? = null): Cursor? {
        return ManagedCursor.query(db, "messages",
                                    arrayOf("_id",
                                            "type",
                                            "body_location"),
                                    ALL_MSG_WITH_FILE_WHERE_CLAUSE, arrayOf(MailboxId.get().toString()),
                                    null, null, orderBy)
    }

    /**
     * The count is the cursor's row count, and a null cursor counts as 0; the cursor is closed
     * before returning, so nothing stays open.
     */
    fun getNewMsgsWithFileCount(): Int {
        var msgCursor: Cursor? = ManagedCursor.query(db, "messages",
                                   arrayOf(), NEW_MSG_WITH_FILE_WHERE_CLAUSE,
                                   arrayOf(MailboxId.get().toString()), null, null, null)
        val cursorLen = msgCursor?.count ?: 0
        CloseableUtils.safeClose(msgCursor)
        return cursorLen
    }

    /**
     * Takes no arguments and is not limited to the current mailbox.
     */
    fun getUnreadDetails(): Cursor? {
        return ManagedCursor.rawQuery(db, UNREAD_DETAILS_RAW_QUERY, null)
    }

    /**
     * Synchronized so the visible-time refresh and the query run together; a visibleMailboxId of
     * -1 or a non-inbox folder skips the refresh.
     */
    @Synchronized
    fun getNewestNewMessage(): Cursor? {
        // The visible inbox's view time is refreshed before the query below, so messages in
        // the inbox being shown do not count as newer than last_viewed. The update is the
        // adapter's, which takes its lock before its own transaction.
        if (dbAdapter.visibleMailboxId != -1L && dbAdapter.visibleFolder == 1) {
            log.d("update visible mailbox ${dbAdapter.visibleMailboxId}")
            dbAdapter.updateMailboxVisibleTime(dbAdapter.visibleMailboxId)
        }
        return ManagedCursor.rawQuery(db, NEWEST_NEW_MESSAGE_RAW_QUERY, null)
    }

    /**
     * COUNT always yields one row, so this never hits the no-row exception; unlike
     * UNREAD_DETAILS_RAW_QUERY it also leaves out undeleted rows.
     */
    fun getTotalUnreadCount(): Long {
        return unreadQuery.simpleQueryForLong()
    }

    /**
     * Deletes the messages in the folder whose seen flag is still 0,
     * then resets the seen flag of the remaining messages in the folder.
     */
    @Synchronized
    fun deleteUnseen(folder: Int) {
        log.d("Deleting unseen messages")
        db.beginTransaction()
        try {
            // Both statements share these arguments. For example, a folder with rows whose seen
            // values are 1, 0 and 1 loses the middle row, and the other two go back to 0 for the
            // next pass.
            val msgIdArgs = arrayOf(MailboxId.get().toString(), folder.toString())
            db.delete("messages", DELETE_UNSEEN_WHERE_CLAUSE, msgIdArgs)

            val values = ContentValues(1)
            values.put("seen", 0)
            db.update("messages", values, ALL_IN_FOLDER_WHERE_CLAUSE, msgIdArgs)

            db.setTransactionSuccessful()
            log.d("Deletion complete")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Discards the cached list of messages for the current mailbox.
     */
    @Synchronized
    fun deleteAllMessagesForMailbox() {
        // Removes every folder's rows for the current mailbox; the transaction makes the single
        // delete apply all or nothing.
        log.i("Discarding local cache of message list for mailbox")
        db.beginTransaction()
        try {
            val msgIdArgs = arrayOf(MailboxId.get().toString())
            db.delete("messages", MAILBOX_WHERE_CLAUSE, msgIdArgs)
            db.setTransactionSuccessful()
            log.d("Deletion complete")
        } finally {
            db.endTransaction()
        }
    }
}
