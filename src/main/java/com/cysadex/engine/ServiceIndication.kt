package com.cysadex.engine

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * Base for an indication tied to one mailbox. mailboxId is the only field that can change after
 * construction, and only through updateMailboxId.
 */
abstract class ServiceIndication
/**
 * Constructor.
 *
 * @param name The name of the service indication
 * @param parameters Any parameters of the service indication
 */
internal constructor(name: String, parameters: SIParameters) {
    // Fixed by the class
    @JvmField
    val name: String

    // Get EngineContext from the parameters to allow us to send notifications
    @JvmField
    protected val context: EngineContextInterface

    // The mailbox which this SI relates to
    @JvmField
    protected var mailboxId: Long

    // The mailbox number
    @JvmField
    protected val mailboxNumber: String

    /**
     * Get the data type and any other parameters used in the HTTP GET request.
     *
     * @return The GET request string
     */
    open val requestString: String
        get() = name

    init {
        this.name = name
        context = parameters.context
        mailboxId = parameters.mailboxId
        mailboxNumber = parameters.mailboxNumber
    }

    /**
     * Process data received in response to some GET request.
     *
     * @param data                 The JSONObject received, or possibly null if the VVM server
     * returned no content in its request.
     * @param objectIdentity       A separate JSONObject which indicates which record in the DB we
     * are (at least by heuristic) mainly concerned with.
     * @param lastObject           Whether this is the last object in the response.
     * @throws JSONException If there's a problem with the JSONObject
     */
    @Throws(JSONException::class, VVMException::class, VVMBlockUninitializedException::class)
    abstract fun processGetData(data: JSONObject, objectIdentity: JSONObject?,
                                lastObject: Boolean)

    /**
     * Validate any properties which were in-built in the code in the
     * constructor.
     *
     * @throws VVMException If any in-built values are wrong.
     */
    @Throws(VVMException::class)
    open fun validate() {
        // Default implementation
    }

    /**
     * Broadcast that the call manager has changed, if wanted.
     *
     * @param sendWanted Whether to send the broadcast
     */
    protected fun maybeSendCallManagerChangedAction(sendWanted: Boolean) {
        if (sendWanted) {
            // The extra carries the mailboxId current at send time. LocalBroadcastManager delivers
            // only to receivers registered in this process for this action.
            val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_MANAGER_CHANGED")
                    .putExtra("MailboxId", mailboxId)
            // context must also be an Android Context, or this cast throws ClassCastException.
            LocalBroadcastManager.getInstance(context as Context).sendBroadcast(intent)
        }
    }

    /**
     * Change mailboxId to newMailboxId
     *
     * @param newMailboxId The new ID we intend to use for our mailbox
     */
    fun updateMailboxId(newMailboxId: Long) {
        log.d("Updating the mailbox ID from " + mailboxId + " to " + newMailboxId)
        // Later broadcasts and anything else reading mailboxId use the new value.
        mailboxId = newMailboxId
    }

    /** @return True if we should send the SI to the server
     */
    open fun isSupportedByServer(): Boolean {
        return true
    }

    /**
     * Specific version of the SI in use, if any
     */
    open fun specificVersion(): String? {
        return null
    }

    /**
     * Whether to use the original protocol for this SI
     */
    open fun useOriginalProtocol(): Boolean {
        return false
    }

    companion object {
        private val log = Logger(ServiceIndication::class.java)
    }
}
