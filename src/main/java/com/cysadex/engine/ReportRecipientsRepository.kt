package com.cysadex.engine

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.cysadex.common.ManagedCursor
import com.cysadex.common.PhoneNumbers
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/* Data repository for the report recipients table, which is used to store the status of messages sent to a text message recipient.*/
class ReportRecipientsRepository(private val dbAdapter : MailboxDBAdapter) : KoinComponent {

    private val db: SQLiteDatabase
        get() = dbAdapter.db

    private val phoneNumbers: PhoneNumbers by inject()

    companion object {
        // The raw query string used in getMsgRecipients().  It is initialized when the first
        // repository is created.
        private lateinit var reportRecipientsRawQueryString: String

        // This is set only after the query string has been assigned, so true means
        // getMsgRecipients() can read it.
        private var queryStringsInitialized = false

        private val log = Logger(ReportRecipientsRepository::class.java)

        private fun initQueryStrings() {
            if (!queryStringsInitialized) {
                reportRecipientsRawQueryString = getReportRecipientsRawQueryString()
                queryStringsInitialized = true
            }
        }

        // Produces "SELECT <reportRecipientsListViewCols> FROM report_recipients WHERE
        // report_recipients.message=?". The single ? is bound to the message id.
        private fun getReportRecipientsRawQueryString(): String {

            val queryStr = StringBuilder()
            queryStr.append("SELECT ")
            val appender = MailboxDBAdapter.Appender("report_recipients")
            MailboxDBAdapter.join(queryStr, MailboxDBHelper.reportRecipientsListViewCols, appender)
            queryStr.append(" FROM report_recipients")
            queryStr.append(" WHERE report_recipients.message=?")
            return queryStr.toString()
        }
    }

    /**
     * Every new instance calls this, but the string is built only once per process.
     */
    init {
        initQueryStrings()
    }

    /**
     * Adds a row in the report recipients table for a particular message and
     * recipient.
     */
    @Synchronized
    fun addMsgRecipient(msgId: Long, address: String?, status: Int) {

        log.d("New recipient, msg $msgId for $address status $status")

        // add the required row to the recipients table.
        val values = ContentValues(3)
        values.put("message", msgId)
        values.put("status", status)

        // The insert is committed only if setTransactionSuccessful() is reached. An exception
        // before that rolls it back in endTransaction().
        db.beginTransaction()
        try
        {
            // Only set the dial and display numbers when an address is given.
            if (!address.isNullOrEmpty()) {
                values.put("dial_number",
                           phoneNumbers.formatNumberToStore(address))
                values.put("display_number",
                           phoneNumbers.formatNumberToDisplay(address))
            }
            // For a null or empty address, the row holds only message and status. The number
            // columns get their database defaults.
            db.insert("report_recipients", null, values)
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }
    }

    /**
     * Returns a cursor over the rows in the report recipients table for a message,
     * using the raw query string.
     * @param   msgId   id of the message in the database
     * @return  Cursor containing the report recipients of the message
     */
    fun getMsgRecipients(msgId: Long): Cursor? {

        // rawQuery takes only String arguments, so msgId is bound in its decimal string form.
        return ManagedCursor.rawQuery(db, reportRecipientsRawQueryString,
                arrayOf(msgId.toString()))
    }

}
