package com.cysadex.engine

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.ctd.CTDCallData
import com.cysadex.ctd.CTDCallInterface
import com.cysadex.log.Logger

/**
 * This class implements the CTDCallInterface, which makes and ends CTD calls on the Android
 * platform.
 */
class CTDCallInterfaceImpl(private val context: EngineContext) : CTDCallInterface {
    companion object {
        private val log = Logger(CTDCallInterfaceImpl::class.java)
    }

    override fun makeCTDCall(sourceNumber: String, targetNumber: String): CTDCallData? {
        log.d("Make CTD call between $sourceNumber and $targetNumber")

        val callData = CTDCallData().apply {
            this.sourceNumber = sourceNumber
            this.targetNumber = targetNumber
        }

        // Kick the mailbox to make the call and return the resulting CTDCallData, if any.
        val data = context.mailboxManager.kick(WorkRequest.MAKE_CTD_CALL, callData)
        // Null when the kick returns nothing or returns something other than CTDCallData.
        return data as? CTDCallData
    }

    override fun endCTDCall() {
        log.d("End CTD call")
        AnalyticsAgent.logEvent("CTD ended")

        // Kick the Mailbox to end the call.
        context.mailboxManager.kick(WorkRequest.END_CTD_CALL)
    }

    /**
     * Cancel kicks with the same value as makeCTDCall. Only the boolean argument distinguishes the
     * cancel from a new call.
     */
    override fun cancelCTDCall() {
        log.d("Cancel CTD call")
        AnalyticsAgent.logEvent("CTD cancelled")

        // Kick the mailbox to cancel the make-call request.
        context.mailboxManager.kick(WorkRequest.MAKE_CTD_CALL, true)
    }
}
