package com.cysadex.android.vcard.exception;

/**
 * Thrown when the VCard is not valid
 */
public class VCardException extends Exception {
    /**
     * Checked base type of every vCard exception here; catching it covers all the subclasses.
     */
    private static final long serialVersionUID = 6504525686284996986L;

    public VCardException() {
        super();
    }

    public VCardException(final String message) {
        super(message);
    }
}
