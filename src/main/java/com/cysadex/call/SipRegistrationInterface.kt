/*
 * Lets callers add or remove listeners for SIP registration state changes.
 */
package com.cysadex.call

interface SipRegistrationInterface {
    fun registerRegListener(listener: RegistrationStateListener?)

    fun unregisterRegListener(listener: RegistrationStateListener?)
}
