/*
 * Builds a GET request for the message archive, with optional paging: after names the item to
 * continue from, and max caps how many results come back. getChildElementXML writes a query
 * element in the same namespace that ArchiveCompleteIQ uses, so the service's answer matches that
 * response type.
 */
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.log.LoggingManager;
import org.jivesoftware.smack.log.SmackLogger;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IQ packet to request data from a message archive service.
 */
public class ArchiveQueryPacket extends IQ
{
    private static final SmackLogger logger = LoggingManager.getLogger(ArchiveQueryPacket.class);

    private final String mAfter;
    private final int mMax;

    public ArchiveQueryPacket( final String after, final int max )
    {
        this.mAfter = after;
        this.mMax = max;

        logger.debug( "New ArchiveQuery created for messages after: " + this.mAfter );
        // GET is set here, so every instance is a read request without the caller having to set
        // the type.
        setType( Type.GET );
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( "<query xmlns='" );
        stringBuilder.append( ArchiveCompleteIQ.NAMESPACE );
        stringBuilder.append( "'>" );

        // Only add the set element if either the "after" or "max" parameters are being set.
        if( mAfter != null || mMax > 0 )
        {
            stringBuilder.append( "<set xmlns=\'http://jabber.org/protocol/rsm\'>" );

            if( mAfter != null )
            {
                stringBuilder.append( "<after>" );
                // after is caller text and is escaped. max is an int and needs no escaping.
                stringBuilder.append( StringUtils.escapeForXML( mAfter ) );
                stringBuilder.append( "</after>" );
            }

            if( mMax > 0 )
            {
                stringBuilder.append( "<max>" );
                stringBuilder.append( mMax );
                stringBuilder.append( "</max>" );
            }

            stringBuilder.append( "</set>" );
        }

        stringBuilder.append( "</query>" );

        return stringBuilder.toString();
    }
}
