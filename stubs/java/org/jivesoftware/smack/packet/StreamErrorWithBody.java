// Stand-in for the Smack fork's StreamError.getBody() (Smack 3.2.1's StreamError keeps only the
// condition): a stream error that also carries the text of its condition element, e.g. the host
// named by <see-other-host>. AndroidXMPPConnection.connect() throws it inside an XMPPException.
package org.jivesoftware.smack.packet;

public class StreamErrorWithBody extends StreamError {

    private final String body;

    public StreamErrorWithBody(String code, String body) {
        super(code);
        this.body = body;
    }

    /**
     * The text inside the condition element, "" when it has none.
     */
    public String getBody() {
        return body;
    }
}
