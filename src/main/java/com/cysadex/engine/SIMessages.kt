/*
 * Applies a server listing of mailbox messages to the local database, one folder per call. Each
 * listed message is looked up by its server ID. A match is marked seen and its read state,
 * transcription, sender and name are refreshed. A miss is classified as a report, fax, reminder,
 * videomail or voicemail, inserted, and may get a bundled sample audio file copied into the cache.
 * All of this runs under the repository and database locks inside one periodically committed
 * transaction. Afterwards the store is repopulated, analytics are sent, deleteUnseen runs for the
 * folder and a local broadcast announces the change.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDoneException

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.analytics.AnalyticsEvent
import com.cysadex.analytics.AnalyticsParams
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils
import com.cysadex.util.Strings
import com.cysadex.vm.exceptions.AccountException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.ParseException
import java.text.SimpleDateFormat

import org.json.JSONException
import org.json.JSONObject

/**
 * When accountSettings is non-null, its parseDate converts the server's date strings. When it is
 * null, the fixed-pattern formatDate below does.
 */
abstract class SIMessages(
    name: String,
    parameters: SIParameters,
    private val accountSettings: SIAccountSettings?
) : ServiceIndication(name, parameters) {

    /**
     * These are fetched once at construction. processGetData locks messagesRepository first and
     * then db, matching the order the repository's own methods use.
     */
    private val db: MailboxDBAdapter = context.db
    private val messagesRepository: MessagesRepository = context.messagesRepository
    private val reportRecipientsRepository: ReportRecipientsRepository = context.reportRecipientsRepository

    /**
     * Maps the server's speech-to-text status to the flag value stored
     * for the message.
     */
    private fun mapSTTStatus(sttStatus: String): Int {
        // An empty or unrecognised status gives 0. For an existing message, 0 skips updateSTT, so
        // the stored transcription status is left alone.
        return when (sttStatus) {
            "available" -> 1
            "failed" -> 2
            "tooshort" -> 3
            "pending" -> 4
            else -> 0
        }
    }

    /**
     * Any non-zero result makes processGetData store the message as a report (type 1). An empty or
     * other value gives 0, which means not a report.
     */
    private fun mapReportType(reportType: String): Int {
        return when (reportType) {
            "Delivery" -> 1
            "Read" -> 2
            else -> 0
        }
    }

    /**
     * Missing or unrecognised types, including the empty string from optString, map to 3.
     */
    private fun mapCalledNumberType(type: String): Int {
        return when (type) {
            "Landline" -> 0
            "Wireless" -> 1
            "Fax" -> 2
            else -> 3
        }
    }

    /**
     * Converts each report recipient's Status. Anything outside the six known values,
     * case-sensitive, maps to 6.
     */
    private fun mapStatus(status: String): Int {
        return when (status) {
            "Delay" -> 0
            "Deleted" -> 1
            "Delivery" -> 2
            "Nondelivery" -> 3
            "Read" -> 4
            "Relay" -> 5
            else -> 6
        }
    }

    /**
     * JSONExceptions from required fields outside the report block propagate to the caller. The
     * finally block still ends the open transaction, and the cleanup, analytics and broadcast
     * steps are skipped.
     */
    @Throws(JSONException::class)
    override fun processGetData(
        data: JSONObject,
        objectIdentity: JSONObject?,
        lastObject: Boolean
    ) {
        val messages = data.getJSONArray("array")
        val count = messages.length()
        log.i("Sync found $count messages")
        // The comparison with TRASH is exact and case-sensitive. For example, "trash" or a missing
        // folder field leaves folder at 1, and only "Trash" gives 2.
        var folder = 1
        if (objectIdentity != null) {
            log.i("ObjectIdentity $objectIdentity")
            folder = if (TRASH == objectIdentity.optString("folder")) {
                2
            } else {
                1
            }
        }

        // The same ContentValues object is reused for every message, so each branch clears it
        // before filling it. Analytics events are only collected here and sent after the database
        // work.
        val events = ArrayList<AnalyticsEvent>()
        val values = ContentValues()
        try {
            // Synchronize database access for consistency across the table updates. The
            // repository's lock is taken first, as its own methods take it before a transaction.
            synchronized(messagesRepository) { synchronized(db) {
                db.beginTransaction()
                // The notification preference is read once per sync and passed to every
                // existing-message notification check.
                val notifyMeWhen = db.getNotifyMeWhen(mailboxId).toInt()
                // Periodically commit and reopen the transaction.
                var reopenTransactionIn = 0
                for (i in 0 until count) {
                    val msg = messages.getJSONObject(i)
                    // The post-increment means the first commit happens before message 31, after
                    // 31 messages (0 to 30). After the reset, the counter goes 0..31 again, so
                    // later commits fall before messages 63, 95 and so on, every 32 messages.
                    if (reopenTransactionIn++ > 30) {
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        db.beginTransaction()
                        reopenTransactionIn = 0
                    }

                    // Look for a local message with the same CommPortal ID. If there
                    // is one, update its seen flag, read state, speech-to-text and
                    // sender details from the server's copy.
                    val commPortalId = msg.getString("Id")
                    val simpleSttText = msg.optString("SimpleTranscriptionText")
                    val richSttText = msg.optString("RichTranscriptionText")
                    val sttStatus = msg.optString("TranscriptionStatus")
                    val read = msg.getBoolean("Read")
                    val sttFlag = mapSTTStatus(sttStatus)
                    val audioFileName = msg.optString("audioFile")
                    try {
                        if (log.isLoggingVerbose()) {
                            log.v("CommPortal msg seen: $commPortalId in folder $folder")
                        }
                        // When no local row exists, the lookup surfaces as SQLiteDoneException.
                        // The catch below treats that as a new message.
                        val messageId =
                            messagesRepository.getMsgByCommPortalID(folder, commPortalId)
                        values.clear()
                        // Setting seen on every matched row comes before the deleteUnseen call for
                        // the folder after the loop.
                        values.put("seen", 1)
                        messagesRepository.updateMessage(messageId, values)
                        // This runs with the server's read value before maybeUpdateRead changes
                        // the local read state.
                        messagesRepository.maybeCauseMessageNotification(messageId, notifyMeWhen.toLong(), read)
                        // If the server now has a speech-to-text status, pass it on.
                        if (sttFlag != 0) {
                            log.v("Got non-default STT flag")
                            messagesRepository.updateSTT(
                                messageId,
                                sttFlag,
                                simpleSttText,
                                richSttText
                            )
                        }
                        messagesRepository.maybeUpdateRead(messageId, read)
                        messagesRepository.updateSenderIfChanged(
                            messageId,
                            msg.optString("From")
                        )
                        // optString yields an empty string for absent fields, so a missing
                        // transcription or name is passed on as "" rather than skipped.
                        messagesRepository.updateMessageIfChanged(
                            messageId,
                            "text",
                            simpleSttText
                        )
                        messagesRepository.updateMessageIfChanged(
                            messageId,
                            "rich_text",
                            richSttText
                        )
                        messagesRepository.updateMessageIfChanged(
                            messageId,
                            "cp_contact_name",
                            msg.optString("Name")
                        )
                    } catch (ignore: SQLiteDoneException) {
                        // No local message with this CommPortal ID, so add it.
                        var msgType = msg.optString("Type")
                        // Only an empty Type is overridden. A message with a non-empty Type keeps
                        // it even if it has Pages.
                        if (msgType.isEmpty() && msg.has("Pages")) {
                            // A message without a Type field but with a Pages
                            // field is a fax
                            msgType = "fax"
                        }
                        /*
                         * Supported Messages:
                         *  Voicemail, videomail, fax, system message, report
                         * Unsupported Messages:
                         *  Emails
                         */
                        if ("email".equals(msgType, ignoreCase = true)) {
                            log.v("Message is an email $ignore, ignore")
                        } else {
                            log.d("JSON indicates that there is a new message $ignore")
                            // This clear is needed because values still holds entries from the
                            // previous message's update or insert.
                            values.clear()
                            values.put("mailbox_id", mailboxId)
                            values.put("read", read)
                            values.put("text", simpleSttText)
                            values.put("rich_text", richSttText)
                            values.put("transcription_status", sttFlag)
                            values.put("commportal_id", commPortalId)
                            values.put("folder", folder)
                            // messageType holds ReportType here and is later overwritten with
                            // SystemMessageType in the non-fax branch.
                            var messageType = msg.optString("ReportType")
                            val reportFlag = mapReportType(messageType)
                            var name = msg.optString("Name")
                            if (name.isEmpty()) {
                                // if it's missing try Friendly Name
                                log.d("No name - look for friendly name")
                                name = msg.optString("FriendlyName")
                            }

                            values.put(
                                "cp_contact_name",
                                name
                            )
                            // Urgent and Private are required. A missing one throws JSONException
                            // out of the whole method.
                            val urgent = msg.getBoolean("Urgent")
                            values.put(
                                "urgent",
                                urgent
                            )
                            val private = msg.getBoolean("Private")
                            values.put(
                                "private",
                                private
                            )
                            if (accountSettings != null) {
                                val receivedFromServer = msg.getString("Received")
                                values.put("date", accountSettings.parseDate(receivedFromServer))
                            } else {
                                // Set the received date value from the received time.
                                // It is possible to have an empty Received field
                                // if so this formatting will return 0.
                                var receivedFromServer = msg.getString("Received")
                                // formatDate returns 0 for an empty or unparseable Received value,
                                // so date becomes 0.
                                var received = formatDate(receivedFromServer);
                                values.put("date", received)
                            }
                            val type: Int
                            // The checks run in priority order: report (1) wins over fax (2), and
                            // only the remainder becomes reminder (3), videomail (4) or voicemail
                            // (0).
                            if (reportFlag != 0) {
                                log.d("this as a report")
                                type = 1
                                values.put("type", type)
                                values.put("report_type", reportFlag)
                                if (reportFlag == 2) {
                                    events.add(AnalyticsEvent("Incoming read report"))
                                } else if (reportFlag == 1) {
                                    events.add(AnalyticsEvent("Incoming delivery report"))
                                }
                            } else if ("fax".equals(
                                    msgType,
                                    ignoreCase = true
                                )
                            ) {
                                log.d("this as a fax")
                                type = 2
                                values.put("type", type)
                                // A fax without Pages gets 0 pages both in the row and in the
                                // analytics event.
                                val pages = msg.optInt("Pages", 0)
                                values.put("pages", pages)

                                val params = AnalyticsParams(1)
                                params.put("Pages", pages)
                                events.add(AnalyticsEvent("Incoming fax", params))
                            } else {
                                // It's a voicemail, videomail, or system message.
                                messageType = msg.optString("SystemMessageType")
                                // Duration is required and arrives in milliseconds. Integer
                                // division truncates it, so 4500 becomes 4 seconds.
                                val duration = msg.getInt("Duration") / 1000
                                values.put("duration", duration)

                                val params = AnalyticsParams(4)
                                params.put("Private", private)
                                params.put("Urgent", urgent)
                                params.put(
                                    "Transcription",
                                    !(Strings.isEmpty(simpleSttText) && Strings.isEmpty(richSttText))
                                )
                                params.put("Duration", duration)

                                // A non-empty SystemMessageType marks a system message, and only
                                // MissedReminder is stored.
                                if (messageType.isNotEmpty()) {
                                    log.d("This as a system message")
                                    if ("MissedReminder" == messageType) {
                                        type = 3
                                        values.put("type", type)
                                        var rsmString: String? = null
                                        if (msg.optString("ReminderDatetime").isNotEmpty()) {
                                            rsmString = msg.optString("ReminderDatetime")
                                            // Without accountSettings, formatDate is used, which
                                            // gives 0 for an unparseable string.
                                            val reminderTime = accountSettings?.parseDate(rsmString)?: formatDate(rsmString)
                                            values.put(
                                                "reminder_time",
                                                reminderTime
                                            )
                                        } else {
                                            // No reminder date from the server, so use the
                                            // received date.
                                            val dateValue =
                                                values.getAsLong("date")
                                            values.put(
                                                "reminder_time",
                                                dateValue
                                            )
                                        }
                                        events.add(AnalyticsEvent("Incoming reminder", params))
                                    } else {
                                        log.w("Unexpected sys msg type $messageType")
                                        // This skips to the next message without inserting a row
                                        // or recording an event. Because synchronized is inline,
                                        // continue still targets the for loop.
                                        continue
                                    }
                                } else {
                                    log.d("not system message")
                                    // HasVideo defaults to false, so a message without it is
                                    // stored as a voicemail.
                                    if (msg.optBoolean("HasVideo", false)) {
                                        log.d("is a video")
                                        type = 4
                                        values.put(
                                            "type",
                                            type
                                        )
                                        events.add(AnalyticsEvent("Incoming videomail", params))
                                    } else {
                                        log.d("must be a voicemail")
                                        type = 0
                                        values.put(
                                            "type",
                                            type
                                        )
                                        events.add(AnalyticsEvent("Incoming voicemail", params))
                                    }
                                }
                            }
                            val calledNumberType = msg.optString("CalledNumberType")
                            values.put(
                                "called_number_type",
                                mapCalledNumberType(calledNumberType)
                            )
                            // A bundled audio file means the body is already available locally
                            if (audioFileName.isNotEmpty()) {
                                values.put("body_downloaded", 1)
                                values.put("body_location", 0)
                            }

                            var msgId: Long
                            val from = msg.optString("From")
                            // Reports open a second transaction inside the outer one, so the
                            // message and its recipients are written as one unit.
                            if (reportFlag != 0) {
                                log.d("is a report")
                                // Add the report and its recipient details in one transaction.
                                db.beginTransaction()
                                try {
                                    msgId = messagesRepository.addMessage(values, from)
                                    if (audioFileName.isNotEmpty()) {
                                        copyAssets(msgId, audioFileName)
                                    }
                                    // A missing ReportRecipients array throws JSONException, which
                                    // is caught below, so the report row stays with no recipients.
                                    val reportRecipients = msg.getJSONArray("ReportRecipients")
                                    val reportRecipientsLength = reportRecipients.length()
                                    for (j in 0 until reportRecipientsLength) {
                                        // Each entry must be a JSON object. Any other entry fails
                                        // the non-null assertion with an exception the
                                        // JSONException handler does not catch.
                                        val recipient = (reportRecipients.get(j) as? JSONObject)!!
                                        var address = recipient.optString("Address")
                                        // optString returns an empty string when Address is
                                        // absent, which triggers the EmailAddress fallback. If
                                        // both are missing, an empty address is stored.
                                        if (address.isEmpty()) {
                                            // If the recipient was an Email Recipient,
                                            // their address may be stored in the 'EmailAddress'
                                            // field, so use that instead.
                                            address = recipient.optString("EmailAddress")
                                        }
                                        reportRecipientsRepository.addMsgRecipient(
                                            msgId,
                                            address,
                                            mapStatus(recipient.getString("Status"))
                                        )
                                    }
                                    db.setTransactionSuccessful()
                                } catch (e: JSONException) {
                                    // A badly formed report keeps whatever was added
                                    // before the error.
                                    log.d("Ignore JSONException: $e");
                                    // Marking success here commits everything added before the
                                    // error instead of discarding it.
                                    db.setTransactionSuccessful()
                                } finally {
                                    // The nested transaction is ended on every path, including
                                    // exceptions other than JSONException that propagate outward.
                                    db.endTransaction()
                                }
                            } else {
                                msgId = messagesRepository.addMessage(values, from)
                                if (audioFileName.isNotEmpty()) {
                                    copyAssets(msgId, audioFileName)
                                }
                            }
                        }
                    }
                }
                // This commits the last batch of up to 32 messages. Without it, the endTransaction
                // in finally would not mark that batch successful.
                db.setTransactionSuccessful()
                log.d("Update successful")
            } }
        } finally {
            db.endTransaction()
        }

        try {
            // This runs after the locks are released. An AccountException is only logged, so
            // analytics, cleanup and the broadcast still happen.
            context.mailboxManager.cosOptions.rePopulateStore()
        } catch (e: AccountException) {
            log.exception("Failed to repopulate store", e)
        }

        // Events go out only once the database work has succeeded; an earlier exception discards
        // them.
        AnalyticsAgent.logEvents(events)

        // Cleanup the database.
        // Delete messages no longer on the server.
        messagesRepository.deleteUnseen(folder)
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app process get the list-changed notice.
        val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGE_LIST_CHANGED")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The pattern is parsed in the default locale and time zone. A new formatter is built per call
     * rather than shared. Any ParseException, for example from an empty string, is logged and
     * turned into 0.
     */
    private fun formatDate(date: String): Long {
        val simpleDateFormat =
            SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        try {
            val receivedDate = simpleDateFormat.parse(date)
            return receivedDate!!.time
        } catch (e: ParseException) {
            log.e(e.toString())
            return 0L;
        }
    }

    /**
     * Copy the sample audio file for a message from assets to the mailbox's cache dir
     */
    private fun copyAssets(msgId: Long, audioFile: String) {
        val assetManager = context.assets
        var inputStream: InputStream? = null
        var out: OutputStream? = null
        val filename = "samples" + File.separator + audioFile
        val copyAudioFile = msgId.toString() + ".wav"
        val cacheDir = context.cacheDir
        val cacheDirPath = cacheDir.path + File.separator + mailboxNumber
        try {
            val newDir = File(cacheDirPath)
            // mkdir creates only the mailbox folder, relying on the cache directory returned by
            // the context.
            if (!newDir.exists() && newDir.mkdir()) {
                log.i("Folder created")
            } else {
                log.i("Folder creating failed")
            }
            inputStream = assetManager.open(filename)
            out = FileOutputStream(File(cacheDirPath, copyAudioFile))
            copyFile(inputStream, out)
            log.i("Copied asset file: $filename $copyAudioFile $cacheDirPath")
        } catch (e: IOException) {
            log.w("Failed to copy asset file: $filename $copyAudioFile $cacheDirPath, $e")
        } finally {
            // Both streams are closed here even when opening the asset or the output file failed
            // and left one of them null.
            CloseableUtils.safeClose(inputStream)
            CloseableUtils.safeClose(out)
        }
    }

    @Throws(IOException::class)
    private fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
        // This copies in 1 KB chunks until read returns -1. It neither flushes nor closes the
        // streams, leaving that to the caller's finally block.
        val buffer = ByteArray(1024)
        var read: Int
        while (true) {
            read = inputStream.read(buffer)
            if (read == -1) break
            outputStream.write(buffer, 0, read)
        }
    }

    companion object {
        private val log = Logger(SIMessages::class.java)

        const val SI_MESSAGES_NAME = "SubscriberAllMessages"

        /**
         * processGetData compares only TRASH. Every other folder value, including this one, leads
         * to folder 1.
         */
        const val INBOX = "inbox"
        const val TRASH = "Trash"
    }
}
