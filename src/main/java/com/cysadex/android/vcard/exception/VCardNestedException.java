package com.cysadex.android.vcard.exception;

/**
 * Thrown when a VCard file with a nested VCard file is found
 */
public class VCardNestedException extends VCardNotSupportedException {
    /**
     * Extends VCardNotSupportedException, so handlers for unsupported vCards also catch nested
     * ones.
     */
    private static final long serialVersionUID = -4092901370269248893L;

    public VCardNestedException() {
        super();
    }

    public VCardNestedException(final String message) {
        super(message);
    }
}
