/*
 * Implements CallListInterface on top of an EngineContext. The mailbox manager supplies the
 * current Mailbox and the server kick, and callListRepository holds the stored call_list rows.
 * Reads turn repository cursors into CallListEntry objects. getCallList also stores its result as
 * the mailbox's cachedCallList under the mailbox lock, and getCachedCallList returns that list
 * without touching the database. Writes prune old rows before inserting and then send a local
 * broadcast, and clearing records the delete time on the mailbox.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.calllog.CallListInterface
import com.cysadex.im.LocalizedPresence
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import java.util.Locale

class CallListInterfaceImpl(private val context: EngineContext) : CallListInterface {
    /**
     * findWorkRequestManager runs before the kick. An AccountException from either call is logged
     * and swallowed, so the caller never sees it.
     */
    override fun fetchCallListFromServer() {
        log.d("fetchCallListFromServer")
        try {
            context.mailboxManager.findWorkRequestManager()
            context.mailboxManager.kick(524289L)
        } catch (e: AccountException) {
            log.w("Account does not exist")
        }
    }

    // Get the call list entries from the database. Also, refresh the presence information for the list.
    override fun getCallList(maxNumber: Int): List<CallListEntry>? =
            getMailbox()?.let { mailbox ->
                // Need to lock here in case another thread is updating the cached version while we
                // read it
                synchronized(mailbox.cachedCallListLock) {
                    // The cache is replaced only when the database returned a list. A null cursor
                    // leaves the previous cache in place, and this method then returns null.
                    getCallListFromDb(maxNumber)?.apply {
                        mailbox.cachedCallList = this
                    }
                }
            }

    /**
     * Returns whatever getCallList last stored, without locking or reading the database. It is
     * null when there is no mailbox or no load has succeeded yet.
     */
    override fun getCachedCallList(): List<CallListEntry>? =
        getMailbox()?.cachedCallList

    override fun clearCallList() {
        log.i("Clear call list")
        // With no mailbox, nothing is deleted and no delete time is recorded.
        val mailbox = getMailbox() ?: return
        // This is the newest stored datetime, so the inclusive delete below removes every row up
        // to and including it. With an empty table it is 0.
        val deleteTimeMillis = context.callListRepository.mostRecentCallListStartTime
        context.callListRepository.removeOutdatedCallListItems(deleteTimeMillis)
        // Tell the mailbox that the call list has been deleted up to this time
        mailbox.updateCallListDeleteTime(deleteTimeMillis)
    }

    override fun addEntryToCallList(values: ContentValues) {

        // The cutoff is one calendar year before now. Rows at or before it are deleted before the
        // new entry is inserted.
        val oneYearBackCalendar = Calendar.getInstance()
        oneYearBackCalendar.add(Calendar.YEAR, -1)
        val oneYearBackMilliseconds = oneYearBackCalendar.timeInMillis

        context.callListRepository.removeOutdatedCallListItems(oneYearBackMilliseconds)
        // The single entry is wrapped in a set because the repository inserts in batches.
        val messages = HashSet<ContentValues>()
        messages.add(values)
        context.callListRepository.addCallListEntries(messages)
        val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_LIST_CHANGED")
        // The engine context is cast to an Android Context for LocalBroadcastManager, so only
        // receivers registered in this process for this action are told.
        LocalBroadcastManager.getInstance(context as Context).sendBroadcast(intent)
    }

    // Get the call list entries from the database, looking up presence for each entry
    private fun getCallListFromDb(maxNumber: Int): List<CallListEntry>? {
        // This stays null when the repository returns no cursor. A cursor with zero rows gives an
        // empty list, and use closes the cursor either way.
        var callLog: MutableList<CallListEntry>? = null
        context.callListRepository.getCallList(maxNumber)?.use { callLogCursor ->
            log.i("Loaded call history from database: " + callLogCursor.count)
            callLog = ArrayList(callLogCursor.count)
            // One cache serves every row of this load, so repeated numbers can reuse presence
            // lookups.
            val presenceCache = HashMap<String, LocalizedPresence>()
            while (callLogCursor.moveToNext()) {
                callLog!!.add(CallListEntry.fromCursor(callLogCursor, presenceCache))
            }
            log.i("Loaded call history and got presence")
        }
        return callLog
    }

    override fun dumpCallList() {
        // A limit of Integer.MAX_VALUE returns every row for the current mailbox.
        val callList = getCallListFromDb(Integer.MAX_VALUE)
        log.i("********************* DUMP CALL LOG BEGIN **********************")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        log.i("Database Call Log (" + callList!!.size + " entries)")
        for (entry in callList) {
            log.i("  " + entry.toString() + "  " + dateFormat.format(entry.date))
        }

        // The cached list is printed separately and can differ from the database rows above it.
        val cachedList = getCachedCallList()
        if (cachedList != null) {
            log.i("Cached Call Log (" + cachedList.size + " entries)")
            for (entry in cachedList) {
                log.i("  " + entry.toString() + "  " + dateFormat.format(entry.date))
            }
        } else {
            log.i("Cached Call Log is null")
        }

        val mostRecentStartTime = context.callListRepository.mostRecentCallListStartTime

        val cv = context.db.mailboxDataContentValues!!
        // last_call_list_clear is read from the mailbox content values as epoch milliseconds and
        // formatted like the other times.
        val lastCallListDelete = cv.getAsLong("last_call_list_clear")!!

        log.i("Most recent start time: $mostRecentStartTime, " + dateFormat.format(mostRecentStartTime))
        log.i("Last delete time:       $lastCallListDelete, " + dateFormat.format(lastCallListDelete))
        log.i("Subscriber timezone:    " + cv.getAsString("timezone"))
        log.i("********************* DUMP CALL LOG END ************************")

    }


    /**
     * A null result means there is no current mailbox, and callers then skip all call-list work.
     */
    private fun getMailbox(): Mailbox? {
        return context.mailboxManager.getMailbox()
    }

    override fun registerCallListObserver() {}

    override fun unregisterCallListObserver() {}

    companion object {
        private val log = Logger(CallListInterfaceImpl::class.java)
    }
}
