// Stand-in for Smack 3.4's org.jivesoftware.smackx.carbons.Carbon (not in Smack 3.2.1), with the
// Smack fork's Direction.getElementName(): an XEP-0280 message carbon, <received/> or <sent/> in
// urn:xmpp:carbons:2, wrapping the copied message in an XEP-0297 <forwarded/>.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.forward.Forwarded;

public class Carbon implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    /** received: a copy of a message sent to another of our resources; sent: one sent by it. */
    public enum Direction {
        received,
        sent;

        public String getElementName() {
            return name();
        }
    }

    private final Direction direction;
    private final Forwarded forwarded;

    public Carbon(Direction direction, Forwarded forwarded) {
        this.direction = direction;
        this.forwarded = forwarded;
    }

    /** The forwarded copy, or null when the carbon carried none. */
    public Forwarded getForwarded() {
        return forwarded;
    }

    @Override
    public String getElementName() {
        return direction.getElementName();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns='" + NAMESPACE + "'>"
                + (forwarded == null ? "" : forwarded.toXML())
                + "</" + getElementName() + ">";
    }
}
