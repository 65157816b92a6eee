package com.cysadex.engine

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.cysadex.common.MailboxId
import com.cysadex.common.ManagedCursor
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils
import com.cysadex.vm.common.DBUtils

import java.io.Closeable

/**
 * Adapter for reading/updating the mailbox database.
 */
class MailboxDBAdapter(context: Context) : Closeable {

    /**
     * -1 means no mailbox or folder is currently visible.
     */
    var visibleMailboxId = -1L
    var visibleFolder = -1

    lateinit var db: SQLiteDatabase
    private val dbHelper: MailboxDBHelper = MailboxDBHelper(context)

    private var openCount: Int = 0

    var notifyMeWhenStatement: SQLiteStatement? = null
    var msgByCPIDStatement: SQLiteStatement? = null
    var updateReadStatement: SQLiteStatement? = null
    var unreadStatement: SQLiteStatement? = null
    var updateVisibleTimeStatement: SQLiteStatement? = null

    val mailboxDataContentValues: ContentValues?
        get() {
            val mailboxId = MailboxId.get()
            return getMailboxDataContentValues(mailboxId)
        }

    val currentMailbox: ContentValues?
        @Synchronized get() {
            db.beginTransaction()
            try {
                var cursor = ManagedCursor.query(
                        db, "mailboxes",
                        null,
                        CURRENT_MAILBOX_WHERE_CLAUSE,
                        null,
                        null, null, null)
                // No mailbox is marked as current, so mark the first one
                if (cursor != null && cursor.isAfterLast) {
                    // Runs inside the transaction, so the check and the marking happen together.
                    // If the table is empty nothing is marked and an empty cursor is converted.
                    val mailboxIdQuery = ManagedCursor.query(db, "mailboxes",
                            arrayOf("_id"),
                            null, null, null, null, null)
                    mailboxIdQuery?.use { cur ->
                        if (cur.moveToFirst()) {
                            val values = ContentValues(1)
                            values.put("current_mailbox", true)
                            log.d("Update mailbox data in database: " + values)
                            db.update("mailboxes", values, "_id=?",
                                    arrayOf(cur.getLong(cur.getColumnIndex("_id")).toString()))
                            // Re-runs the current-mailbox query so the returned values reflect the
                            // row just marked.
                            cursor.requery()
                        }
                    }
                }
                db.setTransactionSuccessful()
                return DBUtils.cursorToContent(cursor)
            }
            finally {
                db.endTransaction()
            }
        }

    private val notifyMeWhenQuery: SQLiteStatement
        @Synchronized get() {
            log.d("Get notify me when query")
            if (notifyMeWhenStatement == null) {
                notifyMeWhenStatement = db.compileStatement(
                        "SELECT notify_when FROM mailboxes WHERE _id = ?")
            }
            return notifyMeWhenStatement!!
        }

    private val updateVisibleTimeQuery: SQLiteStatement
        @Synchronized get() {
            if (updateVisibleTimeStatement == null) {
                updateVisibleTimeStatement = db.compileStatement(
                        "UPDATE mailboxes SET last_viewed=CURRENT_TIMESTAMP "
                                + " WHERE _id=?")
            }
            return updateVisibleTimeStatement!!
        }

    /**
     * Reference-counted: only the first call opens the database and only the matching last close()
     * shuts it, so every open() needs exactly one close().
     */
    @Synchronized
    fun open(): Int {
        // Open the database on first use
        if (openCount++ == 0) {
            log.i("Open db for writing")
            db = dbHelper.writableDatabase
        }
        return openCount
    }

    @Synchronized
    override fun close() {
        // The cached statements are compiled against this db handle, so they are released before
        // it is closed, and the visible mailbox is reset to "none".
        openCount--
        if (openCount == 0) {
            log.i("real close")
            // Close all pre-compiled queries
            msgByCPIDStatement = CloseableUtils.safeClose(msgByCPIDStatement)
            updateReadStatement = CloseableUtils.safeClose(updateReadStatement)
            unreadStatement = CloseableUtils.safeClose(unreadStatement)
            notifyMeWhenStatement = CloseableUtils.safeClose(notifyMeWhenStatement)
            updateVisibleTimeStatement = CloseableUtils.safeClose(updateVisibleTimeStatement)
            visibleFolder = -1
            visibleMailboxId = -1
            CloseableUtils.safeClose(db)
        }
    }

    fun addMailbox(values: ContentValues): Long {
        log.d("Adding new mailbox")
        if (log.isLoggingVerbose()) {
            log.v("Values: " + values)
        }
        // "number" is passed as the null-column hack, so empty values still insert a row. Returns
        // -1 if the insert fails.
        val mailboxId = db.insert("mailboxes", "number", values)
        logMailboxIfVerbose(mailboxId)
        return mailboxId
    }

    private fun logMailboxIfVerbose(mailboxId: Long) {
        if (log.isLoggingVerbose()) {
            log.v("Mailbox data: " + DBUtils.cursorToContent(getMailboxDataNoLog(mailboxId)))
        }
    }

    @Synchronized
    fun deleteMailbox(mailboxId: Long) {
        log.i("Deleting mailbox with id $mailboxId")
        val whereArgs = arrayOf(mailboxId.toString())
        // Both deletes share a transaction, so the mailbox row and its messages go together or not
        // at all.
        db.beginTransaction()
        try {
            val deletedMailbox =
                    db.delete("mailboxes", IDENTITY_WHERE_CLAUSE, whereArgs)
            log.i("$deletedMailbox mailboxes deleted")
            val deletedMessages =
                    db.delete("messages", MAILBOX_WHERE_CLAUSE, whereArgs)
            log.i("$deletedMessages messages deleted")
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    fun queryMailboxes(): Cursor? {
        return ManagedCursor.query(
                db, "mailboxes",
                arrayOf("_id",
                        "number"), null, null, null, null, null)
    }

    fun getMailboxData(mailboxId: Long): Cursor? {
        logMailboxIfVerbose(mailboxId)
        return getMailboxDataNoLog(mailboxId)
    }

    fun getMailboxDataContentValues(mailboxId: Long): ContentValues? {
        val cursor = getMailboxData(mailboxId)
        return DBUtils.cursorToContent(cursor)
    }

    private fun getMailboxDataNoLog(mailboxId: Long): Cursor? {
        return ManagedCursor.query(
                db, "mailboxes",
                null,
                MailboxDBAdapter.IDENTITY_WHERE_CLAUSE,
                arrayOf(mailboxId.toString()),
                null, null, null)
    }

    fun getMailboxDataContentValues(mailboxNumber: String): ContentValues? {
        val cursor = ManagedCursor.query(
                db, "mailboxes",
                null,
                MailboxDBAdapter.NUMBER_WHERE_CLAUSE,
                arrayOf(mailboxNumber), null, null, null)
        return DBUtils.cursorToContent(cursor)
    }

    fun getMailboxId(mailboxNumber: String): Long {
        // Stays -1 when no mailbox has this number.
        var id = -1L
        
        val cursor = ManagedCursor.query(
            db, "mailboxes",
            arrayOf("_id"),
            MailboxDBAdapter.NUMBER_WHERE_CLAUSE,
            arrayOf(mailboxNumber), null, null, null)
        
        cursor!!.use {
            if (cursor.moveToFirst())
                id = cursor.getLong(0)
        }

        return id
    }

    fun setMailboxData(mailboxId: Long, data: ContentValues?) {
        if (data != null) {
            log.d("Update mailbox data in database: " + data)
            db.update("mailboxes", data,
                    MailboxDBAdapter.IDENTITY_WHERE_CLAUSE, arrayOf(mailboxId.toString()))
        }
    }

    /**
     * Returns a cursor with all mailbox ids, their numbers and their unread inbox message counts
     * @return cursor
     */
    fun getAllMailboxes(): Cursor? {
        return ManagedCursor.rawQuery(db, MAILBOX_LIST_RAW_QUERY, null)
    }

    @Synchronized
    fun setCurrentMailbox(mailboxId: Long) {
        // Clearing every row and then setting one in a single transaction leaves at most one
        // mailbox marked. If the id matches no row none is marked, and the currentMailbox getter
        // will then mark the first mailbox.
        db.beginTransaction()
        try {
            val values = ContentValues(1)
            values.put("current_mailbox", false)
            db.update("mailboxes", values, null, null)
            values.put("current_mailbox", true)
            db.update("mailboxes", values,
                    MailboxDBAdapter.IDENTITY_WHERE_CLAUSE, arrayOf(mailboxId.toString()))
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun beginTransaction() {
        db.beginTransaction()
    }

    fun endTransaction() {
        db.endTransaction()
    }

    fun setTransactionSuccessful() {
        db.setTransactionSuccessful()
    }

    fun maybeUpdateSTTEnabled(mailboxId: Long, useSTT: Boolean) {
        val sttValues = ContentValues(1)
        sttValues.put("show_stt", useSTT)
        // The row is left unchanged when client_changed_show_stt or cmd_outstanding_show_stt is
        // non-zero.
        db.update("mailboxes", sttValues, UPDATE_STT_WHERE_CLAUSE,
                arrayOf(mailboxId.toString()))
    }

    @Synchronized
    fun setVisibleMailbox(mailboxId: Long, folder: Int, isVisible: Boolean) {
        log.d("Setting visibility of mailbox")
        db.beginTransaction()
        try {
            // Folder 1 is the inbox
            if (visibleMailboxId == mailboxId && folder == 1) {
                log.d("Update last visible time")
                updateMailboxVisibleTime(mailboxId)
            }
            if (isVisible) {
                visibleMailboxId = mailboxId
                visibleFolder = folder
                log.d("Mailbox is visible")
            } else {
                // A hide call only clears the state if it matches the current mailbox and folder
                // pair, so a late hide for an earlier view does not clear a newer one.
                if (mailboxId == visibleMailboxId && folder == visibleFolder) {
                    visibleMailboxId = -1
                    visibleFolder = -1
                    log.d("Mailbox is not visible")
                }
            }
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun updateMailboxVisibleTime(mailboxId: Long) {
        db.beginTransaction()
        try {
            val updateVisibleTimeStatement = updateVisibleTimeQuery
            updateVisibleTimeStatement.bindLong(1, mailboxId)
            updateVisibleTimeStatement.execute()
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    fun getNotifyMeWhen(mailboxId: Long): Long {
        log.d("Getting notify me when setting")
        val getNotifyMeWhen = notifyMeWhenQuery

        getNotifyMeWhen.bindLong(1, mailboxId)
        // simpleQueryForLong throws SQLiteDoneException if no mailbox has this id.
        val notifyMeWhen = getNotifyMeWhen.simpleQueryForLong()
        // Bindings are cleared because the compiled statement is cached and reused by later calls.
        getNotifyMeWhen.clearBindings()

        return notifyMeWhen
    }

    fun isMessageCachingAllowed(mailboxId: Long): Boolean {
        log.d("isMessageCachingAllowed")
        var messageCachingAllowed = false

        val cursor = getMailboxDataNoLog(mailboxId)
        val mailboxValues: ContentValues? = DBUtils.cursorToContent(cursor)

        if (mailboxValues != null) {
            val allowMessageCache = mailboxValues.getAsInteger("cos_allow_cache")

            // Only a stored value of 1 allows caching. A missing row, a missing column or a null
            // value all give false.
            if (allowMessageCache != null && allowMessageCache.toInt() == 1) {
                messageCachingAllowed = true
            }
            log.i("COS message caching: $messageCachingAllowed")
        }

        log.d("isMessageCachingAllowed return: $messageCachingAllowed")

        return messageCachingAllowed
    }

    class Appender(protected val tableName: String) {
        fun append(sb: StringBuilder, text: String): StringBuilder {
            sb.append(tableName).append(".").append(text)
            return sb
        }
    }

    companion object {
        const val IDENTITY_WHERE_CLAUSE = "_id=?"

        private val log = Logger(MailboxDBAdapter::class.java)
        private const val MAILBOX_WHERE_CLAUSE = "mailbox_id=?"
        private const val CURRENT_MAILBOX_WHERE_CLAUSE = "current_mailbox=1"
        private const val NUMBER_WHERE_CLAUSE = "number=?"
        private const val COLUMN_UNREAD = "unread"
        private const val UPDATE_STT_WHERE_CLAUSE =
                "(_id=?)" +
                "AND(client_changed_show_stt=0)" +
                "AND(cmd_outstanding_show_stt=0)"

        // Lists each mailbox with the number of unread, undeleted messages in its inbox
        private const val MAILBOX_LIST_RAW_QUERY =
                "SELECT mailboxes._id AS _id,mailboxes.number AS number," +
                "COUNT(messages._id) AS " + COLUMN_UNREAD +
                " FROM mailboxes" +
                " LEFT OUTER JOIN messages" +
                " ON (mailboxes._id=messages.mailbox_id)" +
                "AND(messages.folder=1)" +
                "AND(messages.read=0)" +
                "AND(messages.deleted=0)" +
                " GROUP BY mailboxes._id"

        fun join(sb: StringBuilder, text: Array<String>, appender: Appender) {
            val len = text.size
            if (len == 0) return
            var i = 0
            val last = len - 1
            while (i < last) {
                appender.append(sb, text[i]).append(",")
                i++
            }
            appender.append(sb, text[last])
        }
    }
}
