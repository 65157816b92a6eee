/*
 * Holds contact fields as plain Java fields through @JvmField. Subclasses fill them in
 * updateContactDetails using an Android Context.
 */
package com.cysadex.contacts

import android.content.Context

abstract class AbstractContactDetails {
    @JvmField var name: String? = null
    @JvmField var number: String? = null
    @JvmField var unformattedNumber: String? = null
    @JvmField var id: Long? = null
    @JvmField var reportUnknownContact: Boolean = false

    abstract fun updateContactDetails(context: Context)
}
