package com.cysadex.im.frontend

/**
 * Callbacks about a chat's recipients, listener suspension and successful sends.
 */
interface TextSenderListener {

    /**
     * Called when the recipient list of the chat is changed.
     */
    fun onRecipientListChanged(recipients: Array<IMRecipient>)

    /**
     * Inhibit buddy change listeners.
     */
    fun inhibitBuddyChangeListeners()

    /**
     * Restart buddy change listeners.
     */
    fun restartBuddyChangeListeners()

    /**
     * Called when sending messages to the specified recipients has succeeded.
     */
    fun onSendSuccess(recipients: Array<String>)
}
