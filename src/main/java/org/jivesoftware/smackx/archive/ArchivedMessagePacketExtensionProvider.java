/*
 * Parses a result element from the archive into an ArchivedMessagePacketExtension, starting with
 * the parser on the result start tag. It reads the id attribute there and then walks the children.
 * A delay element supplies the time stamp, and a message element is handed to Smack's message
 * parser. Parsing stops at the end tag named result.
 */
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ArchivedMessagePacketExtensionProvider implements PacketExtensionProvider
{

	public ArchivedMessagePacketExtensionProvider()
	{

	}

    @Override
    public PacketExtension parseExtension( final XmlPullParser parser )
            throws Exception
    {
        ArchivedMessagePacketExtension archivedMessagePacketExtension = new ArchivedMessagePacketExtension();
        // This must run before parser.next(), while the current event is still the result start
        // tag that carries id.
        archivedMessagePacketExtension.setArchiveId( parser.getAttributeValue("", "id" ));

        boolean done = false;

        while ( !done )
        {
            int eventType = parser.next();

            if ( eventType == XmlPullParser.START_TAG )
            {
                String elementName = parser.getName();
                String elementNamespace = parser.getNamespace();

                // The namespace check is case-insensitive and applies only to delay; any element
                // named message is parsed as a message. Delay and message may come in either
                // order. If no delay appears, the date stays null.
                if( elementName.equals( "delay" ) && elementNamespace.equalsIgnoreCase( "urn:xmpp:delay" ) )
                {
                    archivedMessagePacketExtension.setDate( parser.getAttributeValue( "", "stamp" ) );
                }
                else if( elementName.equals( "message" ) )
                {
                    // parseMessage reads on from the message start tag, and the loop continues
                    // from wherever it leaves the parser.
                    archivedMessagePacketExtension.setMessage( (Message) PacketParserUtils.parseMessage( parser ) );
                }
            }
            else if ( eventType == XmlPullParser.END_TAG )
            {
                if ( parser.getName().equals( ArchivedMessagePacketExtension.ELEMENT_NAME ) )
                {
                    done = true;
                }
            }
        }

        return archivedMessagePacketExtension;
    }
}
