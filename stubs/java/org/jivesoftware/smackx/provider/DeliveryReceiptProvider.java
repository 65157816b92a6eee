// Stand-in for the Smack fork's org.jivesoftware.smackx.provider.DeliveryReceiptProvider (Smack
// 3.2.1 has no XEP-0184 support): parses <received xmlns='urn:xmpp:receipts' id='...'/> into a
// DeliveryReceipt.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptProvider implements PacketExtensionProvider {

    public DeliveryReceiptProvider() {
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
        // leave the parser on the element's end tag
        int depth = parser.getDepth();
        int event = parser.getEventType();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        return receipt;
    }
}
