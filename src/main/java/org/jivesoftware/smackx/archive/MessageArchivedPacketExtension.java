/*
 * Marks a message with the archive that stored it and the id it got there. toXML writes both
 * values, escaped for XML, as attributes of an empty archived element, and getNamespace reports
 * jabber:client.
 */
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessageArchivedPacketExtension implements PacketExtension
{

	public MessageArchivedPacketExtension()
	{

	}

    /**
     * MessageArchivedPacketExtensionProvider fills these from the by and id attributes, and toXML
     * writes them back to the same attributes.
     */
    private String mArchivedBy;
    private String mArchivedId;

    public static final String NAMESPACE = "jabber:client";
    public static final String ELEMENT_NAME = "archived";

    @Override
    public String toXML()
    {
        return "<archived by='" + StringUtils.escapeForXML(mArchivedBy) + "' id='" + StringUtils.escapeForXML(mArchivedId) + "' />";
    }

    public String getArchivedBy()
    {
        return mArchivedBy;
    }

    public void setArchivedBy(String archivedBy)
    {
        this.mArchivedBy = archivedBy;
    }

    public String getArchivedId()
    {
        return mArchivedId;
    }

    public void setArchivedId(String archivedId)
    {
        this.mArchivedId = archivedId;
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
