package com.cysadex.im.xmpp

import org.jivesoftware.smack.packet.IQ

/**
 * XEP-0199 ping to the server (no "to", so the server itself answers): an IQ get carrying
 * <ping xmlns='urn:xmpp:ping'/>. Any reply, result or error, shows the connection is alive.
 */
class Ping : IQ() {
    init {
        type = Type.GET
    }

    override fun getChildElementXML(): String {
        return "<ping xmlns='urn:xmpp:ping'/>"
    }
}
