package com.cysadex.engine

import com.cysadex.common.Constants
import com.cysadex.pps.SipStore
import java.io.IOException
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * An abstract WorkItem for sending a simple server request to sentinel, possibly calling a callback
 * on success/failure. These are generally quick calls to Rhino, and we need to make sure they are
 * performed on the Rhino workq, not directly on the caller's thread
 */
abstract class AbstractRhinoRequestWorkItem(
    parameters: WorkItemParameters,
    name: String, flags: Long
) : WorkItem(parameters, name, flags, 0L), KoinComponent {

    /**
     * Provide a RhinoRequestData object to store any request-specific parameters and the callback.
     *
     * @return A RhinoRequestData object
     */
    abstract fun getData(): RhinoRequestData

    // Provide the path that the work item should use
    // e.g "sentinel-sip/v1/users/sip:" + number + "@" + domain + "/" + pathExtension
    abstract val pathExtension: String

    // Use this method to provide any correlator to send with the request
    // If null is returned, no correlator is sent
    abstract fun getCorrelator(): String?

    @Throws(TryLaterException::class)
    override fun processException(e: VVMException) {
        // Server errors are not passed on to the default handling
        if (e !is VVMServerErrorException) {
            // Server errors stop here without default handling. doWork has already called the
            // failure callback for them.
            super.processException(e)
        }
    }

    /**
     * Our action when called - retrieve the data object then issue a POST to
     * a given path, to drive some action on Sentinel.
     *
     * @throws IOException
     * @throws VVMException
     *
     * @return Always returns 0
     */
    public override fun doWork(): Long {
        val data: RhinoRequestData = getData()

        val mobileNumber = Constants.getString("mobilenumber", "")
        val sipStore: SipStore = get()

        // Build up the URL by appending the path extension
        val sipUser = mobileNumber + "@" + sipStore.getPPSData().domain
        val baseUrl = "sentinel-sip/v1/users/sip:" + sipUser + "/"
        val url = baseUrl + pathExtension

        // Build up the correlator
        val correlator = getCorrelator()
        // Without a correlator an empty body is still posted.
        val correlatorHeader =
        if (correlator == null) "" else "{correlator: $correlator}"

        // Only IOException and VVMException trigger the failure callback. Every exception is
        // rethrown, so neither callback runs for any other type.
        try {
            mailboxSyncThread.session.postSIBody(correlatorHeader, mailboxSyncThread.httpClient, url, false)
        } catch (ex: Exception) {
            // On exception, perform the failed callback
            if (ex is IOException || ex is VVMException) {
                // Callbacks run while holding the lock on the data object, so they are serialized
                // with other code that locks the same object.
                synchronized(data) {
                    data.callback?.onFailure(ex.toString())
                }
            }

            // Re-throw the exception for the processException method to handle
            throw ex
        }

        // On success, perform the success callback
        synchronized(data) {
            // This is reached only if the post returned without throwing.
            data.callback?.onSuccess()
        }

        // Work item successful: return timeDue as 0 to indicate work is done
        return 0
    }
}
