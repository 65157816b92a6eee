package com.cysadex.engine

import com.cysadex.common.Constants
import com.cysadex.pps.SipStore

import java.io.IOException

import org.json.JSONException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class SentinelWorkItem(parameters: WorkItemParameters, name: String, flag: Long)
    : WorkItem(parameters, name, flag, 0), KoinComponent {

    /** The request handler class to use for this POST request */
    abstract val requestHandlerClass: Class<out RequestHandler>?

    /** The path for this POST request, relative to the user's PATH_PREFIX/sip:USER/ base */
    abstract val pathSuffix: String

    /** The kick data whose callback is told the result of the POST */
    abstract val data: KickData?

    private fun getUserId(): String {
        return sipStore.getPPSData().userName + "@" + sipStore.getPPSData().domain
    }

    @Throws(VVMException::class, IOException::class, JSONException::class)
    abstract fun postBody(body: String, path: String)

    fun sendPostRequest(body: String): Long {
        val path = PATH_PREFIX + "/sip:" + getUserId() + "/" + pathSuffix
        try {
            postBody(body, path);
        } catch (e: Exception) {
            // Only IOException and VVMException reach onFailure, but every exception is rethrown.
            // onSuccess is therefore reached only when postBody returns normally.
            if (e is IOException || e is VVMException) {
                if (data != null) {
                    // The callback is invoked while holding the kick data's lock.
                    synchronized (data!!) {
                        data!!.callback?.onFailure(e.toString())
                    }
                }
            }
            throw e;
        }
        if (data != null) {
            synchronized(data!!) {
                data!!.callback?.onSuccess()
            }
        }
        return 0
    }

    /** Build the data to POST */
    abstract fun buildBody(): String

    /** Checks for the order to have the necessary configurations to post data to sentinel-sip user endpoint */
    private fun checkConfigElseTryLater() {
        // Throwing TryLaterException defers the work until PPS data with a user name and domain
        // exists and the off-net SIM number is set.
        if (sipStore.getPPSData() == null || sipStore.getPPSData().userName.isNullOrEmpty() ||
            sipStore.getPPSData().domain.isNullOrEmpty()) {
            log.w("Expected during login before we first get PPS data")
            throw TryLaterException()
        }

        val offNetSimNumber = Constants.getString("off net sim number")
        if (offNetSimNumber.isNullOrEmpty()) {
            log.w("Expected before the user configures the SIM number")
            throw TryLaterException()
        }
    }

    override fun doWork(): Long {
        return 0
    }

    override fun processException(e: VVMException) {
        if (e is VVMServerErrorException) {
            // Server errors are not passed on to the default handling
            return
        }
        super.processException(e)
    }

    companion object {
        const val PATH_PREFIX = "sentinel-sip/v1/users"
    }

    private val sipStore: SipStore by inject()

}
