package com.cysadex.android.vcard;

import com.cysadex.android.vcard.exception.VCardException;
import com.cysadex.android.vcard.exception.VCardVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;

/**
 * Reads the vCards of one version from a stream, one card at a time, and passes each to the
 * interpreters. The text syntax (line folding, quoted-printable, charsets, escaping) is handled by
 * ez-vcard. A card of another version stops the parse with VCardVersionException, so the caller
 * can try the parser for that version.
 */
public abstract class VCardParser {
    private final List<VCardEntryConstructor> mInterpreters = new ArrayList<>();
    private volatile boolean mCanceled;

    public void addInterpreter(VCardEntryConstructor interpreter) {
        mInterpreters.add(interpreter);
    }

    /**
     * Does not close the stream; that is left to the caller. Cards read before cancel() or an
     * exception have already been passed on.
     */
    public void parse(InputStream is) throws IOException, VCardException {
        // A card without a VERSION line is read as 2.1
        VCardReader reader = new VCardReader(is);
        for (VCardEntryConstructor interpreter : mInterpreters) {
            interpreter.onVCardStarted();
        }

        VCard card;
        while (!mCanceled && (card = reader.readNext()) != null) {
            if (card.getVersion() != getVersion()) {
                throw new VCardVersionException("vCard version " + card.getVersion() +
                        " is not " + getVersion());
            }

            for (VCardEntryConstructor interpreter : mInterpreters) {
                interpreter.onVCardRead(card);
            }
        }

        for (VCardEntryConstructor interpreter : mInterpreters) {
            interpreter.onVCardEnded();
        }
    }

    /**
     * Stops the parse after the card being handled; safe to call from an entry handler or from
     * another thread.
     */
    public void cancel() {
        mCanceled = true;
    }

    abstract VCardVersion getVersion();
}
