package com.cysadex.cdap

import android.app.Activity
import android.content.Context

import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.engine.ServiceProviderDetails
import com.cysadex.log.Logger

import org.json.JSONObject

/**
 * Starts CDAP requests for an activity; each request reports through the CDAP request-complete
 * broadcast. When the brand does not use CDAP (BrandingUtils.USE_CDAP), nothing is requested and
 * nothing is broadcast.
 */
class CDAPRetrieval(activity: Activity) {
    private val context: Context = activity.applicationContext

    /**
     * Check for and download the branding of the stored service provider.
     *
     * @param listener told if the server does not know the service provider ID, or null
     */
    fun retrieveServiceProviderBranding(listener: CDAPResultListener?) {
        if (!BrandingUtils.USE_CDAP) {
            log.d("Not using CDAP - no service provider branding to retrieve")
            return
        }
        if (Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID") == null) {
            log.d("No service provider chosen - no branding to retrieve")
            return
        }
        CDAPBrandingThread(context, GzipHttpClientFactory(), CDAPURL(context), listener).start()
    }

    /**
     * Download the list of service providers to choose from.
     */
    fun retrieveServiceProviderList() {
        if (!BrandingUtils.USE_CDAP) {
            log.d("Not using CDAP - no service provider list to retrieve")
            return
        }
        ServiceProviderListThread(context, GzipHttpClientFactory(), CDAPURL(context)).start()
    }

    /**
     * Fetches the service provider list, a JSON object whose "serviceProviders" array holds
     * {"name", "id"} objects, and broadcasts it as a map from name to details.
     */
    private class ServiceProviderListThread(
        context: Context,
        gzipHttpClientFactory: GzipHttpClientFactory,
        cdapUrlInterface: CDAPURLInterface
    ) : CDAPThread(context, gzipHttpClientFactory, cdapUrlInterface) {

        override fun run() {
            var serviceProviders: HashMap<String, ServiceProviderDetails>? = null
            val result = try {
                val response = JSONObject(fetchData(cdapUrlInterface.getCDAPUrl("list"), gzipHttpClientFactory))
                val array = response.getJSONArray("serviceProviders")
                val map = HashMap<String, ServiceProviderDetails>()
                for (i in 0 until array.length()) {
                    val provider = array.getJSONObject(i)
                    map[provider.getString("name")] = ServiceProviderDetails(provider.getString("id"))
                }
                log.i("Retrieved ${map.size} service providers")
                serviceProviders = map
                CDAPResults.CDAP_LIST_SUCCESS
            } catch (e: Exception) {
                handleException(e)
            }
            broadcastResult(result, serviceProviders)
        }
    }

    companion object {
        private val log = Logger(CDAPRetrieval::class.java)
    }
}
