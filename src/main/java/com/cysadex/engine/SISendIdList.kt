package com.cysadex.engine

import android.database.Cursor

import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

/**
 * Base for SIs whose body is a JSON array of message IDs read from a cursor. msgIds stays null
 * whenever there is nothing to send.
 */
abstract class SISendIdList : ServiceIndicationToSend {
    private var msgIds: String? = null

    constructor(datatype: DatatypesToSend) : super(datatype)

    constructor(datatype: DatatypesToSend, parameters: String) : super(datatype, parameters)

    /**
     * Add all message IDs to the SI.  It is up to the inheriting class to GET the cursor and SQL
     * which gives the right message IDs to use.
     *
     * @param cpidList Cursor to use to get CPIDs from
     * @param siList   List of Service Indications to add to and return
     */
    fun addWork(cpidList: Cursor?, siList: ArrayList<ServiceIndicationToSend>) {
        try {
            if (isSupportedByServer() && cpidList != null) {
                val idsString = StringBuilder()

                // Construct a JSON string (comma separated IDs in quotes)
                val verbose = log.isLoggingVerbose()
                if (verbose) log.v("Columns: ${cpidList.columnNames}")
                if (verbose) log.v("Acting on ${cpidList.count} messages")

                // Go through message CPIDs
                cpidList.moveToFirst()
                while (!cpidList.isAfterLast) {
                    // Column 0 is read as the CPID, so the subclass's query must select the CPID
                    // first.
                    val cpid = cpidList.getString(0)
                    if (verbose) log.v("Acting on message CPID: $cpid")

                    // Add CPID formatted as a JSON string ("<cpid>")
                    idsString.append("\"").append(cpid).append("\"")

                    // Comma separate IDs except for end of the list
                    if (!cpidList.isLast) idsString.append(",")

                    cpidList.moveToNext()
                }

                // If we haven't added any Ids, we haven't got anything to do - reset msgIds so later we know there's nothing to do
                if (idsString.isEmpty()) {
                    msgIds = null
                } else {
                    // We've got all the CPIDs to send - save them
                    msgIds = idsString.toString()
                    log.d("$name for IDs $msgIds")
                    siList.add(this)
                }
            } else {
                msgIds = null
            }
        } finally {
            // This runs on every path, so the cursor is closed here and callers must not use it
            // afterwards.
            CloseableUtils.safeClose(cpidList)
        }
    }

    fun isWorkToDo(): Boolean {
        log.d("isWorkToDo")
        return !msgIds.isNullOrEmpty()
    }

    override fun getInnerPostData(): String {
        // Wraps the saved list as a JSON array, e.g. ["a","b"].
        return "[$msgIds]"
    }

    companion object {
        private val log = Logger(SISendIdList::class.java)
    }
}
