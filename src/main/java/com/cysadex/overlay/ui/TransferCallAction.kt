package com.cysadex.overlay.ui

import android.widget.Toast

import com.cysadex.common.ToastDisplayer
import com.cysadex.engine.RhinoRequestCallback
import com.cysadex.engine.RhinoRequestData
import com.cysadex.global.App
import com.cysadex.log.Logger

/**
 * What the in-call overlay does, once collapsed, when Transfer is pressed: with two calls in
 * progress, ask the server (call-transfer/attended) to connect the two other parties; otherwise
 * explain why transfer is not available.
 */
internal class TransferCallAction(private val inCallOverlay: InCallOverlay) : () -> Unit {
    companion object {
        private val log = Logger(TransferCallAction::class.java)
    }

    override fun invoke() {
        val transferRowState = inCallOverlay.transferRowState
        if (!transferRowState.isEnabled()) {
            ToastDisplayer(inCallOverlay.context).showToast(transferRowState.getErrorMessage(OverlayRow.Transfer),
                                                            Toast.LENGTH_LONG)
            return
        }

        val engineContext = App.engineContextInterface
        if (engineContext == null) {
            log.w("Unable to transfer calls as there is no engine context")
            return
        }

        log.i("Requesting attended transfer of the native calls")
        val callback = RhinoRequestCallback(
                { error -> log.w("Call transfer request failed: $error") },
                { log.i("Call transfer request succeeded") })
        engineContext.mailboxManager.findWorkRequestManager().sendCallTransfer(RhinoRequestData(callback))
    }
}
