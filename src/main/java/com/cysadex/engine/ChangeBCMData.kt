package com.cysadex.engine

import com.cysadex.callmanager.frontend.BCMFragment

/**
 * Kick payload for a BCM change. A field stays null when the caller supplies no value.
 */
class ChangeBCMData : BaseKickData("Change BCM Data") {

    /** which BCM operation is being performed  */
    @JvmField
    var action: BCMFragment.BCMRadioButton? = null

    /** the setting of the priority caller  */
    @JvmField
    var allowPriorityCallers: Boolean? = null

    /** The forwarding number  */
    @JvmField
    var forwardingNumber: String? = null
}
