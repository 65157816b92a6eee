package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

/**
 * Utility class which facilitates accessing properties of the RawContacts table
 */
public class RawContactUtils {
    private static final Logger log = new Logger(RawContactUtils.class);

    private final ContentResolver mContentResolver;

    private final ContactUtils contactUtils = KoinJavaComponent.get(ContactUtils.class);

    // Cached mapping of raw contact IDs to their "sync1" column value. The sync1 column is typically empty, but for
    // our Plugin accounts it is set to indicate the type of account.
    private static final HashMap<Long, String> sSyncRawContactsMap = new HashMap<>();

    public RawContactUtils(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Returns the ID of the raw contact which represents a particular read-only contact (looked up by its LUR)
     * @param contactUri LUR of the contact uri
     * @return The raw contact Id
     */
    public Long getCommPortalContactRawId(Uri contactUri, String accountName) throws ContactNotEditableException {
        log.d("getCommPortalContactRawId for ", contactUri, " and ", accountName);
        return getCommPortalContactRawId(contactUtils.contactIdFromLookUpUri(contactUri), accountName);
    }

    /**
     * Returns the ID of the raw contact which represents a particular read-only contact (looked up by its LUR).
     * This method is not suitable for batch operations as it does a database query to retrieve the raw contact id and
     * will throw an exception if the contact does not exist. It should be used only for a single contact.
     * @param contactUri LUR of the contact uri
     * @return The raw contact Id
     */
    public Long getCommPortalContactRawIdUsingDatabase(Uri contactUri, String accountName) throws ContactNotEditableException, ContactNotFoundException {
        log.d("getCommPortalContactRawId for ", contactUri, " and ", accountName);
        // Unlike the other overload, the ID lookup here checks that the contact exists and can
        // throw ContactNotFoundException.
        return getCommPortalContactRawId(contactUtils.contactIdFromLookUpUriAndCheckExists(contactUri), accountName);
    }

    private Long getCommPortalContactRawId(long contactId, String accountName)
            throws ContactNotEditableException {
        // The null sync value both matches the "is NULL" selection and is cached as the CommPortal
        // marker that isCommPortalRawContact checks.
        Long rawContactId = getMaxRawContactId(CommPortalContactQuery.SELECTION,
                new String[] {String.valueOf(contactId), accountName, Constants.ACCOUNT_TYPE},null);
        return rawContactId;
    }

    /**
     * Returns the ID of the raw contact which represents a particular IM contact (looked up by its LUR)
     * @param contactUri LUR of the chat contact uri
     * @param imHandle the chat handle for the contact
     * @return The raw contact Id
     */
    public Long getChatContactRawId(Uri contactUri, String imHandle) 
            throws ContactNotEditableException {
        log.d("getChatContactRawId for ", contactUri, " and ", imHandle);
        // "IMContact" is both the sync1 filter and the cached value. Both must stay identical, or
        // the cache would disagree with the table.
        Long rawContactId = getMaxRawContactId(GeneralRawContactQuery.SELECTION,
                new String[] {String.valueOf(contactUtils.contactIdFromLookUpUri(contactUri)),
                    imHandle, Constants.ACCOUNT_TYPE, "IMContact"},
                    "IMContact");
        return rawContactId;
    }

    /**
     * Returns the ID of the raw contact which represents a particular business group contact (looked up by its LUR)
     * @param contactUri LUR of the contact uri
     * @return The raw contact Id
     */
    public Long getBusinessGroupContactRawId(Uri contactUri, String accountName) throws ContactNotEditableException {
        log.d("getBusinessGroupContactRawId for ", contactUri, " and ", accountName);
        // As above, "BGLine" must match the value isBusinessGroupRawContact compares against.
        return getMaxRawContactId(GeneralRawContactQuery.SELECTION, new String[]{String.valueOf(contactUtils.contactIdFromLookUpUri(contactUri)), accountName, Constants.ACCOUNT_TYPE, "BGLine"}, "BGLine");
    }

    boolean isCommPortalRawContact(Long rawContactId) throws ContactNotFoundException {
        return isMaxSyncRawContact(rawContactId, null);
    }

    public boolean isBusinessGroupRawContact(Long rawContactId) throws ContactNotFoundException {
        return isMaxSyncRawContact(rawContactId, "BGLine");
    }

    private boolean isMaxSyncRawContact(Long rawContactId, String syncValue) throws ContactNotFoundException {
        String sync1;
        // If we have recently retrieved or created a copy of this raw contact we will have stored the necessary info
        if (sSyncRawContactsMap.containsKey(rawContactId)) {
            log.d("Getting stored info on whether raw contact is CommPortal");
            sync1 = sSyncRawContactsMap.get(rawContactId);
        } else {
            try (Cursor rawContactCursor = ManagedCursor.query(mContentResolver, ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId.longValue()),
                    new String[] {RawContacts.ACCOUNT_TYPE, RawContacts.SYNC1})) {
                // A missing raw contact throws and is not cached, so a later call queries again.
                if (rawContactCursor == null || !rawContactCursor.moveToFirst()) {
                    throw new ContactNotFoundException();
                }
                // sync1 is typically empty, although for our Plugin accounts it is set to indicate the account type.
                // If it's being used for another account type, treat it as a non-MaX contact
                String accountType = rawContactCursor.getString(0);
                // CommPortal contacts do not use sync1
                if (Constants.ACCOUNT_TYPE.equals(accountType)) {
                    // SQL NULL stays Java null, matching the "is NULL" test in
                    // CommPortalContactQuery and the null that getCommPortalContactRawId caches.
                    sync1 = rawContactCursor.isNull(1) ? null : rawContactCursor.getString(1);
                } else {
                    // Raw contacts of any other account type get a non-null marker, so a foreign
                    // raw contact with an empty sync1 is never taken for a CommPortal one.
                    sync1 = "OTHER";
                }
                // Store for future use
                sSyncRawContactsMap.put(rawContactId, sync1);
            }
        }
        // A null syncValue matches only a null sync1 (CommPortal); a non-null one must equal sync1
        // exactly. The "OTHER" marker for foreign accounts therefore never matches the null or
        // "BGLine" values that callers pass.
        return ((syncValue == null && sync1 == null) || (syncValue != null && syncValue.equals(sync1)));
    }

    /**
     * Returns the ID of the first raw contact matching the selection, caching its sync value.
     */
    private Long getMaxRawContactId(String selection, String[] selectionArgs, String syncValue)
            throws ContactNotEditableException {
        try (Cursor rawContactCursor = ManagedCursor.query(mContentResolver, CommPortalContactQuery.URI,
                CommPortalContactQuery.PROJECTION, selection, selectionArgs, null)) {
            if (rawContactCursor == null || !rawContactCursor.moveToFirst()) {
                throw new ContactNotEditableException();
            }
            // The selection already filtered on sync1, so syncValue is what that column holds and
            // can be cached without reading it. If several rows match, the first is taken with no
            // sort order.
            Long rawContactId = Long.valueOf(rawContactCursor.getString(0));
            // Add this info to the cached mapping for possible future use
            sSyncRawContactsMap.put(rawContactId, syncValue);
            return rawContactId;
        }
    }

    private interface RawContactQuery {
        /**
         * getMaxRawContactId reads column 0 as the _ID, so it must stay first in the projection.
         */
        Uri URI = RawContacts.CONTENT_URI;
        String[] PROJECTION = new String[] {
                RawContacts._ID
        };
    }

    private interface CommPortalContactQuery extends RawContactQuery {
        /**
         * Placeholder order is contact ID, account name, account type, and the argument arrays
         * follow that order.
         */
        String SELECTION = RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SYNC1 + " is NULL";
    }

    private interface GeneralRawContactQuery extends RawContactQuery {
        String SELECTION = RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SYNC1 + " = ?";
    }

    /**
     * Determine whether a contact is a CommPortal contact. This works by looking for a raw contact of our
     * account type associated with the contact uri, and returns true if it finds one.
     *
     * Since this method makes a database query, it is not suitable for use in batch operations.
     */
    public boolean isCommPortalContact(Uri contactUri) throws ContactNotFoundException {
        Long contactId = contactUtils.contactIdFromLookUpUriAndCheckExists(contactUri);
        return isCommPortalContact(contactId);
    }

    /**
     * @see #isCommPortalContact(Uri)
     */
    public boolean isCommPortalContact(Long contactId) {
        try {
            String[] projection = {
                    RawContacts._ID
            };
            String selection = RawContacts.CONTACT_ID + " = ? AND " +
                    RawContacts.ACCOUNT_TYPE + " = ?";
            String[] selectionArgs = {
                    contactId.toString(),
                    Constants.ACCOUNT_TYPE
            };
            try (Cursor c = ManagedCursor.query(mContentResolver, RawContacts.CONTENT_URI,
                    projection, selection, selectionArgs, null)) {
                // This is true for any raw contact of our account type, whatever its sync1, so
                // business group and IM raw contacts count too. isCommPortalRawContact is
                // stricter.
                return c != null && c.moveToFirst();
            }
        } catch (Exception e) {
            // Any failure is logged and reported as false, the same result as a contact that is
            // not CommPortal.
            log.e("Unable to retrieve contact information from the contacts database ", e);
        }
        return false;
    }
}
