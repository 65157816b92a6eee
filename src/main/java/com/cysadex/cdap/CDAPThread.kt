package com.cysadex.cdap

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.Intents
import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.engine.ServiceProviderDetails
import com.cysadex.log.Logger

import java.io.IOException
import java.net.UnknownHostException

import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.json.JSONException

/**
 * Base for the threads that talk to the CDAP server. Each run ends with one broadcast of its
 * result.
 */
abstract class CDAPThread(
    protected val context: Context,
    protected val gzipHttpClientFactory: GzipHttpClientFactory,
    protected val cdapUrlInterface: CDAPURLInterface
) : Thread("CDAP") {

    /**
     * GET the given URL and return the body.
     *
     * @throws CDAPServerException if the server answers with anything but 200 OK
     */
    @Throws(IOException::class, CDAPServerException::class)
    protected fun fetchData(url: String, factory: GzipHttpClientFactory): String {
        log.d("Fetch CDAP data from $url")
        val httpClient = factory.createHttpClient()
        try {
            val response = httpClient.execute(HttpGet(url))
            val status = response.statusLine.statusCode
            val body = if (response.entity != null) EntityUtils.toString(response.entity) else ""
            if (status != HttpStatus.SC_OK) {
                throw CDAPServerException("CDAP server returned $status")
            }
            return body
        } finally {
            httpClient.connectionManager.shutdown()
        }
    }

    /**
     * @return the result to report for an exception that ended the request.
     */
    protected fun handleException(e: Exception): CDAPResults {
        log.exception("CDAP request failed", e)
        return when (e) {
            is UnknownHostException -> CDAPResults.CDAP_UNKNOWN_HOST
            is IOException -> CDAPResults.CDAP_CONNECTION_ERROR
            is JSONException -> CDAPResults.CDAP_JSON_ERROR
            is CDAPServerException -> CDAPResults.CDAP_SERVER_ERROR
            else -> CDAPResults.CDAP_UNEXPECTED_ERROR
        }
    }

    /**
     * Broadcast (locally) that the request is complete, with its result and, for a list request,
     * the service providers by name.
     */
    protected fun broadcastResult(result: CDAPResults, serviceProviders: HashMap<String, ServiceProviderDetails>?) {
        log.i("CDAP request complete: $result")
        val intent = Intent(Intents.ACTION_CDAP_REQUEST_COMPLETE)
            .putExtra(Intents.EXTRA_CDAP_RESULT, result.ordinal)
        if (serviceProviders != null) {
            intent.putExtra(Intents.EXTRA_CDAP_LIST, serviceProviders)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The CDAP server answered with an error status.
     */
    class CDAPServerException(message: String) : Exception(message)

    companion object {
        private val log = Logger(CDAPThread::class.java)
    }
}
