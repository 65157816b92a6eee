/*
 * Supplies the chat-contact specifics to ContactSyncOperation: its context, a selection matching
 * rows tagged with IMContact.SYNC1, and a factory that turns each contact id, chat address and
 * data-row cursor into an IMContact.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

/**
 * IMContactSyncOperations query the contacts DB for all
 * components of IMContacts, and use this data to construct an IMContact.
 */
public class IMContactSyncOperation extends ContactSyncOperation {

    private static final String IM_CONTACTS_GROUP = "chatcontacts";
    private final Context context;

    public IMContactSyncOperation(Context context, Contact[] cache, String selfId) {
        super(R.string.contacts_chat, IM_CONTACTS_GROUP, false, cache, selfId);
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    // Overrides

    @Override
    String getSelection() {
        return "sync1 = ?";
    }

    @Override
    String[] getSelectionArgs() {
        // Fills the ? in getSelection, so only rows written with IMContact's tag are matched.
        return new String[] {IMContact.SYNC1 };
    }

    @Override
    Contact createContact(Long contactId, String jid, Cursor c) {
        return new IMContact(contactId, jid, c);
    }
}
