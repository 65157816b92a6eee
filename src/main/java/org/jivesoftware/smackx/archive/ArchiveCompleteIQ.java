package org.jivesoftware.smackx.archive;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/**
 * Represents an archive complete response from the message archiving service.
 */
public class ArchiveCompleteIQ extends IQ
{
    public static final String NAMESPACE = "urn:xmpp:mam:tmp";
    public static final String ELEMENT_NAME = "query";

    private Date mStart;
    private Date mEnd;
    private String mFirst;
    private String mLast;
    private int mCount;

    /**
     * Second precision with a numeric zone offset, so "2013-05-01T10:30:15+0000" parses. Both
     * setters share this one instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public ArchiveCompleteIQ()
    {
        super();
    }

    public Date getStart()
    {
        return mStart;
    }

    /**
     * Takes the raw element text. A value that does not fit DATE_FORMAT leaves the start at the
     * current time instead of raising an error.
     */
    public void setStart(String start)
    {
        try
        {
            // Normalize "Z" timezone notation to "+0000", drop fractional seconds and remove the colon
            // from the offset so the date format can parse it.
            synchronized (DATE_FORMAT)
            {
                mStart = DATE_FORMAT.parse(start.replaceAll("Z", "+0000").replaceAll("\\.\\d+", "")
                        .replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2"));
            }
        }
        catch (ParseException e)
        {
            // Unparseable date, so set the date to right now.
            mStart = new Date();
        }
    }

    public Date getEnd()
    {
        return mEnd;
    }

    public void setEnd(String end)
    {
        try
        {
            // Normalize "Z" timezone notation to "+0000", drop fractional seconds and remove the colon
            // from the offset so the date format can parse it.
            synchronized (DATE_FORMAT)
            {
                mEnd = DATE_FORMAT.parse(end.replaceAll("Z", "+0000").replaceAll("\\.\\d+", "")
                        .replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2"));
            }
        }
        catch (ParseException e)
        {
            // Unparseable date, so set the date to right now.
            mEnd = new Date();
        }
    }

    public String getFirst()
    {
        return mFirst;
    }

    public void setFirst(String first)
    {
        this.mFirst = first;
    }

    public String getLast()
    {
        return mLast;
    }

    public void setLast(String last)
    {
        this.mLast = last;
    }

    public int getCount()
    {
        return mCount;
    }

    /**
     * Integer.parseInt throws NumberFormatException on empty or non-numeric text. Nothing here
     * catches it, so it reaches the provider's caller.
     */
    public void setCount(String count)
    {
        this.mCount = Integer.parseInt(count);
    }

    @Override
    public String getChildElementXML()
    {
        // This IQ response isn't meant to be sent out anywhere.
        return null;
    }
}
