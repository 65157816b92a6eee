// Stand-in for the Smack fork's five-argument Roster.createEntry (Smack 3.2.1's createEntry always
// asks for a subscription and sends no nickname). AndroidXMPPConnection makes its roster one of
// these.
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.Nick;

public class AndroidRoster extends Roster {

    private final Connection connection;

    AndroidRoster(Connection connection) {
        super(connection);
        this.connection = connection;
    }

    /**
     * Adds or renames user in the server roster (a roster set, waited for), then, when request is
     * true, asks user for a presence subscription, naming us by displayName (XEP-0172) when given.
     *
     * @throws XMPPException when the server rejects the roster set or does not answer it
     */
    public void createEntry(String user, String name, String[] groups, String displayName, boolean request)
            throws XMPPException {
        if (!connection.isAuthenticated()) {
            throw new IllegalStateException("Not logged in to server.");
        }
        RosterPacket rosterSet = new RosterPacket();
        rosterSet.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        if (groups != null) {
            for (String group : groups) {
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        rosterSet.addRosterItem(item);

        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(rosterSet.getPacketID()));
        IQ reply;
        try {
            connection.sendPacket(rosterSet);
            reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        }
        if (reply.getType() == IQ.Type.ERROR) {
            throw new XMPPException(reply.getError());
        }

        if (request) {
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(user);
            if (displayName != null) {
                subscribe.addExtension(new Nick(displayName));
            }
            connection.sendPacket(subscribe);
        }
    }
}
