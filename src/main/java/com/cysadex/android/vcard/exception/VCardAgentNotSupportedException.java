package com.cysadex.android.vcard.exception;

/**
 * Thrown when a VCard file which has an AGENT property is found.
 */
public class VCardAgentNotSupportedException extends VCardNotSupportedException {
    /**
     * Subclass of VCardNotSupportedException, so handlers catching that type also catch this one.
     */
    private static final long serialVersionUID = -2123904659373096203L;

    public VCardAgentNotSupportedException() {
        super();
    }

    public VCardAgentNotSupportedException(final String message) {
        super(message);
    }
}
