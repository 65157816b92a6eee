/*
 * Callback that receives the chat address string once one is selected.
 */
package com.cysadex.contacts.frontend

interface ChatAddressSelectionListener {
  fun onChatAddressSelected(address: String)
}
