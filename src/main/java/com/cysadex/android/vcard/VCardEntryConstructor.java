/*
 * Fans each parsed card out to the handlers. For each card it builds one VCardEntry and passes
 * that same instance to every handler in the order they were added. It also forwards start and end
 * of the parse as onStart and onEnd.
 */
package com.cysadex.android.vcard;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;

/**
 * Builds a VCardEntry from each card a VCardParser reads and hands it to every registered
 * VCardEntryHandler.
 */
public class VCardEntryConstructor {
    /**
     * Duplicates are allowed, so a handler added twice is called twice for each event.
     */
    private final List<VCardEntryHandler> mEntryHandlers = new ArrayList<>();

    public void addEntryHandler(VCardEntryHandler entryHandler) {
        mEntryHandlers.add(entryHandler);
    }

    void onVCardStarted() {
        for (VCardEntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onStart();
        }
    }

    void onVCardRead(VCard card) {
        VCardEntry entry = new VCardEntry(card);
        for (VCardEntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onEntryCreated(entry);
        }
    }

    void onVCardEnded() {
        for (VCardEntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onEnd();
        }
    }
}
