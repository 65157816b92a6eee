package com.cysadex.android.vcard.exception;

/**
 * Thrown when the line being parsed is a comment line
 */
public class VCardInvalidCommentLineException extends VCardInvalidLineException {
    /**
     * Extends VCardInvalidLineException, so handlers for invalid lines also receive comment-line
     * failures.
     */
    private static final long serialVersionUID = -5653476674239295582L;

    public VCardInvalidCommentLineException() {
        super();
    }

    public VCardInvalidCommentLineException(final String message) {
        super(message);
    }
}
