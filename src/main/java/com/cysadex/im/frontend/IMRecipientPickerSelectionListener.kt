package com.cysadex.im.frontend

/**
 * Told the chosen recipient, or told through onAddressNotSelected that none was chosen.
 */
interface IMRecipientPickerSelectionListener {
    fun onAddressSelected(recipient: IMRecipient)
    fun onAddressNotSelected()
}
