/*
 * Turns the archive service's closing query response into an ArchiveCompleteIQ by pulling parser
 * events until an end tag named query. The text of the start, end, first, last and count children
 * goes to the matching setters, so dates are normalized and parsed there and count becomes an int.
 * A count that is not an integer makes Integer.parseInt throw NumberFormatException out of
 * parseIQ. Other elements are ignored.
 */
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ArchiveCompleteProvider implements IQProvider
{

    @Override
    public IQ parseIQ( final XmlPullParser parser )
            throws Exception
    {
        ArchiveCompleteIQ archiveCompleteIQ = new ArchiveCompleteIQ();

        boolean done = false;

        // Only an end tag named query, in any namespace, ends the loop. The end tags of the
        // children fall through the END_TAG branch without stopping it.
        while ( !done )
        {
            int eventType = parser.next();

            if ( eventType == XmlPullParser.START_TAG )
            {
                String elementName = parser.getName();
                // Step onto a kept element's content so getText() returns its text rather than the
                // tag name.
                if ( elementName.equals( "start" ) || elementName.equals( "end" )
                        || elementName.equals( "first" ) || elementName.equals( "last" )
                        || elementName.equals( "count" ) )
                {
                    eventType = parser.next();
                }

                // The reassigned eventType is not read again. getText() now returns the character
                // data, so "42" for a count element holding 42.
                if( elementName.equals( "start" ) )
                {
                    archiveCompleteIQ.setStart( parser.getText() );
                }
                else if( elementName.equals( "end" ) )
                {
                   archiveCompleteIQ.setEnd( parser.getText() );
                }
                else if( elementName.equals( "first" ) )
                {
                    archiveCompleteIQ.setFirst( parser.getText() );
                }
                else if( elementName.equals( "last" ) )
                {
                    archiveCompleteIQ.setLast( parser.getText() );
                }
                else if( elementName.equals( "count" ) )
                {
                    archiveCompleteIQ.setCount( parser.getText() );
                }
            }
            else if ( eventType == XmlPullParser.END_TAG )
            {
                if ( parser.getName().equals( ArchiveCompleteIQ.ELEMENT_NAME ) )
                {
                    done = true;
                }
            }
        }

        return archiveCompleteIQ;
    }
}
