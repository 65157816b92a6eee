package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

/**
 * Base class for an operation that syncs contacts into a contacts group
 * for an account. Subclasses supply the context, the selection used to
 * find local contacts and the way contacts are created.
 */
public abstract class ContactSyncOperation {
    /**
     * This is null when the object is built with the constructor that takes no contacts, and
     * getContacts then returns null.
     */
    protected final Contact[] mContacts;
    protected final String mMailboxNumber;
    private final String groupSourceId;
    private final int groupTitle;
    private final boolean groupVisible;
    
    public ContactSyncOperation(int grpTitle, String grpSrcId, boolean grpVisible, Contact[] contacts, String accountName) {
        groupTitle = grpTitle;
        groupSourceId = grpSrcId;
        groupVisible = grpVisible;
        mContacts  = contacts;
        mMailboxNumber = accountName;
    }
    
    public ContactSyncOperation(int grpTitle, String grpSrcId, boolean grpVisible, String accountName) {
        groupTitle = grpTitle;
        groupSourceId = grpSrcId;
        groupVisible = grpVisible;
        mContacts = null;
        mMailboxNumber = accountName;
    }

    Contact[] getContacts() {
        return mContacts;
    }

    abstract Context getContext();

    String getGroupTitle() {
        // groupTitle is a string resource ID whose text takes the brand name as its format
        // argument. getContext must return a usable context whenever this is called.
        return getContext().getString(groupTitle, getContext().getString(R.string.BRAND_NAME));
    }

    String getGroupSourceId() {
        return groupSourceId;
    }

    boolean isGroupVisible() {
        return groupVisible;
    }

    String getAccountName() {
        return mMailboxNumber;
    }
    
    void updateServer() {
        // Do nothing, subclasses override
    }

    void maybeAddToImRoster(Contact localContact) {
        // Do nothing, subclasses override
    }

    void deletedLocalContact() {
        // Do nothing, subclasses override
    }

    void completePendingContact(Contact contact) {
        // Do nothing, subclasses override
    }

    /**
     * Returning null means there is no pending contact.
     */
    Contact getPendingContact(Contact contact) {
        // Do nothing, subclasses override
        return null;
    }

    /**
     * This default never reports a full server.
     */
    boolean isServerFull() {
        // By default, assume that the server isn't full.
        return false;
    }
    
    /**
     * Hook to be overridden so that subclasses can decide which contacts to show/ not-show.
     */
    boolean excludeContact(Contact contact) {
        // This default keeps every contact.
        return false;
    }

    abstract String[] getSelectionArgs();

    abstract String getSelection();

    abstract Contact createContact(Long rawContactId, String lookUpKey, Cursor cursor);

}
