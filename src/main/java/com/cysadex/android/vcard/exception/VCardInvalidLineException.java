/*
 * Checked VCardException subtype for a line that cannot be parsed;
 * VCardInvalidCommentLineException narrows it to comment lines.
 */
package com.cysadex.android.vcard.exception;

public class VCardInvalidLineException extends VCardException {
    private static final long serialVersionUID = 6255707017252067018L;

    public VCardInvalidLineException() {
        super();
    }

    public VCardInvalidLineException(final String message) {
        super(message);
    }
}
