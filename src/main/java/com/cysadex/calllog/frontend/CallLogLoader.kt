/*
 * Loads up to maxNumber call history entries off the main thread from the given call list
 * interface, or returns null when none was supplied.
 */
package com.cysadex.calllog.frontend

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

import com.cysadex.calllog.CallListInterface
import com.cysadex.engine.CallListEntry
import com.cysadex.log.Logger

class CallLogLoader(context: Context,
                    private val callListInterface: CallListInterface?,
                    private var maxNumber: Int) : AsyncTaskLoader<List<CallListEntry>>(context) {

    companion object {
        private val log = Logger(CallLogLoader::class.java)
    }

    override fun loadInBackground(): List<CallListEntry>? {
        return if (callListInterface != null) {
            log.i("Loading call history")
            callListInterface.getCallList(maxNumber)
        } else {
            null
        }
    }

    override fun onStartLoading() {
        log.i("onStartLoading forceLoad")
        super.onStartLoading()
        // Forces a fresh query on every start, so results are never served from a previous load.
        forceLoad()
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
    }

    /**
     * Takes effect on the next load only and does not start one itself.
     */
    fun setMaxNumber(max: Int) {
        maxNumber = max
    }
}
