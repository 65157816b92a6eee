/*
 * Logs in with a password on a background thread, fetches configuration and mailbox service
 * indications in a fixed order, saves their values to the mailbox, gets a token and reports the
 * outcome through the login callback. The public configuration is requested first, and an
 * unknownDataType error seen by notifyCPErrors makes run fall back to the global configuration.
 * Each caught exception type maps to a failure message id.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.LoginCallback
import com.cysadex.network.NetworkRepository
import org.apache.http.client.ClientProtocolException
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import java.io.IOException

/*
 * Manual login thread.
 * Logs in with a password and fetches the basic mailbox information.
 */
class ManualLoginThread(context: EngineContext,
                        mailbox: Mailbox,/* current mailbox */
                        private val password: String,/* password to login */
                        private val calback: LoginCallback /* login callback */) : CommPortalThread(context, mailbox, "LoginThread", true), KoinComponent {
    private val db: MailboxDBAdapter
    /**
     * Cleared by run just before the public configuration request and set only by notifyCPErrors,
     * so a value left over from an earlier request cannot trigger the fallback.
     */
    private var siConfigurationMsphPublicFailed: Boolean = false

    private val brandingUtils: BrandingUtils by lazy { getKoin().get<BrandingUtils>() }

    init {
        db = context.db
    }

    override fun run() {
        log.i("Login thread running")

        try {

            AnalyticsAgent.logEvent("SYS login", "Type", "Manual")

            session.loginWithPassword(password, httpClient)

            siConfigurationMsphPublicFailed = false
            session.getServiceIndication(siConfigurationMsphPublic, httpClient)
            if (siConfigurationMsphPublicFailed) {
                session.getServiceIndication(siConfigurationMetaGlobal, httpClient)
            }

            session.getServiceIndication(mailbox.siCos, httpClient)

            // With an invalid SIM, nothing more is fetched or saved, and the callback gets a
            // branded message with code 1.
            if (mailbox.siCos.isSimValid) {
                session.getServiceIndication(mailbox.siSubscriberBusinessGroup, httpClient)

                if (brandingUtils.isMeetingAllowed && mailbox.siCos.isAMeetAllowed) {
                    try {
                        session.getServiceIndication(mailbox.siSubscriberCollaborationSettings, httpClient)
                    } catch (e: VVMNoSuchObjectException) {
                        // The settings object does not exist; carry on without it
                    } catch (e: VVMException) {
                        log.w("Failed to get " + mailbox.siSubscriberCollaborationSettings.name +
                                ", possibly due to bad server/subscriber configuration")
                    }

                }

                // All three indications and the current host go into one ContentValues that
                // mailbox.saveValues stores. The collaboration settings are written even when
                // their fetch was skipped or failed above.
                val values = ContentValues()
                mailbox.siCos.saveValues(values)
                mailbox.siSubscriberBusinessGroup.saveValues(values)
                mailbox.siSubscriberCollaborationSettings.saveValues(values)

                values.put("curr_host", session.getHost())

                mailbox.saveValues(values)

                token = session.getToken(httpClient)

                log.i("Calling onLoginSuccess")

                calback.onLoginSuccess(mailbox, token!!)
            } else {
                val simInvalidString = context.getString(
                        R.string.unsupported_sim_notify_body, brandingUtils.serviceProviderName)
                calback.onLoginFailure(simInvalidString, 1)
            }

        } catch (e: ClientProtocolException) {
            log.exception("ClientProtocolException", e)
            calback.onLoginFailure(R.string.ERROR_NETWORK_ERROR)

        } catch (e: IOException) {
            log.exception("IOException", e)

            // An IOException while the device reports a connection is treated as a server outage.
            // Without a connection it is reported as a network error.
            if (getKoin().get<NetworkRepository>().isConnected()) {
                log.d("The server is unavailable")
                calback.onLoginFailure(R.string.ERROR_SERVER_UNAVAILABLE_ERROR)
            } else {
                log.d("The network is unavailable")
                calback.onLoginFailure(R.string.ERROR_NETWORK_ERROR)
            }

        } catch (e: VVMException) {
            log.exception("VVMException", e)
            calback.onLoginFailure(e.msgId)

        } catch (e: JSONException) {
            log.exception("JSONException", e)
            calback.onLoginFailure(R.string.ERROR_SERVER_ERROR)

        } catch (e: Exception) {
            log.exception("Unexpected exception", e)
            // Any other Exception ends here with message id 0, including one thrown by
            // onLoginSuccess inside the try.
            calback.onLoginFailure(0)

        } finally {
            log.i("thread exiting")
            // Runs on every exit path, so this thread is removed as a session owner whether login
            // succeeded or failed.
            session.removeOwner(this)
        }
    }

    // CommPortalThread callbacks

    override fun notifyCPErrors(errors: JSONObject, siName: String): Boolean {
        log.i("Callback data for indication $siName")

        // Only errors for the public configuration request are inspected. Any other indication, or
        // a missing or malformed errors array, falls through to return false.
        if (siName == siConfigurationMsphPublic.requestString) {

            // An 'unknownDataType' error means MSPH_PUBLIC is not available, so the
            // global configuration is fetched instead

            try {
                // Only the first entry's type is checked. For example,
                // {"errors":[{"type":"unknownDataType"}]} sets the flag and returns true.
                val serverErrorType = errors.getJSONArray("errors").getJSONObject(0).getString("type")
                if ("unknownDataType" == serverErrorType) {
                    log.i("Found unknownDataType")
                    siConfigurationMsphPublicFailed = true
                    return true
                }
            } catch (ignore: JSONException) {
            }

        }

        return false
    }

    companion object {
        private val log = Logger(ManualLoginThread::class.java)
    }

}
