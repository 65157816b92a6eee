/*
 * Finds or creates a chat address for a contact and reports the outcome through a
 * StartChatListener. startChat first uses an address the contact already has. Otherwise it takes
 * the contact's work number, checks whether auto-population is allowed, turns the number into an
 * IM address and asks AppService to add it to the roster. The request carries a
 * GenerateAddressReceiver that holds the listener. Permission requires provisioning data, a
 * signed-in IM state, an enabled setting, a business-group contact, a matching account type and
 * the Manual provisioning method.
 */
package com.cysadex.contacts

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler

import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.engine.AppService
import com.cysadex.im.IMUtils
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore

import java.util.ArrayList

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChatHelper(private val context: Context, private val contactDisplayUtils: ContactDisplayUtils) : KoinComponent {

    /**
     * Koin resolves both dependencies lazily, on first access.
     */
    private val phoneNumbers : PhoneNumbers by inject()
    private val sipStore : SipStore by inject()

    companion object {
        private val log = Logger(ChatHelper::class.java)
    }

    /**
     * An existing address, or null when generation is not possible, goes straight to
     * onChatAddressRetrieved on the calling thread. The generate path instead calls
     * beforeChatAddressGenerate and hands the listener to the receiver.
     */
    fun startChat(lookupUri: Uri?, nickname: String, listener: StartChatListener) {
        val address = contactDisplayUtils.getContactChatAddress(lookupUri)

        if (address == null) {
            val phoneNumber = contactDisplayUtils.getContactWorkNumber(lookupUri)
            // Both a work number and permission are needed, so a contact without a work number
            // gets null even when auto-population is allowed.
            if (phoneNumber != null && isAutoPopulateAllowedForContact(lookupUri)) {
                    val imAddress = generateImAddressFromPhoneNumber(phoneNumber)
                log.i("Generated IM address ${LogHasher.logHasher(imAddress)} for user: ${LogHasher.logHasher(nickname)} with number: ${LogHasher.logHasher(phoneNumber)}")
                saveAddress(nickname, phoneNumber, imAddress, listener)
            } else {
                listener.onChatAddressRetrieved(null)
            }
        } else {
            listener.onChatAddressRetrieved(address)
        }
    }

    fun isAutoPopulateAllowedForContact(lookupUri: Uri?): Boolean {
        // This early return also keeps the read of imProvisioningMethod below from dereferencing
        // null.
        if (sipStore.ppsData == null) {
            return false
        }
        // Fixed to true, so this flag never changes the result.
        val isImEnabled = true
        // With the preference unset, the default of false counts as logged in.
        val isImLogged = !Constants.getBoolean("signed out", false)
        val isAutoAddAddressEnabled = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AutoAddImAddress", false)
        val isBusinessGroupContact = contactDisplayUtils.isBusinessGroupContact(lookupUri)
        val isSameAccountType = isSameAccountType(lookupUri)
        val provisioningMethod = sipStore.ppsData.imProvisioningMethod
        val isAutoPopulateAllowed = isAutoPopulateAllowed(isImEnabled, isImLogged, isAutoAddAddressEnabled,
                isBusinessGroupContact, isSameAccountType, provisioningMethod)

        // The decision is logged only while signed in and only for contacts that have no chat
        // address yet.
        if (isImLogged && !isIMContact(lookupUri)){
            log.i("isImEnabled: $isImEnabled " +
                    "isLoggedIntoIm: $isImLogged " +
                    "isAutoAddAddressEnabled: $isAutoAddAddressEnabled " +
                    "isBusinessGroupContact: $isBusinessGroupContact " +
                    "isSameAccountType: $isSameAccountType " +
                    "provisioningMethod: $provisioningMethod")
                    log.i("Auto Populate allowed: $isAutoPopulateAllowed")
        }

        return isAutoPopulateAllowed
    }

    fun isSameAccountType(lookupUri: Uri?) : Boolean {
        val contactAccountType = contactDisplayUtils.getContactAccountType(lookupUri)
        // When the contact has no account type and no account matches cpUsername, both sides are
        // null, so the comparison returns true.
        return contactAccountType == getCurrentAccountType()
    }

    private fun getCurrentAccountType() : String? {
        val accountManager = AccountManager.get(context)

        // The first account whose name equals cpUsername wins, in the order AccountManager lists
        // them.
        for (account in accountManager.accounts) {
            if (account.name == sipStore.cpUsername) {
                return account.type
            }
        }
        return null
    }

    fun isIMContact(lookupUri: Uri?): Boolean {
        var chatAddresses: List<String>
        // A null URI counts as having no chat addresses, so the result is false.
        if (lookupUri != null)
            chatAddresses = contactDisplayUtils.getChatAddresses(lookupUri)
        else chatAddresses = ArrayList()
        return !chatAddresses.isEmpty()
    }

    fun isAutoPopulateAllowed(isImEnabled: Boolean,
                              isImLogged: Boolean,
                              isAutoAddAddressEnabled: Boolean,
                              isBusinessGroupContact: Boolean,
                              isSameAccountType: Boolean,
                              provisioningMethod: String): Boolean {
        // All six conditions must hold. For example, everything true with provisioningMethod
        // "Auto" gives false. The comparison with "Manual" is case-sensitive.
        return isImEnabled && isImLogged && isAutoAddAddressEnabled &&
                isBusinessGroupContact && isSameAccountType && "Manual" == provisioningMethod
    }

    private fun saveAddress(nickname: String, phoneNumber: String, address: String?, listener: StartChatListener) {
        // Handler() binds to the calling thread's Looper, so the calling thread must have one. The
        // address!! check throws if address is null.
        val receiver = GenerateAddressReceiver(Handler(), address!!, nickname, phoneNumber, listener)
        val intent = Intent(context, AppService::class.java)
        intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ADD_TO_ROSTER"
        intent.putExtra("remote jid", address)
        intent.putExtra("nickname", nickname)
        intent.putExtra("receiver", receiver)
        // This runs before startService, while the service request is still only being prepared.
        listener.beforeChatAddressGenerate()
        context.startService(intent)
    }

    fun generateImAddressFromPhoneNumber(phoneNumber: String): String {
        // The number is formatted in national form before it is normalized, and the !! check
        // throws if normalizeAddress returns null.
        val formattedPhoneNumber = phoneNumbers.formatNumberAsNational(phoneNumber)
        return IMUtils.normalizeAddress(formattedPhoneNumber)!!
    }

    /**
     * Callbacks for startChat: one for an address found or denied, one before generation starts,
     * and two for the outcome of generation.
     */
    interface StartChatListener {
        fun beforeChatAddressGenerate()
        fun onChatAddressGenerateSucceeded(address: String?)
        fun onChatAddressGenerateFailed(message: String?)
        fun onChatAddressRetrieved(address: String?)
    }
}
