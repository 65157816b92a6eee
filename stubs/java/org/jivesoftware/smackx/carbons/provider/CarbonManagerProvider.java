// Stand-in for Smack 3.4's org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider (not in
// Smack 3.2.1): parses an XEP-0280 <received/> or <sent/> carbon and its <forwarded/> into a Carbon.
package org.jivesoftware.smackx.carbons.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;

public class CarbonManagerProvider implements PacketExtensionProvider {

    public CarbonManagerProvider() {
    }

    /**
     * Starts on the received or sent start tag and leaves the parser on its end tag.
     */
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Carbon.Direction direction = Carbon.Direction.valueOf(parser.getName());
        Forwarded forwarded = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "forwarded".equals(parser.getName())) {
                forwarded = (Forwarded) new ForwardedProvider().parseExtension(parser);
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                    || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new Carbon(direction, forwarded);
    }
}
