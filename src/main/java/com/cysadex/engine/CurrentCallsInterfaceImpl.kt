/*
 * Bridges client requests about calls in progress to the account's work request manager, which it
 * reaches through the engine context's mailbox manager. callJump builds the jump parameters and
 * reports the outcome asynchronously, as a status ordinal sent through the supplied
 * ResultReceiver. registerForCallStatuses turns status tracking on and returns the current
 * snapshot, and unregisterForCallStatuses turns it off.
 */
package com.cysadex.engine

import android.os.ResultReceiver

import com.cysadex.call.CallStatus
import com.cysadex.calljump.CallJumpCallback
import com.cysadex.calljump.CallJumpData
import com.cysadex.common.Utils
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

/**
 * Implementation of [CurrentCallsInterface].
 */
class CurrentCallsInterfaceImpl(
    private val context: EngineContext
) : CurrentCallsInterface {

    override fun callJump(
        number: String,
        pullToThisClient: Boolean,
        callId: String,
        resultReceiver: ResultReceiver
    ) {
        log.d("callJump")
        // Build up the target alert info from the client ID, with a
        // leading "!" when the call is pushed away from this client.
        val clientId = Utils.getClientId(context)
        // For example, client ID abc gives info=X-MSW-client-jumpto;id=abc when pulling and
        // info=X-MSW-client-jumpto;id=!abc when pushing.
        val targetAlertInfo = StringBuilder("info=")
        targetAlertInfo.append("X-MSW-client-jumpto")
        targetAlertInfo.append(";id=")
        if (!pullToThisClient) {
            log.d("pushing the call")
            targetAlertInfo.append("!")
        }
        targetAlertInfo.append(clientId)
        val params = CallJumpData()
        params.setCallId(callId)
        params.setTargetAlertInfo(targetAlertInfo.toString())
        params.setTargetNumber(number)
        try {
            context.mailboxManager.findWorkRequestManager()
                .jumpCall(params, object : CallJumpCallback {
                    override fun onCallJumpStatusReturned(jumpStatus: CallJumpCallback.CallJumpStatus) {
                        log.d("onCallJumpStatusReturned: $jumpStatus")
                        // The receiver gets the enum ordinal as its result code, with no bundle,
                        // so receivers map codes back by position and reordering CallJumpStatus
                        // constants changes the codes.
                        resultReceiver.send(jumpStatus.ordinal, null)
                    }
                })
        } catch (e: AccountException) {
            log.exception("Failed to perform call jump", e)
            // An account failure still answers the receiver, with the FAILED ordinal, so the
            // caller is not left waiting on this path.
            resultReceiver.send(CallJumpCallback.CallJumpStatus.FAILED.ordinal, null)
        }
    }

    @Throws(AccountException::class)
    override fun registerForCallStatuses(): Array<CallStatus>? {
        log.d("registerForCallStatuses")
        val mailboxManager = context.mailboxManager
        var workRequestManager = mailboxManager.findWorkRequestManager()
        // Tracking is switched on before the WAKE_COMET kick, and then the manager's current
        // callStatus is returned, which may be null; an AccountException propagates to the caller.
        workRequestManager.trackCurrentCallStatus()
        mailboxManager.kick(WorkRequest.WAKE_COMET)
        return workRequestManager.callStatus
    }

    override fun unregisterForCallStatuses() {
        log.d("unregisterForCallStatuses")
        val mailboxManager = context.mailboxManager
        try {
            mailboxManager.findWorkRequestManager().stopTrackingCurrentCallStatus()
        } catch (e: AccountException) {
            // Unlike registration, a failure here is only logged and not rethrown.
            log.exception("Unable to unregister call jump status", e)
        }
    }

    companion object {
        /**
         * Logger for this class
         */
        @JvmField
        internal val log = Logger(CurrentCallsInterfaceImpl::class.java)
    }
}
