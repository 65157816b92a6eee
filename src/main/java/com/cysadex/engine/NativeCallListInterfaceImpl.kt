/*
 * Backs the call list with Android's system call log, reached through the context's content
 * resolver. Reads return the newest rows as CallListEntry objects. When a mailbox exists, they are
 * also stored as that mailbox's cached list under its lock, which getCachedCallList then returns
 * without querying. Writes and a registered content observer both announce changes through the
 * same local call-list-changed broadcast. The observer is held in one field guarded by this
 * object's monitor, so registration and unregistration must be paired.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.content.Intent
import android.database.ContentObserver
import android.os.Handler
import android.provider.CallLog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.calllog.CallListInterface
import com.cysadex.common.ManagedCursor
import com.cysadex.common.NativeCallLogUtils
import com.cysadex.log.Logger
import java.text.SimpleDateFormat
import java.util.Locale

class NativeCallListInterfaceImpl(private val context: EngineContext) : CallListInterface {
    private val mailbox: Mailbox?
        get() = context.mailboxManager.getMailbox()

    private var callLogContentObserver: CallLogContentObserver? = null

    /**
     * Returns null when there is no mailbox; otherwise a list, possibly empty, that also replaces
     * the mailbox's cache while its lock is held.
     */
    override fun getCallList(maxNumber: Int): List<CallListEntry>? {
        val mailbox = mailbox
        var entries: List<CallListEntry>? = null

        if (mailbox != null) {
            synchronized(mailbox.cachedCallListLock) {
                entries = getCallListFromDb(maxNumber)
                if (entries != null) {
                    mailbox.cachedCallList = entries
                }
            }
        }

        return entries
    }

    /**
     * Reads the cache without taking cachedCallListLock and never touches the database; returns
     * null if there is no mailbox.
     */
    override fun getCachedCallList(): List<CallListEntry>? {
        var cachedCallList: List<CallListEntry>? = null

        val mailbox = mailbox

        if (mailbox != null) {
            cachedCallList = mailbox.cachedCallList
        }

        return cachedCallList
    }

    /**
     * Example: maxNumber 20 sorts by date descending with "LIMIT 20" appended, and the loop also
     * stops at 20 entries. Rows for which fromNativeCursor returns null are skipped, so the result
     * can be shorter than the cursor; a null cursor yields an empty list.
     */
    private fun getCallListFromDb(
        maxNumber: Int,
        includeUnknownTypes: Boolean = false
    ): List<CallListEntry> {
        val callList = ArrayList<CallListEntry>(0)

        ManagedCursor.query(
            context.contentResolver,
            CallLog.Calls.CONTENT_URI,
            CALL_LOG_COLUMNS,
            null,
            null,
            CALL_LOG_ORDER_AND_LIMIT + maxNumber.toString()
        )?.use { cursor ->
            callList.ensureCapacity(cursor.count)

            while (cursor.moveToNext() && callList.size < maxNumber) {
                log.d("Add call log ${callList.size + 1}")

                val callLogEntry = CallListEntry.fromNativeCursor(cursor, includeUnknownTypes)

                if (callLogEntry != null) {
                    log.d("Adding: $callLogEntry")
                    callList.add(callLogEntry)
                }
            }
        }

        return callList
    }

    /**
     * A null selection deletes every row the resolver exposes under the call log URI, not only
     * entries added through this class.
     */
    override fun clearCallList() {
        // Delete all native call log entries
        val deleteCount =
            context.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)

        log.i("Deleted $deleteCount rows from call log")
    }

    /**
     * Expects "type" as Int and "datetime" and "duration" as Long in values; any of them missing
     * or of another type throws at the !!. The change broadcast is sent even when the type has no
     * native equivalent and nothing is inserted.
     */
    override fun addEntryToCallList(values: ContentValues) {
        val type = NativeCallLogUtils.callTypeMaxToAndroid(
            (values.get("type") as? Int)!!)

        // -1 means the call type has no native equivalent
        if (type != -1) {
            // Capacity 6 covers the most keys put below: number, presentation, date, duration,
            // type and new.
            val callLogValues = ContentValues(6)
            val number = values.get("dn_dial") as? String
            if (number != null) {
                callLogValues.put(CallLog.Calls.NUMBER, number)
            } else {
                // A missing number is stored as empty with unknown presentation.
                callLogValues.put(CallLog.Calls.NUMBER, "")
                callLogValues.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_UNKNOWN)
            }
            callLogValues.put(
                CallLog.Calls.DATE,
                (values.get("datetime") as? Long)!!
            )
            callLogValues.put(
                CallLog.Calls.DURATION,
                NativeCallLogUtils.durationMaxToAndroid((values.get("duration") as? Long)!!)
            )
            callLogValues.put(CallLog.Calls.TYPE, type)
            // NEW = 1 marks the inserted call as not yet seen.
            callLogValues.put(CallLog.Calls.NEW, 1)
            context.contentResolver.insert(CallLog.Calls.CONTENT_URI, callLogValues)
        }
        callListChanged()
    }

    private fun callListChanged() {
        val listChangedIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_LIST_CHANGED")

        LocalBroadcastManager.getInstance(context).sendBroadcast(listChangedIntent)
    }

    /**
     * Register an observer which will call callListChanged() if the native call log database changes.
     */
    override fun registerCallListObserver() {
        // Locking on this keeps register and unregister from racing, and the null check makes
        // repeat calls a no-op, so this instance holds at most one registered observer.
        synchronized(this) {
            if (callLogContentObserver == null) {
                // The handler on the main looper makes onChange, and so the broadcast, run on the
                // main thread.
                callLogContentObserver = CallLogContentObserver(Handler(context.mainLooper))

                // notifyForDescendants true also reports changes to individual call rows under the
                // URI.
                context.contentResolver.registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, callLogContentObserver!!)
            }
        }
    }

    /**
     * Unregister the observer registered by [registerCallListObserver].
     */
    override fun unregisterCallListObserver() {
        synchronized(this) {
            if (callLogContentObserver != null) {
                context.contentResolver.unregisterContentObserver(callLogContentObserver!!)
                callLogContentObserver = null
            }
        }
    }

    /**
     * Logs every row including unknown types, then the cache and the stored times. The !! calls
     * throw if mailbox data or its "last_call_list_clear" value is missing.
     */
    override fun dumpCallList() {
        val dbCursor = getCallListFromDb(Integer.MAX_VALUE, true)

        log.i("********************* DUMP CALL LOG BEGIN **********************")

        // Dates are formatted in the device's default time zone, which may differ from the
        // subscriber timezone logged below.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        log.i("Database Call Log (${dbCursor.size} entries)")
        for (entry in dbCursor) {
            log.i("  $entry  ${dateFormat.format(entry.date)}")
        }

        val cachedCallList = getCachedCallList()
        if (cachedCallList != null) {
            log.i("Cached Call Log (${cachedCallList.size} entries)")
            for (entry in cachedCallList) {
                log.i("  $entry  ${dateFormat.format(entry.date)}")
            }
        } else {
            log.i("Cached Call Log is null")
        }

        val workRequestManager = context.callListRepository
        val mostRecentCallListStartTime = workRequestManager.mostRecentCallListStartTime

        val mailboxValues = context.db.mailboxDataContentValues
        val lastDeleteTime = mailboxValues!!.getAsLong("last_call_list_clear")!!

        log.i("Most recent start time: $mostRecentCallListStartTime, " +
            dateFormat.format(mostRecentCallListStartTime))
        log.i("Last delete time:       $lastDeleteTime, " +
            dateFormat.format(lastDeleteTime))
        log.i("Subscriber timezone:    ${mailboxValues.getAsString("timezone")}")
        log.i("********************* DUMP CALL LOG END ************************")
    }

    override fun fetchCallListFromServer() {
        // No-op.
    }

    private inner class CallLogContentObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Notifications marked as self changes are not delivered to this observer.
         */
        override fun deliverSelfNotifications(): Boolean {
            return false
        }

        override fun onChange(selfChange: Boolean) {
            callListChanged()
        }
    }

    companion object {
        private val log = Logger(NativeCallListInterfaceImpl::class.java)

        /**
         * The limit value is appended at query time, so the string ends in a space.
         */
        private var CALL_LOG_ORDER_AND_LIMIT = "${CallLog.Calls.DATE} DESC LIMIT "

        private val CALL_LOG_COLUMNS = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE)
    }
}
