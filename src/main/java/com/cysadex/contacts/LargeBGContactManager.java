package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors the large bulk-group directory into the BG_CONTACTS_URI table, keyed by
 * directory_number.
 */
public class LargeBGContactManager {
    private static final Logger log = new Logger(LargeBGContactManager.class);

    /**
     * Set by stopAllActions and cleared when a sync starts. Because it is static, a stop applies
     * to whichever instance is syncing.
     */
    private static boolean sExitNow;

    public static void stopAllActions() {
        sExitNow = true;
    }

    /**
     * Synchronizes large bulk-group data with the internal cache.
     * Updates old values, deletes data no longer present and inserts new data.
     * @param context Our application
     * @param bgcontactlist List returned from the new-style large bulk-group
     *                      query.
     */
    public synchronized void syncMaxBGContacts(Context context, JSONArray bgcontactlist) {
        log.i("Started syncing BG contacts");
        // It is reset here so an earlier stop does not abort this run. A stop issued before this
        // point is therefore lost.
        sExitNow = false;
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> changeOperations = new ArrayList<>();

        // Get current contact cache status, and what's in the new list
        Map<String, ContentValues> cachedContacts = getExistingBGContacts(resolver);
        // keySet is a live view, so removing a number here also removes it from cachedContacts.
        // When a number repeats in the list, it is no longer found on its second occurrence and is
        // queued as an insert.
        Set<String> idsToRemove = cachedContacts.keySet();

        for (int i = 0; i < bgcontactlist.length(); i++) {
            try {
                // Exit now if we've been asked to
                if (sExitNow) {
                    log.i("Stop update loop due to exit request");
                    // Returning here discards the queued batch, so the table is left exactly as it
                    // was.
                    return;
                }

                JSONObject bgcontact = bgcontactlist.getJSONObject(i);
                // optString yields "" for a missing key, so an entry without a number is keyed
                // under "".
                String e164n = bgcontact.optString("DirectoryNumber");
                ContentValues contentValues = getContentValues(
                        bgcontact.optString("Name"),
                        e164n,
                        bgcontact.optString("IntercomDialingCode"));

                if (!idsToRemove.contains(e164n)) {
                    // This contact is not in the cache, so should be inserted
                    log.d("Inserting new BG contact " + e164n);
                    changeOperations.add(ContentProviderOperation
                            .newInsert(ContactsProvider.BG_CONTACTS_URI)
                            .withValues(contentValues)
                            .build());
                } else if (!cachedContacts.get(e164n).equals(contentValues)) {
                    // This contact is in the cache, but different to the updated
                    // data, so needs an update instead of an insert.
                    log.d("Updating existing BG contact " + e164n);
                    changeOperations.add(ContentProviderOperation
                            .newUpdate(ContactsProvider.BG_CONTACTS_URI)
                            .withSelection("directory_number = ?", new String[]{e164n})
                            .withValues(contentValues)
                            .build());
                }

                // This contact is still present, so it must not be deleted.
                idsToRemove.remove(e164n);

            } catch (JSONException e) {
                // The element is skipped. If its number was cached, it stays in idsToRemove and
                // that row is deleted.
                log.e("Failed to parse JSONArray", bgcontactlist);
            }
        }

        // Any remaining IDs in the list are extra elements in the cache which
        // we should remove so that the cache reflects the new data.
        for (String contactToRemove : idsToRemove) {
            log.d("Deleting old BG contact " + contactToRemove);
            changeOperations.add(ContentProviderOperation
                    .newDelete(ContactsProvider.BG_CONTACTS_URI)
                    .withSelection("directory_number = ?", new String[] {contactToRemove})
                    .build());
        }

        // Apply the batch operation and we're done.
        try {
            // Every queued insert, update and delete goes to the provider in one call, and the
            // authority must match it. A failure is only logged. The next sync diffs against
            // whatever state the provider then holds.
            resolver.applyBatch("com.cysadex.cp.Cable_Bahamas_Ltd_5126.contacts", changeOperations);
        } catch (OperationApplicationException | RemoteException e) {
            log.e("Failed to apply batch operations ", e);
        }
        log.i("Finished syncing BG contacts");
    }

    /**
     * Constructs a ContentValues object for a large BG contact
     * @param givenName Name
     * @param e164n Phone number
     * @param intercomDialingCode IDC prefix.
     * @return ContentValues for the provided inputs.
     */
    private ContentValues getContentValues(String givenName, String e164n, String intercomDialingCode) {
        // The keys must match the projection in getExistingBGContacts so that cached and new
        // values compare equal.
        ContentValues values = new ContentValues(3);
        values.put("name", givenName);
        values.put("directory_number", e164n);
        values.put("intercom_dialing_code", intercomDialingCode);
        return values;
    }

    /**
     * Reads the cached large bulk group contacts from the contacts provider
     * and returns them as an array formatted as they would be for insertion.
     * @param resolver ContentResolver for the contacts provider
     * @return Map of contacts by directory_number
     */
    private Map<String, ContentValues> getExistingBGContacts(ContentResolver resolver) {
        Cursor bgContactCursor = ManagedCursor.query(resolver,
                ContactsProvider.BG_CONTACTS_URI,
                new String[]{"name", "directory_number", "intercom_dialing_code"});

        Map<String, ContentValues> values = new HashMap<>(
                bgContactCursor != null ? bgContactCursor.getCount() : 0);

        if (bgContactCursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
            bgContactCursor.moveToFirst();
            int nameIndex = bgContactCursor.getColumnIndex("name");
            int directoryNumberIndex = bgContactCursor.getColumnIndex("directory_number");
            int intercomDialingCodeIndex = bgContactCursor.getColumnIndex("intercom_dialing_code");
            while (!bgContactCursor.isAfterLast()) {
                String givenName = bgContactCursor.getString(nameIndex);
                String e164n = bgContactCursor.getString(directoryNumberIndex);
                String intercomDialingCode = bgContactCursor.getString(intercomDialingCodeIndex);
                // If the table holds the same number twice, the later row replaces the earlier one
                // in the map.
                values.put(e164n, getContentValues(givenName, e164n, intercomDialingCode));
                bgContactCursor.moveToNext();
            }
            bgContactCursor.close();
        }
        return values;
    }

    public void dumpContactsDatabase(Context context) {
        // The dump runs on its own thread so the provider query stays off the caller's thread.
        new Thread(() -> {
            log.i("********************* DUMP ACCESSION CONTACTS DATABASE BEGIN ********************");
            Cursor bgContactCursor = ManagedCursor.query(context.getContentResolver(),
                    ContactsProvider.BG_CONTACTS_URI,
                    null, null, null, null);
            log.i("BGContactsTable (", (bgContactCursor == null) ? 0 : bgContactCursor.getCount(), ")");
            while (bgContactCursor != null && bgContactCursor.moveToNext()) {
                long id = bgContactCursor.getLong(bgContactCursor.getColumnIndex("_id"));
                String givenName = bgContactCursor.getString(bgContactCursor.getColumnIndex("name"));
                String e164n = bgContactCursor.getString(bgContactCursor.getColumnIndex("directory_number"));
                String idc = bgContactCursor.getString(bgContactCursor.getColumnIndex("intercom_dialing_code"));
                log.i("    ID=", id, " givenName=", givenName, " e164n=", e164n, " in=", idc);
            }
            CloseableUtils.safeClose(bgContactCursor);
            log.i("********************* DUMP ACCESSION CONTACTS DATABASE END **********************");
        }).start();
    }

    /**
     * A null filter returns every row, sorted by name. Otherwise each whitespace-separated word
     * must match the name or the number. For example, "ann 555" yields two clauses joined by AND,
     * with args %ann%, %ann%, %555%, %555%.
     */
    public static ArrayList<ContactsListData> getContactsData(Context context, String filterText) {
        log.d("Getting large BG contacts data matching search string " + filterText);
        ContentResolver resolver = context.getContentResolver();

        // If we've been handed a search string, create the query to match it.
        String queryMatchNames = null;
        String[] queryMatchNamesArgs = null;
        if (filterText != null) {
            ArrayList<String> argsList = new ArrayList<>();
            // Consecutive or leading whitespace produces empty parts, and each becomes %%, which
            // matches any non-null value.
            String[] queryParts = filterText.split("\\s");
            queryMatchNames = "";
            for (String queryParameter : queryParts) {
                if (!queryMatchNames.isEmpty()) {
                    queryMatchNames += " AND ";
                }
                // Each part must match either the name or the number
                queryMatchNames += "((name LIKE ? ) OR " +
                        "(directory_number LIKE ? ))";
                // Two args are added per part, one for each placeholder, in the same order as the
                // clause.
                argsList.add("%" + queryParameter + "%");
                argsList.add("%" + queryParameter + "%");
            }
            queryMatchNamesArgs = argsList.toArray(new String[argsList.size()]);
        }

        // Query DB, filter matches, order results
        Cursor bgContactsCursor = ManagedCursor.query(resolver,
                ContactsProvider.BG_CONTACTS_URI,
                new String[]{"name", "directory_number"},
                queryMatchNames, queryMatchNamesArgs,
                "name ASC");

        // Read results of contacts query
        ArrayList<ContactsListData> bgContacts = new ArrayList<>(bgContactsCursor == null ? 0 : bgContactsCursor.getCount());
        if (bgContactsCursor != null) {
            int nameIdx = bgContactsCursor.getColumnIndex("name");
            int numberIdx = bgContactsCursor.getColumnIndex("directory_number");
            while (bgContactsCursor.moveToNext()) {
                String name = bgContactsCursor.getString(nameIdx);
                ContactsListData ccld = new ContactsListData(name);
                // Each bulk-group contact carries exactly one number.
                ccld.setRawNumbers(Collections.singletonList(bgContactsCursor.getString(numberIdx)));
                bgContacts.add(ccld);
            }
            bgContactsCursor.close();
        }
        log.d("Returning ", bgContacts.size(), " large BG contacts");

        return bgContacts;
    }

    /**
     * If we have a cached large BG contacts entry for the provided
     * number, then return it's name.
     * @param context Application
     * @param nationalNumber Number to search for in cache
     * @return If a contact found with the provided number entry, then
     * return the name of that contact, otherwise null.
     */
    public static String findNameFromNationalNumber(Context context,
                                                    String nationalNumber) {
        log.d("Searching for large BG contacts matching number " + nationalNumber);
        String matchedName = null;
        ContentResolver resolver = context.getContentResolver();

        Cursor bulkContactsCursor = ManagedCursor.query(resolver,
                ContactsProvider.BG_CONTACTS_URI,
                new String[]{"name"},
                "directory_number = ?",
                new String[]{nationalNumber},
                null);

        if (bulkContactsCursor != null) {

            // Only an exact single match yields a name. No match, or several, returns null.
            if (bulkContactsCursor.getCount() == 1) {
                if (bulkContactsCursor.moveToNext()) {
                    int nameIdx = bulkContactsCursor.getColumnIndex("name");
                    matchedName = bulkContactsCursor.getString(nameIdx);
                }
            } else if (bulkContactsCursor.getCount() > 1) {
                // There are multiple matches in the large bg contact cache
                // for this number.
                log.e("Multiple BG contact matches for " + nationalNumber);
            }

            bulkContactsCursor.close();
        }

        // Both the number and the name are hashed before logging.
        log.d("Matched number " + LogHasher.logHasher(nationalNumber) +
                " to contact name " + LogHasher.logHasher(matchedName));
        return matchedName;
    }
}
