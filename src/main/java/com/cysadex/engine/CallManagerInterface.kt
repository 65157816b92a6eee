package com.cysadex.engine

import com.cysadex.callmanager.frontend.BCMFragment

/**
 * BCM parameters are kept in the mailbox table. Because fetchCallManager leaves them unchanged on
 * a network or account error, mustNotBeDisturbed may reflect an earlier fetch.
 */
interface CallManagerInterface {
    /**
     * This will access the mailbox and work out whether the BCM button should be a "priority calls only" button
     * or a "send unconditionally" button.
     * If true, then UI should act as if a BCM message has been sent, and kick the BCM button.
     * If false, then UI should not do any of these things, but may prompt for number to forward to.
     * @return whether we believe the enterprise user should be presented with a "priority calls only" button.
     */
    fun mustNotBeDisturbed(): Boolean

    /**
     * This will go to the CallManager module, and access the BCM parameters.
     * This will place them in the mailbox table. If there is a network or account error, then they will not
     * be placed in the table.
     */
    fun fetchCallManager()

    fun sendICM()

    /**
     * Send a BCM change and try to kick the authentication to do it. If it is acked rapidly by the server
     * then we can still execute the callback, even if the authentication has not yet done it (but authentication
     * will still do it)
     */
    fun sendBCM(button: BCMFragment.BCMRadioButton?,
                allowPriorityCallers: Boolean?,
                forwardingNumber: String?,
                callback: KickData.KickCallback)
}
