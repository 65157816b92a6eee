/*
 * Fetches Trash folder messages via SIMessages; supported only where the class of service allows
 * undelete.
 */
package com.cysadex.engine

class SIDeletedMessages(
    parameters: SIParameters,
    private val siCos: SICos,
    siAccountSettings: SIAccountSettings
) : SIMessages("SubscriberAllMessages%3Ffolder%3DTrash", parameters, siAccountSettings) {
    override fun isSupportedByServer(): Boolean {
        return siCos.undeleteAllowed
    }
}
