/*
 * Holds one archived message as the service returns it in a result element: the archive id, the
 * forwarded Message, and the time from its delay stamp. The provider fills it through the setters.
 * toXML writes it back as result, then forwarded, then the message's own XML and a delay element
 * whose stamp comes from DATE_FORMAT. The string date setter parses with the same format and falls
 * back to the current time when parsing fails.
 */
package org.jivesoftware.smackx.archive;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/************
 * Packet extension carrying an archived message together with its archive id and delay stamp.
 */
public class ArchivedMessagePacketExtension implements PacketExtension
{
    private String mArchiveId;
    private Message mMessage;
    private Date mDate;

    public static final String NAMESPACE = "urn:xmpp:mam:tmp";
    public static final String ELEMENT_NAME = "result";

    /**
     * Second precision and a numeric offset without a colon, such as "2013-05-01T10:30:15+0000".
     * SimpleDateFormat uses the JVM's default time zone, so the stamp written by toXML carries
     * that zone's offset.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public String toXML()
    {
        return "<result xmlns='urn:xmpp:mam:tmp' id='" + StringUtils.escapeForXML( mArchiveId ) + "'>" +
                "<forwarded xmlns='urn:xmpp:forward:0'>" +
                    mMessage.toXML() +
                    "<delay xmlns='urn:xmpp:delay' stamp='" + DATE_FORMAT.format( mDate ) + "'/>" +
                "</forwarded>" +
                "</result>";
    }

    public void setMessage( Message message )
    {
        this.mMessage = message;
    }

    public Message getMessage()
    {
        return mMessage;
    }

    public void setDate( String date )
    {
        try
        {
            // Normalize "Z" timezone notation to "+0000", drop fractional seconds and remove the colon
            // from the offset so the date format can parse it.
            synchronized ( DATE_FORMAT )
            {
                // "2013-05-01T10:30:15.123Z" becomes "2013-05-01T10:30:15.123+0000" and then
                // "2013-05-01T10:30:15+0000". "2013-05-01T10:30:15+02:00" becomes
                // "2013-05-01T10:30:15+0200". A null date throws NullPointerException at
                // replaceAll, which the ParseException catch does not handle.
                this.mDate = DATE_FORMAT.parse( date.replaceAll( "Z", "+0000" ).replaceAll( "\\.\\d+", "" )
                        .replaceAll( "([+-]\\d{2}):(\\d{2})$", "$1$2" ) );
            }
        }
        catch ( ParseException e )
        {
            // Unparseable date, so set the date to right now.
            this.mDate = new Date();
        }
    }

    /**
     * Stores the Date as given, with no parsing and no fallback.
     */
    public void setDate( Date date )
    {
        this.mDate = date;
    }

    public Date getDate()
    {
        return mDate;
    }

    public void setArchiveId( String archiveId )
    {
        this.mArchiveId = archiveId;
    }

    public String getArchiveId()
    {
        return this.mArchiveId;
    }

    @Override
    public String getElementName()
    {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }
}
