package com.cysadex.call

import com.cysadex.log.Logger

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class CaptivePortalCheck {

    companion object {
        private val log: Logger = Logger(CaptivePortalCheck::class.java)

        private const val TEST_URL_EXPECTED_RESPONSE = 204
        private const val TEST_URL_STRING = "http://www.gstatic.com/generate_204"
        /**
         * 10 * 1000 = 10 s, applied separately to the connect and the read.
         */
        private const val TEST_URL_SOCKET_TIMEOUT_MS = 10 * 1000
    }

    /**
     * Test for captive portals by attempting to reach a well-known url.
     *
     * @returns true if detected a captive portal. Note this is somewhat ambiguous
     * in some cases of no connectivity.
     */
    fun inPortal(): Boolean {
        // Blocks for up to two 10 s timeouts, so it must run off the main thread, where Android
        // rejects network calls.
        log.i("Checking for Captive Portal")

        var urlConnection: HttpURLConnection? = null
        var in_captive_portal = false
        try {
            val url = URL(
                TEST_URL_STRING
            )
            urlConnection = (url.openConnection() as? HttpURLConnection)!!
            // Without this, a redirect would be followed and the final page's status checked
            // instead.
            urlConnection.instanceFollowRedirects = false
            urlConnection.connectTimeout = TEST_URL_SOCKET_TIMEOUT_MS
            urlConnection.readTimeout = TEST_URL_SOCKET_TIMEOUT_MS
            // A cached 204 would report live internet while behind a portal.
            urlConnection.useCaches = false
            urlConnection.getInputStream()
            /*
             * If we get anything but the expected status code, either something is
             * badly broken, or we're probably behind a captive portal
             */
            in_captive_portal = urlConnection.responseCode != TEST_URL_EXPECTED_RESPONSE
            log.i(if (in_captive_portal) "Inside captive portal" else "Live internet connection")
        } catch (e: IOException) {
            /*
             * The HTTP connection can fail for all sorts of reasons on
             * a regular internet connection, so this is not treated as a portal.
             */
            log.i("Probably not a portal: $e")
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
        }
        return in_captive_portal
    }
}
