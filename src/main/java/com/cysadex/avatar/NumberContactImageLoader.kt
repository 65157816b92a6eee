package com.cysadex.avatar

import android.content.Context
import android.os.Handler

import com.cysadex.vm.exceptions.ContactNotFoundException

/**
 * Loads contact images for a given phone number, looking the contact up by
 * its number.
 */
class NumberContactImageLoader(
    context: Context,
    uiHandler: Handler,
    photoSize: ImageSize
): AbstractContactImageLoader<String>(context, uiHandler, photoSize) {

    /**
     * The id here is the phone number itself. A number with no matching contact yields null
     * instead of propagating ContactNotFoundException.
     */
    override fun getContactId(id: String?): Long? {
        return try {
            contactNumberUtils.contactIdFromNumber(id)
        }
        catch (e: ContactNotFoundException) {
            null
        }
    }
}
