// Stand-in for the Smack fork's org.jivesoftware.smackx.XmppStreamHandler (not in Smack 3.2.1):
// XEP-0198 stream management (urn:xmpp:sm:3) on an AndroidXMPPConnection. After the first login,
// and after a login again that bound a new resource, it enables management with resumption; it
// counts the stanzas sent and received, asks the server to acknowledge each stanza sent (<r/>),
// answers the server's requests (<a h='...'/>), reports each sent packet as acknowledged or
// dropped to its PacketAckListener, and, when the connection is reconnected with connect(false),
// resumes the session and sends again what the server had not acknowledged.
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AndroidXMPPConnection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class XmppStreamHandler implements AndroidXMPPConnection.StreamElementListener {

    public static final String NAMESPACE = "urn:xmpp:sm:3";

    private static final String[] ELEMENTS = { "enabled", "resumed", "failed", "a", "r" };

    /**
     * Told, for every stanza sent while stream management is on, whether the server acknowledged
     * it or it was lost with the session.
     */
    public interface PacketAckListener {
        void onPacketAcked(Packet packet);

        void onPacketDropped(Packet packet);
    }

    private final XMPPConnection connection;
    private final PacketAckListener ackListener;

    private final LinkedList<Sent> unacked = new LinkedList<Sent>();
    private int maxOutgoingQueueSize = Integer.MAX_VALUE;
    private boolean smOffered;
    private boolean counting;
    private boolean outgoingEnabled;
    private boolean resumePending;
    private String sessionId;
    private long incomingCount;
    private long outgoingCount;

    public XmppStreamHandler(XMPPConnection connection, PacketAckListener ackListener) {
        this.connection = connection;
        this.ackListener = ackListener;
        if (connection instanceof AndroidXMPPConnection) {
            ((AndroidXMPPConnection) connection).setStreamElementListener(this);
        }
        // A connection that logged in again with a new resource (not resumed) starts a new
        // managed session.
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void reconnectionSuccessful() {
                if (XmppStreamHandler.this.connection.isAuthenticated() && !isOutgoingSmEnabled()) {
                    notifyInitialLogin();
                }
            }
        });
        connection.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                packetSent(packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return !(packet instanceof Nonza);
            }
        });
    }

    /**
     * Registers the parser of the stream management elements with the ProviderManager; the
     * handler reads the elements the server sends through it.
     */
    public static void addExtensionProviders() {
        StreamElementProvider provider = new StreamElementProvider();
        for (String element : ELEMENTS) {
            ProviderManager.getInstance().addExtensionProvider(element, NAMESPACE, provider);
        }
    }

    /**
     * At most this many unacknowledged packets are kept for resending; beyond it the oldest is
     * reported dropped.
     */
    public synchronized void setMaxOutgoingQueueSize(int size) {
        maxOutgoingQueueSize = size;
    }

    /** True while the server keeps a session that connect(false) can resume. */
    public synchronized boolean isResumePossible() {
        return sessionId != null;
    }

    /** True while the server acknowledges the stanzas sent on this stream. */
    public synchronized boolean isOutgoingSmEnabled() {
        return outgoingEnabled;
    }

    /**
     * To be called after a login that bound a new resource: starts a new managed session when the
     * server offers stream management. Packets of an earlier session still unacknowledged are
     * reported dropped.
     */
    public void notifyInitialLogin() {
        List<Packet> dropped;
        boolean enable;
        synchronized (this) {
            dropped = takeUnacked();
            sessionId = null;
            incomingCount = 0;
            outgoingCount = 0;
            outgoingEnabled = false;
            resumePending = false;
            enable = smOffered;
            if (enable) {
                // counting starts with the enable request: the server counts what follows it
                send("<enable xmlns='" + NAMESPACE + "' resume='true'/>");
                counting = true;
            }
        }
        reportDropped(dropped);
    }

    /**
     * Drops the connection without closing the session, so that it can be resumed.
     */
    public void quickShutdown() {
        if (connection instanceof AndroidXMPPConnection) {
            ((AndroidXMPPConnection) connection).quickShutdown();
        } else {
            connection.disconnect();
        }
    }

    // ---- AndroidXMPPConnection.StreamElementListener (reader thread) ----

    @Override
    public synchronized void streamOpened() {
        smOffered = false;
        counting = false;
        outgoingEnabled = false;
    }

    @Override
    public void stanzaReceived() {
        synchronized (this) {
            if (counting) {
                incomingCount++;
            }
        }
    }

    @Override
    public void elementReceived(String name, String xml) {
        try {
            XmlPullParser parser = AndroidXMPPConnection.parserFor(xml);
            parser.next();
            parser.next();
            if ("features".equals(name)) {
                featuresReceived(parser);
                return;
            }
            if (!NAMESPACE.equals(parser.getNamespace())) {
                return;
            }
            PacketExtensionProvider provider = (PacketExtensionProvider) ProviderManager.getInstance()
                    .getExtensionProvider(parser.getName(), NAMESPACE);
            if (provider == null) {
                provider = new StreamElementProvider();
            }
            StreamElement element = (StreamElement) provider.parseExtension(parser);
            handle(element);
        } catch (Exception e) {
            // a malformed element is ignored, as the library's reader ignores unknown ones
        }
    }

    @Override
    public boolean resumeStream() {
        List<Packet> dropped = null;
        String resume = null;
        synchronized (this) {
            if (sessionId != null && smOffered) {
                resumePending = true;
                counting = false;
                resume = "<resume xmlns='" + NAMESPACE + "' h='" + incomingCount + "' previd='"
                        + escape(sessionId) + "'/>";
            } else {
                sessionId = null;
                dropped = takeUnacked();
            }
        }
        if (resume == null) {
            reportDropped(dropped);
            return false;
        }
        send(resume);
        return true;
    }

    @Override
    public void streamClosed() {
        List<Packet> dropped;
        synchronized (this) {
            sessionId = null;
            counting = false;
            outgoingEnabled = false;
            resumePending = false;
            dropped = takeUnacked();
        }
        reportDropped(dropped);
    }

    // ---- protocol ----

    private void featuresReceived(XmlPullParser parser) throws Exception {
        boolean offered = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "sm".equals(parser.getName())
                    && NAMESPACE.equals(parser.getNamespace())) {
                offered = true;
            }
        }
        synchronized (this) {
            smOffered = offered;
        }
    }

    private void handle(StreamElement element) {
        String name = element.getElementName();
        if ("r".equals(name)) {
            long h;
            synchronized (this) {
                h = incomingCount;
            }
            send("<a xmlns='" + NAMESPACE + "' h='" + h + "'/>");
        } else if ("a".equals(name)) {
            acknowledged(element.getLong("h"));
        } else if ("enabled".equals(name)) {
            synchronized (this) {
                String resume = element.getAttribute("resume");
                sessionId = ("true".equals(resume) || "1".equals(resume)) ? element.getAttribute("id") : null;
                incomingCount = 0;
                counting = true;
                outgoingEnabled = true;
            }
        } else if ("resumed".equals(name)) {
            resumed(element.getLong("h"));
        } else if ("failed".equals(name)) {
            failed();
        }
    }

    private void resumed(long h) {
        acknowledged(h);
        List<Packet> resend;
        synchronized (this) {
            resend = takeUnacked();
            outgoingCount = h;
            resumePending = false;
            counting = true;
            outgoingEnabled = true;
        }
        if (connection instanceof AndroidXMPPConnection) {
            ((AndroidXMPPConnection) connection).streamResumed();
        }
        // the server lost these with the old stream: they are counted and kept again as sent now
        for (Packet packet : resend) {
            connection.sendPacket(packet);
        }
    }

    private void failed() {
        boolean wasResuming;
        List<Packet> dropped = null;
        synchronized (this) {
            wasResuming = resumePending;
            resumePending = false;
            counting = false;
            outgoingEnabled = false;
            if (wasResuming) {
                sessionId = null;
                dropped = takeUnacked();
            } else {
                // enabling was refused: what was sent since went out unmanaged
                unacked.clear();
            }
        }
        if (wasResuming) {
            reportDropped(dropped);
            if (connection instanceof AndroidXMPPConnection) {
                ((AndroidXMPPConnection) connection).streamResumeFailed();
            }
        }
    }

    private void acknowledged(long h) {
        List<Packet> acked = new ArrayList<Packet>();
        synchronized (this) {
            while (!unacked.isEmpty() && unacked.getFirst().sequence <= h) {
                acked.add(unacked.removeFirst().packet);
            }
        }
        for (Packet packet : acked) {
            ackListener.onPacketAcked(packet);
        }
    }

    private void packetSent(Packet packet) {
        List<Packet> dropped = new ArrayList<Packet>();
        synchronized (this) {
            if (!counting || isClosing()) {
                return;
            }
            outgoingCount++;
            unacked.addLast(new Sent(outgoingCount, packet));
            while (unacked.size() > maxOutgoingQueueSize) {
                dropped.add(unacked.removeFirst().packet);
            }
        }
        reportDropped(dropped);
        send("<r xmlns='" + NAMESPACE + "'/>");
    }

    private boolean isClosing() {
        return connection instanceof AndroidXMPPConnection && ((AndroidXMPPConnection) connection).isClosing();
    }

    private List<Packet> takeUnacked() {
        List<Packet> packets = new ArrayList<Packet>(unacked.size());
        for (Sent sent : unacked) {
            packets.add(sent.packet);
        }
        unacked.clear();
        return packets;
    }

    private void reportDropped(List<Packet> dropped) {
        if (dropped != null) {
            for (Packet packet : dropped) {
                ackListener.onPacketDropped(packet);
            }
        }
    }

    private void send(String xml) {
        try {
            connection.sendPacket(new Nonza(xml));
        } catch (IllegalStateException e) {
            // not connected: the stream is gone, and with it what this element was about
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
    }

    private static final class Sent {
        final long sequence;
        final Packet packet;

        Sent(long sequence, Packet packet) {
            this.sequence = sequence;
            this.packet = packet;
        }
    }

    /**
     * A stream management element written to the stream as it is; not a stanza, so not counted.
     */
    private static final class Nonza extends Packet {
        private final String xml;

        Nonza(String xml) {
            this.xml = xml;
        }

        @Override
        public String toXML() {
            return xml;
        }
    }

    /**
     * A stream management element received: its name and attributes.
     */
    public static class StreamElement implements PacketExtension {
        private final String name;
        private final Map<String, String> attributes;

        public StreamElement(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public String getAttribute(String attribute) {
            return attributes.get(attribute);
        }

        long getLong(String attribute) {
            String value = attributes.get(attribute);
            return value == null ? 0L : Long.parseLong(value.trim());
        }

        @Override
        public String getElementName() {
            return name;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public String toXML() {
            StringBuilder xml = new StringBuilder("<").append(name).append(" xmlns='").append(NAMESPACE).append('\'');
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                xml.append(' ').append(attribute.getKey()).append("='").append(escape(attribute.getValue())).append('\'');
            }
            return xml.append("/>").toString();
        }
    }

    /**
     * Parses enabled, resumed, failed, a and r: the attributes are kept, children (the error
     * condition of failed) are passed over.
     */
    public static class StreamElementProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String name = parser.getName();
            Map<String, String> attributes = new HashMap<String, String>();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            int depth = parser.getDepth();
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                event = parser.next();
            }
            return new StreamElement(name, attributes);
        }
    }
}
