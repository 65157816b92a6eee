package com.cysadex.android.vcard.exception;

/**
 * Thrown when the vCard version is not supported
 */
public class VCardVersionException extends VCardException {
    /**
     * Extends VCardException directly, so handlers for VCardNotSupportedException do not catch it.
     */
    private static final long serialVersionUID = -3332225834067542228L;

    public VCardVersionException() {
        super();
    }

    public VCardVersionException(final String message) {
        super(message);
    }
}
