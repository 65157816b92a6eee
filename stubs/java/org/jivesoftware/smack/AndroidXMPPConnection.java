// Stand-in for the Smack fork's members on Connection/XMPPConnection that Smack 3.2.1 lacks:
// static initXmppLogger, connect(boolean bind) (a stream resume instead of a resource bind),
// login with a password future (XMPPAuthTimeoutException when the server does not answer), a
// public getConfiguration(), the roster with the five-argument createEntry, and see-other-host
// stream errors with their body. It subclasses the library's XMPPConnection and adds the stream
// hooks that XEP-0198 needs (XmppStreamHandler): Smack 3.2.1's reader ignores top-level elements it
// does not know, so the socket reader is wrapped and every top-level element of the stream is
// reported to the StreamElementListener as it arrives.
package org.jivesoftware.smack;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;

import org.jivesoftware.smack.debugger.XmppLogger;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamErrorWithBody;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class AndroidXMPPConnection extends XMPPConnection {

    /**
     * Told about the stream as the reader thread reads it.
     */
    public interface StreamElementListener {

        /** A new stream header arrived (after connect, TLS or SASL); features follow. */
        void streamOpened();

        /** A top-level element other than a stanza, as its XML text, e.g. "<r xmlns='urn:xmpp:sm:3'/>". */
        void elementReceived(String name, String xml);

        /** A message, presence or iq stanza was read. */
        void stanzaReceived();

        /**
         * The server offers resource binding while connect(false) runs. Returns true when the
         * listener sent a resume request instead, and answers it through streamResumed or
         * streamResumeFailed.
         */
        boolean resumeStream();

        /** The stream was closed by either side with a closing tag, so it cannot be resumed. */
        void streamClosed();
    }

    private final StreamAuthentication streamAuthentication;
    private volatile StreamElementListener streamElementListener;
    private volatile boolean resumeRequested;
    private volatile boolean resumeFailed;
    private volatile boolean closing;
    private volatile StreamErrorWithBody connectStreamError;

    public AndroidXMPPConnection(AndroidConnectionConfiguration config) {
        super(config);
        streamAuthentication = new StreamAuthentication(this);
        saslAuthentication = streamAuthentication;
    }

    /**
     * Logs the raw XML of every connection made after this call through the app's XmppLogger, which
     * passes it, redacted, to logger.
     */
    public static void initXmppLogger(XmppLogger.Logger logger) {
        XmppLogger.setLogger(logger);
        System.setProperty("smack.debuggerClass", XmppLogger.class.getName());
        Connection.DEBUG_ENABLED = true;
    }

    @Override
    public AndroidConnectionConfiguration getConfiguration() {
        return (AndroidConnectionConfiguration) config;
    }

    public void setStreamElementListener(StreamElementListener listener) {
        streamElementListener = listener;
    }

    /**
     * True while the connection shuts down; packets sent then (the unavailable presence) never
     * reach the server as part of the session.
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * Connects; a stream error sent by the server while connecting (e.g. see-other-host) is thrown
     * as an XMPPException whose StreamError is a StreamErrorWithBody. After an abrupt close of a
     * logged-in connection this logs in again, as XMPPConnection.connect() does.
     */
    @Override
    public void connect() throws XMPPException {
        closing = false;
        connectStreamError = null;
        super.connect();
        StreamErrorWithBody error = connectStreamError;
        if (error != null) {
            disconnect();
            throw new XMPPException(error);
        }
    }

    /**
     * With bind false, a connection that was logged in and closed abruptly resumes its previous
     * session (XEP-0198, through the XmppStreamHandler) instead of binding a new resource. When the
     * server refuses the resume, the connection is closed with an error (connectionClosedOnError)
     * so that the caller connects afresh, and XMPPException is thrown.
     */
    public void connect(boolean bind) throws XMPPException {
        if (bind) {
            connect();
            return;
        }
        resumeRequested = true;
        resumeFailed = false;
        try {
            connect();
        } finally {
            resumeRequested = false;
        }
        if (resumeFailed) {
            XMPPException error = new XMPPException("Stream resumption failed");
            PacketReader reader = packetReader;
            if (reader != null && isConnected()) {
                reader.notifyConnectionError(error);
            }
            throw error;
        }
    }

    /**
     * Logs in with the password the future holds. A server that does not answer the authentication
     * or the resource binding in time gives XMPPAuthTimeoutException; a refused login gives
     * XMPPException.
     */
    public void login(String username, StaticPasswordFuture password, String resource) throws XMPPException {
        login(username, password.get(), resource);
    }

    @Override
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        if (roster == null) {
            roster = new AndroidRoster(this);
        }
        super.login(username, password, resource);
    }

    @Override
    public Roster getRoster() {
        synchronized (this) {
            if (roster == null) {
                roster = new AndroidRoster(this);
            }
        }
        return super.getRoster();
    }

    @Override
    public synchronized void disconnect(Presence unavailablePresence) {
        StreamElementListener listener = streamElementListener;
        if (listener != null && packetReader != null) {
            closing = true;
            listener.streamClosed();
        }
        super.disconnect(unavailablePresence);
    }

    @Override
    protected void shutdown(Presence unavailablePresence) {
        closing = true;
        super.shutdown(unavailablePresence);
    }

    /**
     * Drops the connection at once, without the unavailable presence and closing tag, so that the
     * server keeps the session for a resume. The reader then reports connectionClosedOnError.
     */
    public void quickShutdown() {
        closing = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** Called by the stream listener when the server accepted the resume. */
    public void streamResumed() {
        streamAuthentication.resumed();
    }

    /** Called by the stream listener when the server refused the resume: a new resource is bound. */
    public void streamResumeFailed() {
        resumeFailed = true;
        streamAuthentication.bindNewResource();
    }

    @Override
    protected void initDebugger() {
        super.initDebugger();
        reader = new ElementReader(reader);
    }

    private void topLevelElement(String name, String xml) {
        if (localName(name).equals("error") && name.indexOf(':') > 0) {
            streamErrorReceived(xml);
        }
        StreamElementListener listener = streamElementListener;
        if (listener != null) {
            listener.elementReceived(localName(name), xml);
        }
    }

    private void streamErrorReceived(String xml) {
        try {
            XmlPullParser parser = parserFor(xml);
            String code = null;
            String body = "";
            int depth = 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                    // depth 1 is the stream root added by parserFor, 2 the error, 3 its children
                    if (depth == 3 && code == null && !"text".equals(parser.getName())) {
                        code = parser.getName();
                        body = parser.nextText().trim();
                        depth--;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                }
            }
            if (code != null) {
                connectStreamError = new StreamErrorWithBody(code, body);
            }
        } catch (Exception e) {
            // not a well-formed error: the library's reader reports it
        }
    }

    /**
     * A namespace-aware parser over a top-level element of the stream, wrapped in a stream root
     * that declares the stream prefix and the jabber:client default namespace.
     */
    public static XmlPullParser parserFor(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<stream:stream xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams'>" + xml + "</stream:stream>"));
        return parser;
    }

    private static String localName(String qName) {
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    /**
     * Passes the stream through unchanged and tracks its element depth: each element directly below
     * the stream root is reported when complete (stanzas only counted, others with their text).
     */
    private final class ElementReader extends FilterReader {

        private final StringBuilder tag = new StringBuilder();
        private final StringBuilder element = new StringBuilder();
        private boolean inTag;
        private char quote;
        private int depth;
        private String elementName;
        private boolean capturing;

        ElementReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                scan((char) c);
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            for (int i = 0; i < n; i++) {
                scan(buffer[offset + i]);
            }
            return n;
        }

        private void scan(char c) {
            if (!inTag) {
                if (c == '<') {
                    inTag = true;
                    quote = 0;
                    tag.setLength(0);
                    tag.append(c);
                } else if (capturing) {
                    element.append(c);
                }
                return;
            }
            tag.append(c);
            if (tag.length() >= 4 && tag.charAt(1) == '!') {
                // comment or CDATA section: ends only at its own terminator
                boolean cdata = tag.length() >= 9 && tag.indexOf("<![CDATA[") == 0;
                boolean comment = tag.indexOf("<!--") == 0;
                if ((cdata && endsWith("]]>")) || (comment && tag.length() > 6 && endsWith("-->"))
                        || (!cdata && !comment && tag.length() >= 9 && c == '>')) {
                    tagComplete();
                }
                return;
            }
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '>') {
                tagComplete();
            }
        }

        private boolean endsWith(String end) {
            int start = tag.length() - end.length();
            return start >= 0 && tag.indexOf(end, start) == start;
        }

        private void tagComplete() {
            inTag = false;
            String text = tag.toString();
            char kind = text.length() > 1 ? text.charAt(1) : '>';
            if (kind == '?' || kind == '!') {
                if (capturing) {
                    element.append(text);
                }
                return;
            }
            if (kind == '/') {
                depth--;
                if (capturing) {
                    element.append(text);
                }
                if (depth == 1) {
                    elementComplete();
                } else if (depth <= 0) {
                    depth = 0;
                    StreamElementListener listener = streamElementListener;
                    if (listener != null) {
                        listener.streamClosed();
                    }
                }
                return;
            }
            String name = tagName(text);
            boolean empty = text.endsWith("/>");
            if (localName(name).equals("stream") && !empty) {
                depth = 1;
                capturing = false;
                StreamElementListener listener = streamElementListener;
                if (listener != null) {
                    listener.streamOpened();
                }
                return;
            }
            if (depth == 1) {
                elementName = name;
                capturing = !isStanza(name);
                element.setLength(0);
            }
            if (capturing) {
                element.append(text);
            }
            if (!empty) {
                depth++;
            } else if (depth == 1) {
                elementComplete();
            }
        }

        private void elementComplete() {
            if (capturing) {
                capturing = false;
                topLevelElement(elementName, element.toString());
                element.setLength(0);
            } else {
                StreamElementListener listener = streamElementListener;
                if (listener != null) {
                    listener.stanzaReceived();
                }
            }
        }

        private boolean isStanza(String name) {
            return name.equals("message") || name.equals("presence") || name.equals("iq");
        }

        private String tagName(String text) {
            int end = 1;
            while (end < text.length()) {
                char c = text.charAt(end);
                if (Character.isWhitespace(c) || c == '/' || c == '>') {
                    break;
                }
                end++;
            }
            return text.substring(1, end);
        }
    }

    /**
     * SASL authentication that, during connect(false), leaves the resource binding to a stream
     * resume, and that tells a server which never answers from one which refuses.
     */
    private static final class StreamAuthentication extends SASLAuthentication {

        private final AndroidXMPPConnection connection;
        private volatile boolean refused;
        private volatile boolean resumed;
        private volatile String fullJid;

        StreamAuthentication(AndroidXMPPConnection connection) {
            super(connection);
            this.connection = connection;
        }

        @Override
        public String authenticate(String username, String password, String resource) throws XMPPException {
            refused = false;
            resumed = false;
            try {
                String jid = super.authenticate(username, password, resource);
                fullJid = jid;
                return jid;
            } catch (XMPPException e) {
                if (resumed) {
                    // the session, and so its full JID, is the resumed one
                    return fullJid;
                }
                if (!refused && e.getXMPPError() == null) {
                    throw new XMPPAuthTimeoutException(e.getMessage());
                }
                throw e;
            }
        }

        @Override
        void authenticationFailed(String condition) {
            refused = true;
            super.authenticationFailed(condition);
        }

        @Override
        void bindingRequired() {
            if (connection.resumeRequested) {
                StreamElementListener listener = connection.streamElementListener;
                if (listener != null && listener.resumeStream()) {
                    return;
                }
                connection.resumeFailed = true;
            }
            super.bindingRequired();
        }

        void resumed() {
            resumed = true;
            // wakes authenticate(), which waits for a binding that will not come
            synchronized (this) {
                notifyAll();
            }
        }

        void bindNewResource() {
            super.bindingRequired();
        }
    }
}
