package com.cysadex.call

import android.content.Context

import com.cysadex.call.frontend.ByodPrepareFailedDialog
import com.cysadex.engine.ByodPrepareData
import com.cysadex.engine.RhinoRequestCallback
import com.cysadex.engine.WorkRequestManager
import com.cysadex.global.App
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * BYOD manager to route an outbound call via an access number when in BYOD mode.
 */
class ByodOutgoingCaller(private val context: Context) : KoinComponent {
    companion object {
        private val log = Logger(ByodOutgoingCaller::class.java)
    }

    private val outgoingCellCallBroadcastReceiverRepository: OutgoingCellCallBroadcastReceiverRepository by inject()

    /**
     * Prepares for a Native cellular call by doing a byod-prepare to the server.
     *
     * If the byod prepare fails (or the server is unavailable) then a dialog
     * will be displayed telling the user so.
     */
    fun prepareForCall(inputNumber: String) {
        // Spaces are stripped once so the same destination goes to the server, the failure dialog
        // and the native call.
        val destination = inputNumber.replace(" ", "")

        // By checking for a connected network connection before firing the byod-prepare
        // request to the server, the failure processing also runs when there is no network.
        if (get<NetworkRepository>().isConnected()) {
            log.i("Send byod-prepare-for-call request")
            // Throws if the engine context has not been set yet.
            val workRequestManager = App.engineContextInterface!!
                    .mailboxManager.findWorkRequestManager()

            // The first lambda leads to the failure path and the second to the success path. Both
            // use the stripped destination.
            val callback = RhinoRequestCallback(
                    { byodPrepareFailed(destination) },
                    { byodPrepareSucceeded(destination, workRequestManager)})

            workRequestManager.sendByodPrepare(ByodPrepareData(callback, destination))
        }
        else {
            log.i("No network, so don't even try byod-prepare-for-call request")
            byodPrepareFailed(destination)
        }
    }

    private fun byodPrepareFailed(number: String) {
        // Tell the user that the byod-prepare failed
        log.w("byod-prepare failed for " + LogHasher.logHasher(number))
        showByodPrepareFailedDialog(number)
    }

    private fun byodPrepareSucceeded(number: String, workRequestManager: WorkRequestManager) {
        log.i("byod-prepare OK for " + LogHasher.logHasher(number))

        // The access number is read from the manager's stored byod-prepare data, not from the
        // dialled number. Throws if that destination is unset.
        val destination = workRequestManager.byodPrepareData.destination!!
        log.i("Access number is " + LogHasher.logHasher(destination))
        // Stored before the native call is placed, so the access number is already recorded when
        // the call starts.
        outgoingCellCallBroadcastReceiverRepository.lastAccessNumber = destination
        // The native call is given both the dialled number and the access number.
        NativeTelephonyUtils.makeNativeCall(context, number, destination)
    }

    private fun showByodPrepareFailedDialog(number: String) {
        ByodPrepareFailedDialog(context, number).show()
    }
}
