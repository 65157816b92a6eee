/*
 * Runs as a named thread for one mailbox and routes CommPortal responses to the service indication
 * registered under the response's name. The thread is named from the given name and the mailbox
 * number. Its constructor takes the shared CommPortal session from the mailbox, registers as an
 * owner only when it is the main work thread, and fills a name-keyed map with the mailbox's
 * indications and three it creates itself. Subclasses decide how CommPortal errors are handled.
 */
package com.cysadex.engine

import com.cysadex.log.Logger

import org.apache.http.client.HttpClient
import org.json.JSONException
import org.json.JSONObject

abstract class CommPortalThread(@JvmField protected val context: EngineContextInterface,
                                         @JvmField val mailbox: Mailbox,
                                         name: String,
                                         isMainWorkThread: Boolean)
    : Thread(name + " " + mailbox.number)
{
    @JvmField protected val mailboxNumber: String = mailbox.number
    @JvmField var token: String? = null

    @JvmField val httpClient: HttpClient = context.createHttpClient()
    @JvmField val session: CommPortalSession

    /**
     * Keyed by each indication's name, so adding a second indication with the same name replaces
     * the first.
     */
    protected val serviceIndications = HashMap<String, ServiceIndication>()
    @JvmField protected val siDevices: SIDevices
    @JvmField protected val siConfigurationMsphPublic: SIConfigurationMsphPublic
    @JvmField protected val siConfigurationMetaGlobal: SIConfigurationMetaGlobal

    init
    {

        // Grab the CP Session from the mailbox. Use the session to make CP interactions.
        this.session = mailbox.cpSession

        // If this is a main work thread then register with the session
        if (isMainWorkThread)
        {
            session.addOwner(this)
        }

        addServiceIndication(mailbox.siSubscriberBCM)
        addServiceIndication(mailbox.siCos)
        addServiceIndication(mailbox.siCombinedBaseInformation)
        addServiceIndication(mailbox.siMsphSubscriberBaseInformation)
        addServiceIndication(mailbox.siSubscriberCollaborationSettings)
        addServiceIndication(mailbox.siSubscriberBusinessGroup)
        addServiceIndication(mailbox.siSubscriberAdditionalIdentitiesList)

        // One parameter object is shared by the three indications this constructor creates, unlike
        // the other indications, which come ready-made from the mailbox.
        val siParams = SIParameters(context, -1, mailboxNumber)

        val cos = mailbox.siCos
        siDevices = SIDevices(siParams, cos)
        addServiceIndication(siDevices)
        addServiceIndication(mailbox.siSession)
        siConfigurationMsphPublic = SIConfigurationMsphPublic(siParams, session)
        addServiceIndication(siConfigurationMsphPublic)
        siConfigurationMetaGlobal = SIConfigurationMetaGlobal(siParams)
        addServiceIndication(siConfigurationMetaGlobal)
    }

    /**
     * Subclasses supply the error handling for the indication named by siName.
     */
    abstract fun notifyCPErrors(errors: JSONObject, siName: String): Boolean

    protected fun addServiceIndication(si: ServiceIndication)
    {
        serviceIndications[si.name] = si
    }

    @Throws(JSONException::class, VVMException::class)
    open fun notifyCPResponse(data: JSONObject,
                              siName: String,
                              objectIdentity: JSONObject?,
                              lastObject: Boolean)
    {
        log.d("notifyCPResponse")

        // An unknown name is only logged, so the response is dropped without an exception.
        val si = serviceIndications[siName]
        if (si != null)
        {
            si.processGetData(data, objectIdentity, lastObject)
            // Validation runs after every response, including those where lastObject is false, so
            // it must cope with partly received data.
            si.validate()
        }
        else
        {
            log.e("No stored SI for indication $siName")
        }
    }

    companion object
    {
        private val log = Logger(CommPortalThread::class.java)
    }
}
