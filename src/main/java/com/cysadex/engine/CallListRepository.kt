/*
 * Reads and writes the call_list table in the database held by MailboxDBAdapter. Every read uses
 * one prebuilt SQL string that selects the call-list view columns for the current MailboxId,
 * newest datetime first, with a row limit. mostRecentCallListStartTime uses the same string with a
 * limit of 1. Batch inserts run inside one transaction and first remove zero-duration duplicates
 * of server entries that are not newer than the stored newest row. Deletions prune rows by
 * datetime or by is_server.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException

import com.cysadex.common.MailboxId
import com.cysadex.common.ManagedCursor
import com.cysadex.log.Logger

import java.util.HashSet

class CallListRepository(private val dbAdapter: MailboxDBAdapter) {

    /**
     * This builds the shared query strings once before any getCallList call. They are companion
     * state used by every instance.
     */
    init {
        initQueryStrings()
    }

    /**
     * The database is fetched from the adapter on each access rather than kept in a field.
     */
    private val db: SQLiteDatabase
        get() = dbAdapter.db

    fun getCallList(maxNumber: Int): Cursor? {
        // The two placeholders are bound in order: the current mailbox id, then the row limit.
        return ManagedCursor.rawQuery(db,
                callListRawQueryString,
                arrayOf(MailboxId.get().toString(), maxNumber.toString())
        )
    }

    fun addCallListEntries(valuesSet: HashSet<ContentValues>) {
        // Locking on this repository keeps batch inserts made through it from interleaving.
        synchronized(this) {
            db.beginTransaction()
            try {
                // mostRecentCallListStartTime is read again for each value. For example, if the
                // newest stored datetime is 1000, a server value at 1000 or 900 first has its
                // zero-duration twins removed. A value at 1001, or a local value with is_server 0,
                // is inserted directly.
                for (value in valuesSet) {
                    // If the timestamp of the entry is less than or equal to the last entry in the database,
                    // then this may have been a duplicate. If it was from the server,
                    // try to remove any duplicates due to 0 durations
                    if (value["datetime"] as Long <= mostRecentCallListStartTime &&
                            value["is_server"] as Int == 1) {
                        removeNoDurationDuplicates(value)
                    }
                    // insert returns -1 on failure. Throwing here skips setTransactionSuccessful,
                    // so endTransaction rolls back every insert in the batch.
                    if (db.insert("call_list", null, value) == -1L) {
                        throw SQLiteDoneException("Failed to add call list entry to table")
                    }
                }
                log.d("Add message transaction successful")
                db.setTransactionSuccessful()
            } finally {
                log.d("Add message transaction ended")
                db.endTransaction()
            }
        }
    }

    fun removeNoDurationDuplicates(values: ContentValues) {
        // A row is deleted only when duration is 0, is_server is 1, and dn_dial, datetime and type
        // all match the incoming values as strings.
        val numDeleted = db.delete("call_list",
                "duration = 0 AND " +
                        "dn_dial = ? AND " +
                        "datetime = ? AND " +
                        "type = ? AND " +
                        "is_server = ?",
                arrayOf(
                        values["dn_dial"].toString(),
                        values["datetime"].toString(),
                        values["type"].toString(),
                        1.toString() // is server
                )
        )
        if (numDeleted > 0) {
            log.i("Removed duplicate rows containing call but with 0 duration: ", values)
        }
    }

    // Remove all call list entries at or before date
    fun removeOutdatedCallListItems(date: Long) {
        // The bound is inclusive, so a row at exactly date is removed. The filter is on datetime
        // alone.
        val deletedCount = db.delete("call_list",
                "datetime <= ?",
                arrayOf(date.toString())
        )
        if (deletedCount > 0) {
            log.i("Remove $deletedCount rows from before $date")
        }
    }

    fun removeLocalCallListItems() {
        // Only local rows (is_server 0) are removed, and server rows stay.
        val deletedCount = db.delete("call_list",
                "is_server = ?",
                arrayOf(0.toString()))
        if (deletedCount > 0) {
            log.i("Remove $deletedCount rows containing local call list entries")
        }
    }


    // Get the time of the most recent call list entry (or 0 if there is no such entry)
    val mostRecentCallListStartTime: Long
        get() {
            // The query is ordered by datetime DESC with a limit of 1, so the first row is the
            // newest. A null cursor or no rows gives 0, and use closes the cursor even on the
            // early return.
            getCallList(1)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getLong(
                            cursor.getColumnIndex("datetime"))
                }
            }
            return 0
        }

    companion object {
        private val log = Logger(com.cysadex.engine.CallListRepository::class.java)
        /**
         * This flag keeps the lateinit strings from being rebuilt after the first repository is
         * created.
         */
        private var queryStringsInitialized = false
        private lateinit var callListRawQueryStringStart: String
        private lateinit var callListRawQueryString: String

        private fun initQueryStrings() {
            if (!queryStringsInitialized) {
                // The order matters: the full query appends callListRawQueryStringStart, so that
                // string must be assigned first.
                callListRawQueryStringStart = getCallListRawQueryStart()
                callListRawQueryString = getCallListRawQueryString()
                queryStringsInitialized = true
            }
        }

        private fun getCallListRawQueryStart(): String {
            val query = StringBuilder("SELECT ")

            // The selected column list comes from MailboxDBHelper.callListViewCols and is joined
            // into the SELECT with an Appender for call_list.
            val callListTableAppender = MailboxDBAdapter.Appender(
                    "call_list")

            MailboxDBAdapter.join(query,
                    MailboxDBHelper.callListViewCols,
                    callListTableAppender)

            query.append(" FROM ").append("call_list")

            return query.toString()
        }

        private fun getCallListRawQueryString(): String {
            val query = StringBuilder()
            query.append(callListRawQueryStringStart)
            // The finished query reads SELECT cols FROM call_list WHERE (mailbox_id = ?) ORDER BY
            // datetime DESC LIMIT ?.
            query.append(" WHERE (")
                    .append("mailbox_id")
                    .append(" = ?)")
            query.append(" ORDER BY ")
                    .append("datetime")
                    .append(" DESC")
            query.append(" LIMIT ?")

            return query.toString()
        }
    }
}
