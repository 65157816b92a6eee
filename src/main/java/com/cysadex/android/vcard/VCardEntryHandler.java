package com.cysadex.android.vcard;

/**
 * Receives the entries a VCardEntryConstructor builds: onStart once before the first card,
 * onEntryCreated once per card, in file order, and onEnd once after the last.
 */
public interface VCardEntryHandler {
    void onStart();

    void onEntryCreated(VCardEntry entry);

    void onEnd();
}
