package org.jivesoftware.smack;

/**
 * Thrown to indicate that client cannot obtain acknowledge authentication packet in a given period of time.
 */
public class XMPPAuthTimeoutException extends XMPPException {

    /**
     * Carries only a message text; no cause or extra state is kept.
     */
    public XMPPAuthTimeoutException(String msg) {
        super(msg);
    }
}
