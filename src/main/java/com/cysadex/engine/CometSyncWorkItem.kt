package com.cysadex.engine

import android.os.SystemClock

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.EnumSet

import javax.net.ssl.SSLException

import org.apache.http.NoHttpResponseException

/**
 * This class encapsulates the communication with the VVM
 * services which allow push notifications about server-side
 * events.
 */
abstract class CometSyncWorkItem(parameters: WorkItemParameters, name: String, flag: Long) : WorkItem(parameters, name, flag, 0L) {

    /**
     * Both values are reset to 0 after any successful doWork.
     */
    private var networkFailureCount: Int = 0
    /**
     * uptimeMillis is unaffected by wall-clock changes, so clock adjustments cannot shorten or
     * extend the backoff.
     */
    private var lastFailureTime: Long = 0 // uptimeMillis of last network failure

    private val categories = EnumSet.noneOf(WorkItemCategories::class.java)!!

    @Throws(TryLaterException::class, InterruptedIOException::class, VVMBadCredentialsException::class,
            RetryNowException::class, ResyncException::class)
    override fun reallyRun(flags: Long): Long {
        // If we're seeing lots of network failures, then back off and leave it a while before
        // trying again.
        var backoffInterval: Int
        // Failures 0 to 2 give no wait. Three failures give 30 s, four give 60 s, and from 12 on
        // the wait is capped at 300 s.
        backoffInterval = if (networkFailureCount < 3) {
            0
        } else {
            // After 3 failures, start backing off for increasing periods of time up to
            // a max of 5 minutes.
            Math.min((networkFailureCount - 2) * BACKOFF_INTERVAL_IN_MILLIS,
                    MAX_BACKOFF_TIME_IN_MILLIS)
        }
        var alsoNeedWork = 0L

        try {
            // With backoffInterval 0 and lastFailureTime 0 this is always true.
            if (SystemClock.uptimeMillis() > lastFailureTime + backoffInterval) {
                alsoNeedWork = doWork()
                if (networkFailureCount != 0) {
                    // Save a little bit of logging by only logging when
                    // the comet thread fails then succeeds
                    log.i("COMET is working again")
                }
                networkFailureCount = 0
                lastFailureTime = 0
            } else {
                // A skipped poll still falls through and clears this item's flag below.
                log.w("Not doing COMET as too many failures in last ${backoffInterval / 1000} seconds")
            }
        } catch (ex: IOException) {
            // Every IOException counts toward backoff, including those rethrown as
            // ResyncException.
            networkFailureCount++
            lastFailureTime = SystemClock.uptimeMillis()
            when {
                // This must stay before the InterruptedIOException case, because
                // SocketTimeoutException is its subclass and would otherwise be caught there.
                ex is SocketTimeoutException -> {
                    // A timeout during a comet poll indicates a broken connection,
                    // so be safe and resync the connection.
                    log.exception("Socket timeout ", ex)
                    throw ResyncException()
                }
                ex is InterruptedIOException -> {
                    // Thrown if a read() operation has been interrupted.
                    throw ResyncException()
                }
                ex is NoHttpResponseException -> {
                    // Thrown if the server didn't send a valid HTTP response.
                    // During a long poll, this indicates a dropped connection.
                    log.exception("No HTTP response ", ex)
                    throw ResyncException()
                }
                // This is an exact class match, so SSLException subclasses fall through to the
                // generic branch.
                ex.javaClass == SSLException::class.java -> {
                    // An SSL exception indicates that the connection may no longer
                    // be valid, so try resyncing the connection.
                    log.exception("SSL Socket Exception", ex)
                    throw ResyncException()
                }
                else -> {
                    // Do the generic thing - log the exception and try again later.
                    logIOException(ex)
                    throw ResyncTryLaterException()
                }
            }
        } catch (e: VVMDataCorruptException) {
            // There's not much we can do if the server is serving us corrupt data.
            processException(e)
        } catch (e: VVMSessionExpiredException) {
            // Session expiry returns processException's result directly instead of clearing the
            // flag below.
            return processException(e, flags)
        } catch (e: VVMServerErrorException) {
            processException(e)
        } catch (e: VVMException) {
            // Handle any non-specific VVMException when doing COMET.
            processException(e)
        }

        log.d("Finished COMET work item, removing flag $flag, adding $alsoNeedWork")
        // Evaluated left to right as (flags and flag.inv()) or alsoNeedWork. Example: flags 0x201,
        // flag 0x200 and alsoNeedWork 0x20 give 0x21.
        return flags and (flag.inv()) or alsoNeedWork
    }

    /**
     * @inheritDoc
     */
    override fun getCategories(): EnumSet<WorkItemCategories> = categories

    companion object {
        /**
         * 30-second step per failure beyond the second; the cap is 5 minutes.
         */
        private const val BACKOFF_INTERVAL_IN_MILLIS = 30 * 1000
        private const val MAX_BACKOFF_TIME_IN_MILLIS = 300 * 1000
    }
}
