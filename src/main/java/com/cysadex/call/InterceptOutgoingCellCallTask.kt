/*
 * Decides off the main thread whether an outgoing native cell call goes ahead or is taken over,
 * then releases the held broadcast. doInBackground returns the dialed number to let the call
 * proceed, or prepares the app's own call and returns null. onPostExecute writes that value into
 * the PendingResult and finishes it.
 */
package com.cysadex.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask

import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent

class InterceptOutgoingCellCallTask(
        private val context: Context,
        private val intent: Intent,
        private val dialedNumber: String?,
        private val lookupResult: BroadcastReceiver.PendingResult) :
        AsyncTask<Void, Void, String>(), KoinComponent {
    companion object {
        private val log = Logger(InterceptOutgoingCellCallTask::class.java)
    }

    private val rootScope = getKoin()

    init {
        log.i("Created new InterceptOutgoingCellCallTask for $dialedNumber")
    }

    /**
     * Resolved from Koin on first use, which happens inside doInBackground and only after the null
     * and gateway checks pass.
     */
    private val outgoingCellCallBroadcastReceiverRepository: OutgoingCellCallBroadcastReceiverRepository by lazy {
        rootScope.get<OutgoingCellCallBroadcastReceiverRepository>()
    }

    public override fun onPreExecute() {
        log.i("onPreExecute")
    }

    public override fun doInBackground(vararg params: Void): String? {
        log.i("Checking to see whether call to $dialedNumber should be redirected")

        if (dialedNumber == null) {
            log.i("Ignore outgoing cell call to null target number")
            return dialedNumber
        } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126" == intent.getStringExtra(NativeTelephonyUtils.GATEWAY_PROVIDER_PACKAGE)) {
            log.i("Ignore outgoing cell call - we already intercepted this call")
            return dialedNumber
        } else if (outgoingCellCallBroadcastReceiverRepository.lastAccessNumber == dialedNumber) {
            log.i("Ignore outgoing cell call to the access number")
            return dialedNumber
        } else if (!outgoingCellCallBroadcastReceiverRepository.okToInterceptNextCall()) {
            log.i("Ignore outgoing cell call because it is not OK to intercept this time")
            return dialedNumber
        } else {
            ByodOutgoingCaller(context).prepareForCall(dialedNumber)

            // Returning null causes the native phone receiver to ignore this broadcast :
            log.i("Returning null because we are taking over the call")
            return null
        }
    }

    public override fun onPostExecute(callToNumberToDial: String?) {
        log.i("onPostExecute finished with result $callToNumberToDial")
        updateResultAndFinishProcessing(callToNumberToDial)
    }

    private fun updateResultAndFinishProcessing(callToNumberToDial: String?) {
        log.i("Setting ResultData to $callToNumberToDial!! and finishing processing of Broadcast")
        // Null result data cancels the native dial, while a number lets the call proceed to that
        // number.
        if (callToNumberToDial == null) {
            log.i("Cancel call ")
            lookupResult.resultData = null
        } else {
            lookupResult.resultData = callToNumberToDial
        }
        // This must run so that the broadcast held open by goAsync completes.
        lookupResult.finish()
    }
}
