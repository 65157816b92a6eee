package com.cysadex.android.vcard.exception;

/**
 * Thrown when a VCard file which is not supported
 * is found.
 */
public class VCardNotSupportedException extends VCardException {
    /**
     * Parent of the agent and nested exceptions; catching it covers both of them.
     */
    private static final long serialVersionUID = 3548421071756561878L;

    public VCardNotSupportedException() {
        super();
    }

    public VCardNotSupportedException(final String message) {
        super(message);
    }
}
