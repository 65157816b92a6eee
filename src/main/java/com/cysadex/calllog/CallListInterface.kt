package com.cysadex.calllog

import android.content.ContentValues

import com.cysadex.engine.CallListEntry

/**
 * The interface for call history handler implementations
 */
interface CallListInterface {

    /**
     * Get a list of the most recent call list entries.
     * @param maxNumber The maximum number of entries to get from the call history
     */
    fun getCallList(maxNumber: Int): List<CallListEntry>?

    /**
     * Unlike getCallList, this takes no limit on the number of entries.
     */
    fun getCachedCallList(): List<CallListEntry>?

    fun fetchCallListFromServer()

    fun registerCallListObserver()

    fun unregisterCallListObserver()

    /**
     * Adds an entry to the call list.
     */
    fun addEntryToCallList(values: ContentValues)

    /**
     * Clears all entries from the call list.
     */
    fun clearCallList()

    /**
     * Write the entire Call List to the log.
     */
    fun dumpCallList()
}
