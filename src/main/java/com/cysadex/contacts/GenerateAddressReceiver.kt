package com.cysadex.contacts

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.cysadex.im.ChatConnectionResult
import com.cysadex.log.Logger

/**
 * Contact chat address generation result receiver is used to start the chat after the address of
 * the chat is generated.
 *
 * @param handler the Handler that will process the receiver's intent.
 * @param address chat address generated for the contact.
 * @param nickname the nick name of the chat contact.
 * @param number the number of the chat contact.
 * @param listener the listener to respond to address generation result.
 */
class GenerateAddressReceiver(
  handler: Handler,
  private val address: String,
  private val nickname: String,
  private val number: String,
  private val listener: ChatHelper.StartChatListener
) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

        // resultCode is taken as a ChatConnectionResult ordinal. Reordering the enum changes its
        // meaning, and a code outside the range throws.
        val result = ChatConnectionResult.values()[resultCode]

        if (result.isSuccess) {
            log.i("IM address $address is generated for user: $nickname with number: $number")
            log.i("Start chat with $address")
            listener.onChatAddressGenerateSucceeded(address)
        } else {
            // Failure reports the enum's string form, not the code.
            listener.onChatAddressGenerateFailed(result.toString())
        }
    }

    companion object {
        private val log = Logger(GenerateAddressReceiver::class.java)
    }
}
