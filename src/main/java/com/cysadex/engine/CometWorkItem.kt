package com.cysadex.engine

import android.os.SystemClock

import com.cysadex.analytics.AnalyticsAgent

import java.io.IOException

import org.json.JSONObject

// Maximum time allowed since the last good comet request before resubscribing
private const val MAX_TIME_WITHOUT_COMET: Long = 60000

// Time after the last good comet request at which the service state is
// treated as out of date, unless a request is still outstanding
private const val DISABLED_TIME: Int = 2000

/*
 * For simple CommPortal work items that need to subscribe to a particular
 * event in the CP Event Stream.
 */
abstract class CometWorkItem(parameters: WorkItemParameters,
                                      name: String,
                                      flag: Long) :
        CometSyncWorkItem(parameters, name, flag)
{
    // Whether this item is subscribed to the event stream.
    protected var subscribed: Boolean = false

    // Indicates that there is a subscribed request in progress.
    private var outstanding: Boolean = false

    // Time of the SystemClock last time this item retrieved a response from the
    // event stream.
    private var lastGoodRequestTimestamp: Long = 0

    private val requestDiscovery: CometRequestDiscovery = CometRequestDiscovery(parameters.context)
    private val cometStats: RequestStatistics = RequestStatistics.getRequestStatsInstance(
            parameters.mailboxNumber)

    @Throws(IOException::class, VVMException::class)
    override fun doWork(): Long
    {
        if (isThereWorkToDo())
        {
            // Uses elapsedRealtime, so changes to the wall clock do not affect it. Before the
            // first good request the timestamp is 0, but subscribed is still false then, so the
            // resubscribe branch below cannot fire.
            val timeSinceLastRequest = SystemClock.elapsedRealtime() -
                                       lastGoodRequestTimestamp

            log.d("Time since last request: $timeSinceLastRequest")
            // The last good comet request was too long ago, as a precautionary measure
            // mark unsubscribed
            if (subscribed &&
                timeSinceLastRequest > MAX_TIME_WITHOUT_COMET)
            {
                log.w("Last request was too long ago, marking unsubscribed")
                // For example, a last good request 61,000 ms ago (more than 60,000) makes the next
                // request go out unsubscribed.
                subscribed = false
                // Backoff a bit, in case we get a failing comet request immediately
                mailboxSyncThread.backoff.noteSoftFailure("Resubscribing for COMET")
                cometStats.onLastRequestTooOld()
                AnalyticsAgent.logServiceEvent("SYS COMET unsubscribed for over 1 minute")
            }

            if (subscribed)
            {
                log.d("start of subscribed COMET request")
                // Only subscribed requests are marked outstanding. This keeps isCometUpToDate
                // returning true while such a request is still waiting for a response.
                outstanding = true
            }

            try
            {
                mailboxSyncThread.session.cometRequest(
                        this, subscribed,
                        requestDiscovery,
                        cometStats,
                        mailboxSyncThread.httpClient)
            }
            finally
            {
                outstanding = false
            }

            // Reached only when cometRequest returns normally. An exception leaves the timestamp
            // and subscribed as they were.
            outstanding = false
            lastGoodRequestTimestamp = SystemClock.elapsedRealtime()
            log.d("Setting last good request timestamp to $lastGoodRequestTimestamp")
            // After any successful request, the next call to doWork subscribes.
            subscribed = true
        }
        // Called even when isThereWorkToDo returned false.
        return fetchNextWorkFlags()
    }

    /**
     * Override this method to fetch the next work flags required for the work item to proceed.
     */
    abstract fun fetchNextWorkFlags(): Long

    /**
     * Check whether the last comet request is recent enough for the service
     * state to be considered up to date.
     *
     * @return true : the last good comet request was recent, or a request is
     *                outstanding at the moment
     *         false : the last good comet request was too long ago and no
     *                 request is outstanding
     */
    fun isCometUpToDate() : Boolean
    {
        log.d("isCometUpToDate")
        val currentTime = SystemClock.elapsedRealtime()
        val timeSinceLastRequest = currentTime - lastGoodRequestTimestamp
        log.d("Time since last request: $timeSinceLastRequest . $currentTime " +
              "$lastGoodRequestTimestamp. Outstanding: $outstanding")
        // For example, 1,999 ms since the last good request counts as up to date, and 2,000 ms
        // does not unless a request is outstanding. Before any good request the timestamp is 0, so
        // the result is false unless a request is outstanding.
        if (timeSinceLastRequest >= DISABLED_TIME.toLong() &&
            !outstanding)
        {
            log.d("call status out of date")
            return false
        }
        else
        {
            log.d("call status is up to date")
            return true
        }
    }

    /**
     * Return the required Event String, to identify the Event to subscribe to.
     */
    abstract fun getEventString(): String

    /**
     * Return the Specifier String required to subscribe to an event in more
     * detail (if necessary).
     */
    open fun fetchSpecifierString(): String = ""

    /**
     * Determine whether there is any work to do before subscribing to the event stream.
     */
    open fun isThereWorkToDo(): Boolean = true

    /**
     * Override this method to process any Event Stream data for the Event subscribed to.
     *
     * @param event the event data
     * @param index the index of this event
     * @param count the number of events
     */
    open fun processEventData(event: JSONObject,
                                 index: Int,
                                 count: Int)
    {
        // Nothing to do by default
    }
}
