// Stand-in for Smack 3.4's org.jivesoftware.smackx.forward.Forwarded (not in Smack 3.2.1): the XEP-0297
// <forwarded xmlns='urn:xmpp:forward:0'> extension holding a forwarded stanza and, optionally, the
// delay stamp of when it was first received.
package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInfo;

public class Forwarded implements PacketExtension {

    public static final String ELEMENT = "forwarded";
    public static final String NAMESPACE = "urn:xmpp:forward:0";

    private final DelayInfo delay;
    private final Packet forwardedPacket;

    /**
     * @param delay the delay stamp, or null
     * @param forwardedPacket the forwarded stanza
     */
    public Forwarded(DelayInfo delay, Packet forwardedPacket) {
        this.delay = delay;
        this.forwardedPacket = forwardedPacket;
    }

    public Packet getForwardedPacket() {
        return forwardedPacket;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        if (delay != null) {
            xml.append(delay.toXML());
        }
        if (forwardedPacket != null) {
            xml.append(forwardedPacket.toXML());
        }
        return xml.append("</" + ELEMENT + ">").toString();
    }
}
