package com.cysadex.im

import com.cysadex.engine.EngineContextInterface

/**
 * An implementation of the InboundProcessor for SMS messages.
 */
class SmsInboundProcessor(
    context: EngineContextInterface, imSystem: IMSystem, imProcessor: SmsImProcessor
) : InboundProcessor(context, imSystem, imProcessor) {

    /**
     * SMS messages are never treated as coming from this user.
     */
    override fun messageFromThisUser(remoteJid: String?) = false

}
