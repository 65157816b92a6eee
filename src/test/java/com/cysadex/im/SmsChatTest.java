/*
 * Plays the SMS gateway itself. A raw socket joins the chat server's component port, opens a
 * component stream and authenticates with a SHA-1 handshake. It then sends chat messages to Alice
 * from an SMS address, with bodies that carry numbered fragments of a text. A daemon thread
 * appends everything the server sends to a shared buffer, which the test searches for the
 * handshake reply and for Alice's outgoing SMS. gatewayConnects must run before gatewaySends, and
 * the after-step closes the socket, which ends the reader thread.
 */
package com.cysadex.im;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.im.frontend.IMActivity;

import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SMS chats through the chat server's SMS gateway (a component the test plays). */
public class SmsChatTest extends ChatJobTestBase {
    /**
     * The sender sits on the sms subdomain, the domain the component stream names in its to
     * attribute.
     */
    private static final String PARCEL_JID = "2425550199@sms.127.0.0.1";
    private Socket gateway;
    /**
     * StringBuffer is synchronized, because the reader thread appends to it while the test thread
     * matches against it.
     */
    private final StringBuffer fromServer = new StringBuffer();
    /**
     * The counter is incremented before use, so message ids run sms-1, sms-2 and so on, each one
     * unique.
     */
    private int sent;

    @Test
    public void smsChatThroughGateway() throws Exception {
        mainScreen();
        chatsTab();
        gatewayConnects();
        // A text in two parts, then a part numbered beyond its count, which the app drops.
        gatewaySends("fragment.messaging.vendor.example:MessageID=m77&MessageParts=2&ThisPart=1&Fragment=Your parcel ");
        gatewaySends("fragment.messaging.vendor.example:MessageID=m77&MessageParts=2&ThisPart=2&Fragment=is at the depot");
        gatewaySends("fragment.messaging.vendor.example:MessageID=m78&MessageParts=2&ThisPart=3&Fragment=Stray part");
        waitForText("Your parcel is at the depot");
        assertFalse(Device.visibleText().contains("Stray part"));
        tapText("Your parcel is at the depot");
        screen(IMActivity.class);
        type(R.id.chat_entry, "Please deliver tomorrow");
        click(R.id.chat_send);
        assertTrue("gateway got:\n" + fromServer, Device.waitFor(() -> {
            tick(50);
            // Each dot around the address matches either quote, and DOTALL lets the body follow
            // line breaks inside the element.
            return Pattern.compile("<message[^>]*to=.2425550199@sms\\.127\\.0\\.0\\.1.[^>]*>.*Please deliver tomorrow",
                    Pattern.DOTALL).matcher(fromServer).find();
        }, 20000));
        // A part that comes again (a redelivery) counts once: the text is whole after the last part.
        gatewaySends("fragment.messaging.vendor.example:MessageID=m79&MessageParts=2&ThisPart=1&Fragment=Driver is ");
        // Part 1 arrives twice; the text must read once, not "Driver is Driver is".
        gatewaySends("fragment.messaging.vendor.example:MessageID=m79&MessageParts=2&ThisPart=1&Fragment=Driver is ");
        gatewaySends("fragment.messaging.vendor.example:MessageID=m79&MessageParts=2&ThisPart=2&Fragment=on the way");
        waitForText("Driver is on the way");
    }

    /** The SMS gateway joins the chat server as an external component (XEP-0114). */
    private void gatewayConnects() throws Exception {
        // 5347 is the port conventionally used for XEP-0114 components.
        gateway = new Socket("127.0.0.1", 5347);
        // The server answers with its own stream header, whose id the handshake needs.
        write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams'"
                + " to='sms.127.0.0.1'>");
        InputStream in = gateway.getInputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    fromServer.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception closed) {
                // the test closed the gateway
            }
        });
        // As a daemon, a reader blocked in read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The pattern captures the id attribute's value, whichever quote encloses it.
        Pattern streamId = Pattern.compile("<stream:stream[^>]* id=['\"]([^'\"]+)");
        assertTrue(Device.waitFor(() -> streamId.matcher(fromServer).find(), 5000));
        Matcher id = streamId.matcher(fromServer);
        id.find();
        // XEP-0114 authenticates with the hex SHA-1 of the stream id followed by the component's
        // shared secret.
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest((id.group(1) + "sms-gateway").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each of the 20 digest bytes becomes two lower-case hex digits, 40 characters in all.
            hex.append(String.format("%02x", b));
        }
        write("<handshake>" + hex + "</handshake>");
        // On success the server replies with a handshake element of its own.
        assertTrue("no handshake: " + fromServer, Device.waitFor(() -> fromServer.indexOf("<handshake") >= 0, 5000));
    }

    private void gatewaySends(String body) throws Exception {
        // The bodies hold query-style '&' characters that would break the XML, so only '&' is
        // escaped, and bodies must contain no '<'.
        write("<message id='sms-" + ++sent + "' from='" + PARCEL_JID + "' to='" + ALICE_JID + "' type='chat'><body>" + body.replace("&", "&amp;") + "</body></message>");
    }

    private void write(String xml) throws Exception {
        // Flushing after each element lets the server act on it at once.
        OutputStream out = gateway.getOutputStream();
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @After
    public void gatewayLeaves() throws Exception {
        // The socket is null when the test failed before gatewayConnects opened it.
        if (gateway != null) {
            gateway.close();
        }
    }
}
