// Stand-in for Smack 3.4's org.jivesoftware.smackx.forward.provider.ForwardedProvider (not in Smack
// 3.2.1): parses an XEP-0297 <forwarded/> element, its <message/> and its urn:xmpp:delay stamp, into
// a Forwarded.
package org.jivesoftware.smackx.forward.provider;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

public class ForwardedProvider implements PacketExtensionProvider {

    public ForwardedProvider() {
    }

    /**
     * Starts on the forwarded start tag and leaves the parser on its end tag.
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        DelayInfo delay = null;
        Packet packet = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("message".equals(parser.getName())) {
                    packet = PacketParserUtils.parseMessage(parser);
                } else if ("delay".equals(parser.getName()) && "urn:xmpp:delay".equals(parser.getNamespace())) {
                    delay = (DelayInfo) new DelayInfoProvider().parseExtension(parser);
                }
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                    || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new Forwarded(delay, packet);
    }
}
