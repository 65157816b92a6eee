// Stand-in for Smack 3.4's org.jivesoftware.smackx.carbons.CarbonManager (not in Smack 3.2.1):
// XEP-0280 message carbons on one connection: asks the server (service discovery) whether it
// supports them, enables or disables them with <enable/>/<disable/> IQs in urn:xmpp:carbons:2, and
// finds the carbon in a received message.
package org.jivesoftware.smackx.carbons;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

public class CarbonManager {

    private static final Map<Connection, CarbonManager> INSTANCES = new WeakHashMap<Connection, CarbonManager>();

    private final Connection connection;
    private volatile boolean enabled;

    private CarbonManager(final Connection connection) {
        this.connection = connection;
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        if (sdm != null) {
            sdm.addFeature(Carbon.NAMESPACE);
        }
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                synchronized (INSTANCES) {
                    INSTANCES.remove(connection);
                }
            }
        });
    }

    /**
     * The one manager of connection; it remembers whether carbons were enabled while the
     * connection reconnects.
     */
    public static CarbonManager getInstanceFor(Connection connection) {
        synchronized (INSTANCES) {
            CarbonManager manager = INSTANCES.get(connection);
            if (manager == null) {
                manager = new CarbonManager(connection);
                INSTANCES.put(connection, manager);
            }
            return manager;
        }
    }

    /**
     * Asks the server, and waits for its answer; false when it lacks the feature or does not
     * answer.
     */
    public boolean isSupportedByServer() {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        if (sdm == null) {
            return false;
        }
        try {
            return sdm.discoverInfo(connection.getServiceName()).containsFeature(Carbon.NAMESPACE);
        } catch (XMPPException e) {
            return false;
        }
    }

    /** Whether the server last confirmed carbons as enabled. */
    public boolean getCarbonsEnabled() {
        return enabled;
    }

    /**
     * Sends the enable (true) or disable request without waiting; the state changes when the
     * server confirms.
     */
    public void sendCarbonsEnabled(final boolean newState) {
        final IQ request = carbonsIq(newState);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                connection.removePacketListener(this);
                if (((IQ) packet).getType() == IQ.Type.RESULT) {
                    enabled = newState;
                }
            }
        }, new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
    }

    /**
     * Enables carbons and waits for the server's answer; true when it confirmed.
     */
    public boolean enableCarbons() {
        IQ request = carbonsIq(true);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        IQ reply;
        try {
            connection.sendPacket(request);
            reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (reply != null && reply.getType() == IQ.Type.RESULT) {
            enabled = true;
            return true;
        }
        return false;
    }

    /**
     * The carbon (received or sent) that message carries, or null when it is not a carbon.
     */
    public static Carbon getCarbon(Message message) {
        for (Carbon.Direction direction : Carbon.Direction.values()) {
            Object extension = message.getExtension(direction.getElementName(), Carbon.NAMESPACE);
            if (extension instanceof Carbon) {
                return (Carbon) extension;
            }
        }
        return null;
    }

    private static IQ carbonsIq(final boolean enable) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<" + (enable ? "enable" : "disable") + " xmlns='" + Carbon.NAMESPACE + "'/>";
            }
        };
        iq.setType(IQ.Type.SET);
        return iq;
    }
}
