package com.cysadex.engine

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.TimeUtils
import com.cysadex.log.Logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Handles the call-list service indication; onlyUseCFSList only picks which indication name is
 * requested. Each get replaces local entries and adds server entries newer than those already
 * stored.
 */
class SICallList(parameters: SIParameters, onlyUseCFSList: Boolean) : ServiceIndication(
    if (onlyUseCFSList) SI_NAME_CFS else SI_NAME_ALL,
    parameters
), KoinComponent {
    
    private val db = context.db

    private val callListRepository = context.callListRepository

    private val phoneNumbers: PhoneNumbers by inject()

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.i("Extracting call history from JSON")
        if (log.isLoggingDebug()) {
            log.d(data.toString())
        }
        var mailboxData = db.mailboxDataContentValues

        // Locale.US keeps month abbreviations such as "Mar" parseable on any device locale; "kk"
        // is the 1-24 hour field, e.g. "05 Mar 21 14:07:09".
        val dateFormat = SimpleDateFormat("dd MMM yy kk:mm:ss", Locale.US)
        // Server times are read in the mailbox's timezone, not the device's; this throws if no
        // mailbox data exists.
        dateFormat.timeZone = TimeZone.getTimeZone(mailboxData!!.getAsString("timezone"))

        // Throws if the mailbox has no last_call_list_clear value.
        val lastCallListClear = mailboxData.getAsLong("last_call_list_clear")!!

        // Remove the local call list entries, then add the entries from this get.
        callListRepository.removeLocalCallListItems()

        // Mapping of the entry itemz in the server response to the corresponding entryType.
        val entryTypeMap = HashMap<String, Int>().apply {
            put(JSON_ANSWERED_CALLS, ENTRY_TYPE_ANSWERED)
            put(JSON_DIALED_CALLS, ENTRY_TYPE_DIALED)
            put(JSON_MISSED_CALLS, ENTRY_TYPE_MISSED)
            put(JSON_REJECTED_CALLS, ENTRY_TYPE_REJECTED)
        }

        // Set of the server call log entries to add
        val existingCallLogs = HashSet<ContentValues>()

        // Read after local entries are removed, so only entries still in the repository set the
        // cutoff.
        val lastCallEntryEndTime = getLastCallListEntryEndTime()

        // Track how many entries we've seen (used just for logging)
        var totalCalls = 0

        // Add each call list entry into the DB
        for (fromResponseCalledType in entryTypeMap.keys) {
            if (!data.has(fromResponseCalledType))
                continue

            try {
                val callListEntries = data.getJSONObject(fromResponseCalledType).getJSONArray(JSON_CALL_TAG)
                val numEntries = callListEntries.length()

                for (i in 0 until numEntries) {
                    totalCalls++
                    var parseException: ParseException? = null

                    val entry = callListEntries.getJSONObject(i)

                    // A missing duration counts as zero, so end time equals start time.
                    val duration = TimeUtils.convertHHMMSSToMillis(entry.optString(JSON_DURATION, "00:00:00"))
                    val callListDateTime = entry.getString(JSON_DATETIME)

                    // parse the date at which the call happened
                    var createdTime: Long = 0
                    try {
                        val timeInLocalFormat = dateFormat.parse(callListDateTime)
                        createdTime = timeInLocalFormat!!.time
                    } catch (pe: ParseException) {
                        parseException = pe
                    }

                    // If we couldn't read the data time, don't save it. Log an error but add all
                    // of the other entries.
                    if (parseException != null) {
                        log.exception("Exception parsing call list entry", parseException)
                        continue
                    }

                    // Skip entries that ended before the latest stored entry
                    val endTime = createdTime + duration
                    // Example: start 1_000 plus duration 60_000 gives end 61_000; if the latest
                    // stored end is also 61_000, the entry is skipped, as ties count as already
                    // seen.
                    if (endTime <= lastCallEntryEndTime) {
                        // We've seen this entry previously so skip over it.
                        continue
                    }
                    // An entry starting exactly at the clear time is dropped too.
                    if (createdTime > lastCallListClear) {
                        // Only include calls with a last modify time > last_cl_clear (so we don't
                        // display call list entries from the server when the user has deliberately
                        // cleared the call list).

                        // DN could be broken international number
                        var number = entry.optString(JSON_DIRECTORY_NUMBER)
                        number = phoneNumbers.maybeFixBrokenInternationalisedNumber(number)

                        // Capacity matches the eight columns put below.
                        val values = ContentValues(8)
                        values.put("mailbox_id", mailboxId)
                        values.put("dn_dial", phoneNumbers.formatNumberToStore(number))
                        values.put("cp_name", entry.optString(JSON_NAME))
                        values.put("cp_message_id", entry.optString(JSON_MESSAGEUID))
                        values.put("datetime", createdTime)
                        values.put("duration", duration)
                        values.put("type", entryTypeMap[fromResponseCalledType])
                        values.put("is_server", 1)

                        // All server-provided call logs should go into a temporary set
                        // that will be added to the database later.
                        // All incoming call logs in the set that match an outgoing log will be
                        // removed from the set of new server call logs.
                        if (!checkForCTDDuplicates(existingCallLogs, values)) {
                            existingCallLogs.add(values)
                        }
                    }
                }
            } catch (e: JSONException) {
                // Only this section is abandoned; entries it added before the error stay in the
                // set and later sections still run.
                log.e("Error parsing JSON for " + fromResponseCalledType + ": " + e)
            }
        }

        // Remove call logs which are older than a year
        removeYearOldCalls()

        callListRepository.addCallListEntries(existingCallLogs)

        log.i("Call list has changed - broadcast, new entries: ${existingCallLogs.size}")
        val callListChanged = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_LIST_CHANGED")
        // Sent even when no new entries were added.
        LocalBroadcastManager.getInstance(context as Context).sendBroadcast(callListChanged)

        log.i("Extracted call history from JSON, entries: " + totalCalls)
    }

    /**
     *  Check whether a new call log entry is a false copy of a warm transfer
     *  or a two stage call transfer.
     *  If the new entry is a copy of the warm transfer, it will not be inserted
     *  into the database.
     *  If there is an existing incoming entry that matches an outbound entry,
     *  that existing entry will be removed.
     */
    private fun checkForCTDDuplicates(existingCallLogs: HashSet<ContentValues>,
                                      newCallLog: ContentValues): Boolean {
        log.d("checkForCTDDuplicates")
        val newCallLogType = (newCallLog.get("type") as? Int)!!
        val newCallLogPartyDN: String? = newCallLog.get("dn_dial") as? String

        // Missed and rejected calls are never treated as duplicates, and neither is an entry with
        // no number.
        if ((newCallLogType != ENTRY_TYPE_ANSWERED
                        && newCallLogType != ENTRY_TYPE_DIALED)
                || newCallLogPartyDN == null || newCallLogPartyDN.isEmpty()) {
            // We can only tell whether the call is a duplicate if it is an incoming or outgoing
            // call with a non-null DN.
            return false
        }

        var possibleDuplicate = false
        val newCallLogTime = (newCallLog.get("datetime") as? Long)!!
        val newCallLogDuration = (newCallLog.get("duration") as? Int)!!
        val newCallLogEndTime = newCallLogTime + newCallLogDuration

        log.d("new call type = $newCallLogType start = $newCallLogTime, duration = $newCallLogDuration, end = $newCallLogEndTime")

        val oldEntriesIt = existingCallLogs.iterator()
        // Find old entries for the same number as the 'newCallLog'
        while (oldEntriesIt.hasNext()) {
            val oldEntry = oldEntriesIt.next()
            val oldEntryPartyDN = (oldEntry.get("dn_dial") as? String)!!
            if (newCallLogPartyDN != oldEntryPartyDN) {
                continue
            }

            val oldEntryType = (oldEntry.get("type") as? Int)!!
            val oldEntryTime = (oldEntry.get("datetime") as? Long)!!
            val oldEntryDuration = (oldEntry.get("duration") as? Int)!!
            val oldEntryEndTime = oldEntryTime + oldEntryDuration

            log.d("old call type = $oldEntryType start = $oldEntryTime, duration = $oldEntryDuration, end = $oldEntryEndTime")

            // Example: ends of 10_000 and 11_500 differ by 1_500 ms, within 2_000, so they match.
            // Otherwise they match only if one call has zero duration and starts strictly inside
            // the other.
            val timeDiff = Math.abs(newCallLogEndTime - oldEntryEndTime)
            val timeEpsilon = 2000 // 2 seconds
            if (timeDiff > timeEpsilon &&
                    // Otherwise check whether there is an intersection between the two calls
                    // by checking the start and end times.
                    !((oldEntryDuration == 0 &&
                            // Check that the start time of the old call happens inside the
                            // duration of the new one.
                            (oldEntryTime > newCallLogTime && oldEntryTime < newCallLogEndTime)) ||
                            (newCallLogDuration == 0 &&
                                    // Check that the start time of the new call happens inside
                                    // the duration of the old one.
                                    (newCallLogTime > oldEntryTime && newCallLogTime < oldEntryEndTime)))) {
                // The times of the two entries are not similar. Leave these entries alone and
                // continue looking for similar entries.
                continue
            }

            // We have a match for the number and times.
            log.d("Call log " + oldEntry.get("cp_message_id")
                    + " matches call log " + newCallLog.get("cp_message_id")
                    + " for DN and end time")

            // Answered-new against dialed-old drops the new entry; dialed-new against answered-old
            // drops the old one. Same-type matches change nothing, and the scan continues, so
            // several old entries can go.
            if (newCallLogType == ENTRY_TYPE_ANSWERED &&
                    oldEntryType == ENTRY_TYPE_DIALED) {
                // We found a duplicate so don't record the new incoming call as it making 2 calls.
                log.i("Don't log incoming call - it's a CTD duplicate")
                possibleDuplicate = true
            } else if (newCallLogType == ENTRY_TYPE_DIALED &&
                    oldEntryType == ENTRY_TYPE_ANSWERED) {
                // We found a duplicate incoming call with the outgoing call so remove it
                log.i("Delete incoming call log - it's a CTD duplicate")
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the scan.
                oldEntriesIt.remove()
            }
        }

        return possibleDuplicate
    }

    private fun removeYearOldCalls() {
        val twelveMonthsAgo = Calendar.getInstance()
        twelveMonthsAgo.add(Calendar.YEAR, -1)

        val timeTwelveMonthsAgo = twelveMonthsAgo.getTimeInMillis()
        callListRepository.removeOutdatedCallListItems(timeTwelveMonthsAgo)
    }

    private fun getLastCallListEntryEndTime(): Long {
        var lastEntryTime: Long = 0
        // Int.MAX_VALUE asks for every entry. With a null or empty cursor the result is 0, so
        // every parsed entry passes the end-time filter.
        callListRepository.getCallList(Int.MAX_VALUE)?.use { cursor ->

            if (cursor.moveToFirst()) {

                val datetimeColumnIndex = cursor.getColumnIndex("datetime")
                val durationColumnIndex = cursor.getColumnIndex("duration")

                do {
                    val entryEndTime = cursor.getLong(datetimeColumnIndex) +
                            cursor.getLong(durationColumnIndex)

                    if (entryEndTime > lastEntryTime) {
                        lastEntryTime = entryEndTime
                    }
                } while (cursor.moveToNext())

            }
        }
        return lastEntryTime
    }

    companion object {
        private val log = Logger(SICallList::class.java)
        private const val SI_NAME_ALL = "CallList"
        private const val SI_NAME_CFS = "Meta_Subscriber_CallLists"

        private const val JSON_ANSWERED_CALLS = "AnsweredCalls"
        private const val JSON_DIALED_CALLS = "DialedCalls"
        private const val JSON_MISSED_CALLS = "MissedCalls"
        private const val JSON_REJECTED_CALLS = "RejectedCalls"
        private const val JSON_CALL_TAG = "Call"
        private const val JSON_DURATION = "Duration"
        private const val JSON_DATETIME = "DateTime"
        private const val JSON_DIRECTORY_NUMBER = "DirectoryNumber"
        private const val JSON_NAME = "Name"
        private const val JSON_MESSAGEUID = "MessageUID"

        private const val ENTRY_TYPE_ANSWERED = 1
        private const val ENTRY_TYPE_DIALED = 2
        private const val ENTRY_TYPE_MISSED = 3
        private const val ENTRY_TYPE_REJECTED = 4
    }
}
