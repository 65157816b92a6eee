// Stand-in for the Smack fork's org.jivesoftware.smackx.packet.DeliveryReceipt (Smack 3.2.1 has no
// XEP-0184 support): the <received xmlns='urn:xmpp:receipts' id='...'/> extension that confirms
// delivery of the message with that id.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DeliveryReceipt implements PacketExtension {

    public static final String ELEMENT = "received";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String id;

    /**
     * @param id the packet id of the message being confirmed
     */
    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' id='" + StringUtils.escapeForXML(id) + "'/>";
    }
}
