/*
 * Builds a MessageArchivedPacketExtension from the by and id attributes of the current start tag.
 * It never calls parser.next(), so the parser stays on that tag. An absent attribute leaves its
 * field null.
 */
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageArchivedPacketExtensionProvider implements PacketExtensionProvider
{

	public MessageArchivedPacketExtensionProvider()
	{

	}

    @Override
    public PacketExtension parseExtension( final XmlPullParser parser ) {
        MessageArchivedPacketExtension archivedExtension = new MessageArchivedPacketExtension();
        archivedExtension.setArchivedBy(parser.getAttributeValue("", "by"));
        archivedExtension.setArchivedId(parser.getAttributeValue("", "id"));

        return archivedExtension;
    }
}
