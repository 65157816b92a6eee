/*
 * Turns call manager requests into mailbox work: fetching, sending ICM and changing BCM settings
 * each kick the mailbox manager held by the shared EngineContext, and that work runs after the
 * method returns. Do-not-disturb state is answered at once: from BCM data when the account allows
 * BCM, and otherwise from stored ECM data.
 */
package com.cysadex.engine

import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

class CallManagerInterfaceImpl(private val context: EngineContext) : CallManagerInterface {

    override fun fetchCallManager() {
        log.d("Kick mailbox to fetch Call Manager")
        context.mailboxManager.kick(WorkRequest.GET_CALL_MANAGER)
    }

    override fun sendICM() {
        log.d("Kick mailbox to send ICM")
        ECMDataStorage.notifyICMClientChange(context)
        context.mailboxManager.kick(WorkRequest.SEND_ICM)
    }

    override fun sendBCM(button: BCMFragment.BCMRadioButton?,
                         allowPriorityCallers: Boolean?,
                         forwardingNumber: String?,
                         callback: KickData.KickCallback) {
        log.d("Change BCM settings")
        // The settings are bundled into a kick data object along with the callback that reports
        // the outcome. Null arguments are passed through unchanged.
        val changeBCMData = ChangeBCMData()
        changeBCMData.action = button
        changeBCMData.allowPriorityCallers = allowPriorityCallers
        changeBCMData.forwardingNumber = forwardingNumber
        changeBCMData.callback = callback

        context.mailboxManager.kick(
                1048576L,
                changeBCMData)
    }

    override fun mustNotBeDisturbed(): Boolean {
        try {
            return if (context.accountManagementInterface.isBCMAllowed()) {
                // Check BCM data
                context.accountManagementInterface.getBCMData()!!.isDNDEnabled
            } else {
                // Check ECM data
                ECMDataStorage.isDNDActive(context)
            }
        } catch (ex: AccountException) {
            log.w("Error checking account for DND state: $ex")
            // An account error is answered as not in do-not-disturb, so callers go on as if the
            // user may be disturbed.
            return false
        }
    }

    companion object {

        private val log = Logger(CallManagerInterfaceImpl::class.java)
    }

}
