/*
 * Copies every raw XML string written to or read from a connection to a process-wide logger, after
 * redacting message bodies and vCard contents. The constructor wraps the given writer and reader
 * in observable streams and registers one listener on both. Traffic is logged only if the
 * connection uses the wrappers returned here or by the newConnection methods, and only once
 * setLogger has supplied a sink.
 */
package org.jivesoftware.smack.debugger;

import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

/**
 * A Debugger with customizable logger and some redaction.
 *
 */
public class XmppLogger implements SmackDebugger {

    public static interface Logger {
        void log(String message);
    }

    private static class RawXmlListener implements PacketListener, WriterListener, ReaderListener {
        private static final String SUPPRESSED_MESSAGE = "*** details suppressed ***";
        /**
         * Greedy with DOTALL, so in a chunk holding several messages it spans from the first
         * <body> to the last </body>, and everything between them is suppressed.
         */
        private static final Pattern BODY_PATTERN = Pattern.compile("<body>.*<\\/body>", Pattern.DOTALL);
        /**
         * Matches from the vCard start tag to the end of the chunk, so all text after the tag is
         * replaced.
         */
        private static final Pattern VCARD_START_PATTERN = Pattern.compile(
                "<vCard xmlns='vcard-temp'>.*", Pattern.DOTALL);

        private enum Direction {
            SENT, RECV;

            /**
             * Set when a vCard starts in a chunk that does not end with </iq>. Because it lives on
             * the enum constant, there is one flag per direction for the whole process, shared by
             * all XmppLogger instances.
             */
            private boolean multilineVcard = false;
        }

        @Override
        public void read(String str) {
            log(Direction.RECV, str);
        }

        @Override
        public void write(String str) {
            log(Direction.SENT, str);
        }

        @Override
        public void processPacket(Packet packet) {
            // not used
        }

        /**
         * Output looks like "RECV: <redacted xml>". When no logger is set, the chunk is dropped
         * without being redacted.
         */
        private void log(Direction direction, String str) {
            if (sLogger != null) {
                sLogger.log(String.format("%s: %s", direction, redactMessage(str, direction)));
            }
        }

        /**
         * Redact the message for IO logging.
         * <p/>
         * For example, when <body>contents</body> is detected, contents are
         * transformed into stars, to avoid logging of contents.
         *
         * @param str the raw XML
         * @param direction the direction of the XML, tracking multi-line vCards
         * @return redacted str
         */
        private static String redactMessage(String str, Direction direction) {
            // Continuation of an open vCard: whole chunks are suppressed until one ends with
            // </iq>, and for that chunk the closing tags are re-emitted so the logged XML stays
            // balanced.
            if (direction.multilineVcard) {
                if (str.endsWith("</iq>")) {
                    direction.multilineVcard = false;
                    return SUPPRESSED_MESSAGE + "</vCard>" + "</iq>";
                } else {
                    return SUPPRESSED_MESSAGE;
                }
            }
            final Matcher vcardStartMatcher = VCARD_START_PATTERN.matcher(str);
            if (vcardStartMatcher.find()) {
                // Whole vCard in one chunk, e.g. "<iq><vCard
                // xmlns='vcard-temp'><FN>x</FN></vCard></iq>" becomes "<iq><vCard
                // xmlns='vcard-temp'>*** details suppressed ***</vCard></iq>", since the match
                // already covered the closing tags.
                if (str.endsWith("</iq>")) {
                    return str.replace(vcardStartMatcher.group(),
                            "<vCard xmlns='vcard-temp'>" + SUPPRESSED_MESSAGE + "</vCard>"  + "</iq>");
                } else {
                    direction.multilineVcard = true;
                    return str.replace(vcardStartMatcher.group(), "<vCard xmlns='vcard-temp'>" + SUPPRESSED_MESSAGE);
                }
            }

            final Matcher bodyMatcher = BODY_PATTERN.matcher(str);
            if (bodyMatcher.find()) {
                return str.replace(bodyMatcher.group(), "<body>" + SUPPRESSED_MESSAGE + "</body>");
            } else {
                return str;
            }
        }
    }

    private static Logger sLogger;
    private final RawXmlListener mRawXmlListener = new RawXmlListener();
    private ObservableWriter mWriter;
    private ObservableReader mReader;

    /**
     * Set the logger for raw XML.
     *
     * @param logger the logger
     */
    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public XmppLogger(Connection connection, Writer writer, Reader reader) {
        mWriter = new ObservableWriter(writer);
        mWriter.addWriterListener(mRawXmlListener);
        mReader = new ObservableReader(reader);
        mReader.addReaderListener(mRawXmlListener);
    }

    @Override
    public Reader getReader() {
        return mReader;
    }

    @Override
    public Writer getWriter() {
        return mWriter;
    }

    @Override
    public void userHasLogged(String user) {
    }

    @Override
    public Reader newConnectionReader(Reader newReader) {
        // Detaching from the old wrapper stops it logging if anything still uses it, so the caller
        // must switch to the returned wrapper.
        mReader.removeReaderListener(mRawXmlListener);
        mReader = new ObservableReader(newReader);
        mReader.addReaderListener(mRawXmlListener);
        return mReader;
    }

    @Override
    public Writer newConnectionWriter(Writer newWriter) {
        mWriter.removeWriterListener(mRawXmlListener);
        mWriter = new ObservableWriter(newWriter);
        mWriter.addWriterListener(mRawXmlListener);
        return mWriter;
    }

    @Override
    public PacketListener getReaderListener() {
        return mRawXmlListener;
    }

    @Override
    public PacketListener getWriterListener() {
        return mRawXmlListener;
    }
}
