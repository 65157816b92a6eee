package com.cysadex.engine

import com.cysadex.calljump.CallJumpCallback
import com.cysadex.network.NetworkRepository

import java.io.IOException
import java.util.EnumSet

import org.json.JSONException
import org.koin.core.annotation.KoinInternal
import org.koin.core.component.KoinComponent

/**
 * Asks the server to jump the call held in workRequestManager.callJumpData to its target, then
 * clears that data and reports the outcome once through workRequestManager.callJumpCallback.
 * Runs once and is never rescheduled.
 */
class JumpCallWorkItem(
    parameters: WorkItemParameters,
    name: String,
    flag: Long
) : WorkItem(parameters, name, flag, 0), KoinComponent {

    @OptIn(KoinInternal::class)
    private val networkRepository: NetworkRepository by lazy(
        JumpCallWorkItemNetworkRepositoryProvider(getKoin().scopeRegistry.rootScope, null, null))

    private val categories = EnumSet.of(WorkItemCategories.DIALER)

    override fun doWork(): Long {
        log.d("Jump call doWork")
        val callJumpData = workRequestManager.callJumpData
        val targetNumber: String?
        val callId: String?
        val targetAlertInfo: String?
        // All three are read under one lock so they belong to the same jump request.
        synchronized(callJumpData) {
            targetNumber = callJumpData.targetNumber
            callId = callJumpData.callId
            targetAlertInfo = callJumpData.targetAlertInfo
        }

        // A null call ID means there is no jump to make.
        if (callId == null) {
            log.d("No call jump details to act on")
            return 0
        }

        var status = CallJumpCallback.CallJumpStatus.FAILED
        try {
            status = if (networkRepository.isNotConnected()) {
                log.i("No network for call jump")
                CallJumpCallback.CallJumpStatus.NETWORK
            } else {
                mailboxSyncThread.session.jumpCall(targetNumber, callId, targetAlertInfo,
                        mailboxSyncThread.httpClient)
            }
        } catch (e: IOException) {
            log.w("IOException jumping call")
            status = CallJumpCallback.CallJumpStatus.NETWORK
        } catch (e: JSONException) {
            log.w("JSONException jumping call")
        } finally {
            // The request is finished whatever happened, so a new jump may start, and the caller
            // hears exactly one outcome.
            synchronized(callJumpData) { callJumpData.clear() }
            workRequestManager.callJumpCallback?.onCallJumpStatusReturned(status)
        }
        return 0
    }

    override fun getCategories(): EnumSet<WorkItemCategories> = categories
}
