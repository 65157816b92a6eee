/*
 * Serves the BG contacts database through SimpleContentProvider: ContactsDBHelper opens the
 * database, every URI resolves to one table, and every URI reports one directory MIME type.
 */
package com.cysadex.contacts;

import android.net.Uri;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.common.SimpleContentProvider;

/**
 * A simple ContentProvider for the BG Contacts database 
 */

public class ContactsProvider extends SimpleContentProvider
{
    public static final String AUTHORITY = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.contacts";
    /**
     * Content URI for the BG contacts table, built from AUTHORITY and the "/bgcontacts" path.
     */
    public static final Uri BG_CONTACTS_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).path("/bgcontacts").build();

    @Override
    public String getType(Uri uri)
    {
        return "vnd.android.cursor.dir/bgcontacts";
    }

    @Override
    protected LockableDBHelper createHelper()
    {
        return new ContactsDBHelper(getContext());
    }

    /**
     * Both the URI and the bulk flag are ignored, so every query or bulk operation under AUTHORITY
     * reaches the same table.
     */
    @Override
    protected String getTableName(Uri uri, boolean isBulkOperation)
    {
        return "BGContactsTable";
    }
}
