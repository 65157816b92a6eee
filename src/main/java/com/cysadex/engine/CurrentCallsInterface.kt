package com.cysadex.engine

import android.os.ResultReceiver

import com.cysadex.call.CallStatus
import com.cysadex.vm.exceptions.AccountException

/*
 * Interface to the current calls status.
 *
 * @suppress
 */
interface CurrentCallsInterface
{
    /*
     * Request to start receiving call responses.
     *
     * @return a list of ongoing call statuses
     */
    @Throws(AccountException::class)
    fun registerForCallStatuses(): Array<CallStatus>?

    /*
     * This should be called to stop receiving call responses.
     */
    fun unregisterForCallStatuses()

    /*
     * Ask to jump a call to a given number
     *
     * @param number the target for the call jump. This can be an account or it can be a
     *               full number if the target call is outside of the account
     * @param pullToThisClient whether to move the call to this client
     * @param callId the ID of the call to move
     * @param resultReceiver the ResultReceiver for the engine to return the substatus result
     */
    fun callJump(number: String,
                 pullToThisClient: Boolean,
                 callId: String,
                 resultReceiver: ResultReceiver)

    companion object
    {
        // Holds the same value as the private DISABLED_TIME in CometWorkItem, where it is compared
        // against millisecond differences. The two are separate, so changing one does not change
        // the other.
        const val DISABLED_TIME: Int = 2000
    }
}
