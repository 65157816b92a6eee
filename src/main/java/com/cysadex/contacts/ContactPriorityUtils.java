package com.cysadex.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import org.koin.java.KoinJavaComponent;

/*
 * Helper class for priority  contact details (email/telephone number of given type)
 *
 */
public class ContactPriorityUtils {
    private static final Logger log = new Logger(ContactPriorityUtils.class);
    private final ContactUtils contactUtils;
    private final RawContactUtils rawContactUtils;

    /**
     * Both helpers come from Koin, so their definitions must be registered before this is
     * constructed.
     */
    public ContactPriorityUtils() {
        contactUtils = KoinJavaComponent.get(ContactUtils.class);
        rawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    }

    /*
     * Find priority data for a contact. For a given mime type, search through
     * the specific data types in priority order, returning the first match
     * that we find. For each data type, do the following in order:
     *   1. look for primary data on a CommPortal contact;
     *   2. look for any data on a CommPortal contact;
     *   3. look for primary data on a contact created on the device;
     *   4. look for any data on a contact created on the device.
     * If nothing matches, look for data of any other type, first on CommPortal
     * contacts and then on contacts created on the device.
     *
     * @param cursor Cursor over the data rows of a contact
     * @param mimeType The mimetype of interest - phone or email
     * @param dataTypes list of data types to search, in priority order
     * @return dataType and data of the priority entry, or nulls if none is found
     * @throws ContactNotFoundException if the specified contact has been deleted
     */
    public String[] getPriorityData(Cursor cursor, String mimeType, int[] dataTypes)
            throws ContactNotFoundException {
        String[] result = new String[2];
        String data = null, dataType = null;
        boolean isFound = false;

        // Worked cost: with two data types, five rows and no match, the rows are scanned 4 × 2 + 2
        // = 10 times, which is 50 row checks. Each check looks up the raw contact's CommPortal
        // status.
        log.d("Getting priority data for mimetype ", mimeType);

        // A null or empty cursor skips every search and the method returns {null, null}. The
        // do-while loops below depend on this check to guarantee at least one row.
        if (cursor != null && cursor.moveToFirst()) {
            // Look for a CommPortal primary contact
            for (int currentDataType : dataTypes) {
                log.d("Searching for primary CommPortal data of type ", currentDataType);
                // Each pass restarts from the first row because the previous pass left the cursor
                // on the last row.
                cursor.moveToFirst();
                do {
                    isFound = isMatchDataByType(mimeType, currentDataType, cursor, true) &&
                            isMatchDataByPrimary(mimeType, cursor, true);
                    if (isFound) {
                        break;
                    }
                } while (cursor.moveToNext());

                // Breaking out here leaves the cursor on the matching row. The reads after the
                // search take their values from that row, so nothing may move the cursor between a
                // match and those reads.
                if (isFound) {
                    break;
                }

                // Search CommPortal contacts, not worrying about primary
                log.d("Searching for any CommPortal data of type ", currentDataType);
                cursor.moveToFirst();
                do {
                    isFound = isMatchDataByType(mimeType, currentDataType, cursor, true);
                    if (isFound) {
                        break;
                    }
                } while (cursor.moveToNext());

                if (isFound) {
                    break;
                }

                // Search for a primary local contact
                log.d("Searching for non-CommPortal primary data of type ", currentDataType);
                cursor.moveToFirst();
                do {
                    isFound = isMatchDataByType(mimeType, currentDataType, cursor, false) &&
                            isMatchDataByPrimary(mimeType, cursor, false);
                    if (isFound) {
                        break;
                    }
                } while (cursor.moveToNext());

                if (isFound) {
                    break;
                }

                // Search local contacts, not worrying about primary
                log.d("Searching for any non-CommPortal data of type ", currentDataType);
                cursor.moveToFirst();
                do {
                    isFound = isMatchDataByType(mimeType, currentDataType, cursor, false);
                    if (isFound) {
                        break;
                    }
                } while (cursor.moveToNext());

                if (isFound) {
                    break;
                }
            }

            // Search CommPortal contacts, not worrying about type or primary
            if (!isFound) {
                log.d("Searching for CommPortal data of other types");
                cursor.moveToFirst();
                do {
                    // The loop condition tests isFound before moveToNext, so the cursor stays on
                    // the match.
                    isFound = isMatchDataAnyType(mimeType, cursor, true);
                } while (!isFound && cursor.moveToNext());
            }

            // Search local contacts, not worrying about type or primary
            if (!isFound) {
                log.d("Searching for non-CommPortal data of other types");
                cursor.moveToFirst();
                do {
                    isFound = isMatchDataAnyType(mimeType, cursor, false);
                } while (!isFound && cursor.moveToNext());
            }

            // If we found anything return the data
            if (isFound) {
                // For any mime type other than phone or email, nothing is read even on a match,
                // and both results stay null.
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // The column layout assumed throughout is: 1 raw contact ID as text, 2 mime
                    // type, 3 super-primary flag, 4 value, 5 type, 6 custom label.
                    dataType = contactUtils.getPhoneTypeAsString(cursor.getInt(5), cursor.getString(6));
                    data = cursor.getString(4);
                    log.d("Priority number ", LogHasher.logHasher(data), " of type ", dataType);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    dataType = contactUtils.getEmailTypeAsString(cursor.getInt(5), cursor.getString(6));
                    data = cursor.getString(4);
                    log.d("Priority email ", LogHasher.logHasher(data), " of type ", dataType);
                }
            }
        }

        // The array always has two entries, the type label first and the value second.
        result[0] = dataType;
        result[1] = data;

        return result;
    }

    /*
     * Check whether this contact entry is super primary data of the given
     * mime type, on a contact whose CommPortal-ness matches the given flag
     * 
     * @param mimeType The mimetype of interest - phone or email
     * @param contactCursor holding information about a particular contact entry
     * @param isCommPortal whether the contact should be a CommPortal contact
     * @return true when this contact entry is matching primary data
     */
    private boolean isMatchDataByPrimary(String mimeType, Cursor contactCursor
        , boolean isCommPortal) throws ContactNotFoundException {
        String mimeTypeAtCursor = contactCursor.getString(2);
        // Only a stored value of exactly 1 counts as super primary.
        boolean isSuperPrimary = (contactCursor.getInt(3) == 1) ? true : false;
        // Long.valueOf throws NumberFormatException if the ID text is null or not numeric.
        final Long rawContactId = Long.valueOf(contactCursor.getString(1));
        // A ContactNotFoundException from this lookup propagates out of getPriorityData and
        // abandons the whole search.
        final boolean isCommPortalRawContact = rawContactUtils.isCommPortalRawContact(rawContactId);
        boolean isPrimary;
        if(isSuperPrimary
                && mimeType.equals(mimeTypeAtCursor)
                && isCommPortal == isCommPortalRawContact) {
            isPrimary = true;
        } else {
            isPrimary = false;
        }
        log.d("contact is primary: ", isPrimary);
        return isPrimary;
    }

    /*
     * Check whether this contact entry has matching data type with the base
     * type
     * 
     * @param mimeType The mimetype of interest - phone or email
     * @param type Base type of interest
     * @param cursor Contact cursor that needs to be examined
     * @param isCommPortal whether the contact should be a CommPortal contact
     * @return true when this contact entry has matching datatype with the base
     * type
     */
    private boolean isMatchDataByType(String mimeType, int type, Cursor cursor,
        boolean isCommPortal) throws ContactNotFoundException {
        boolean isTypeMatching = false;
        // Phone and email both keep their subtype in column 5. Any other mime type never matches
        // here.
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            isTypeMatching = (cursor.getInt(5) == type);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            isTypeMatching = (cursor.getInt(5) == type);
        }
        final Long rawContactId = Long.valueOf(cursor.getString(1));
        boolean isMatching;
        final String mimeTypeAtCursor = cursor.getString(2);
        final boolean isCommPortalRawContact = rawContactUtils.isCommPortalRawContact(rawContactId);
        if(isTypeMatching
                && mimeType.equals(mimeTypeAtCursor)
                && isCommPortal == isCommPortalRawContact) {
            isMatching = true;
        } else {
            isMatching = false;
        }
        log.d("contact mime type, sub type and CPness matches:", isMatching);
        return isMatching;
    }

    /*
     * Check whether this contact entry has data of any sub type, provided
     * CommPortalOnly flags are the same.
     * 
     * @param mimeType The mimetype of interest - phone or email
     * @param cursor Contact cursor that needs to be examined
     * @param isCommPortal whether the contact should be a CommPortal contact
     * @return true when this contact entry has the mime type and matching
     * CommPortal-ness
     */
    private boolean isMatchDataAnyType(String mimeType, Cursor cursor, boolean isCommPortal) throws ContactNotFoundException {
        // Unlike the other two matchers, this one finds the raw contact ID column by name, so the
        // cursor must include RAW_CONTACT_ID under that name.
        final Long rawContactId = Long.valueOf(cursor.getString(cursor.getColumnIndex(
                ContactsContract.Data.RAW_CONTACT_ID)));
        final String mimeTypeAtCursor = cursor.getString(2);
        final boolean isMatching;
        if(isCommPortal == rawContactUtils.isCommPortalRawContact(rawContactId)
                && mimeType.equals(mimeTypeAtCursor)) {
            isMatching = true;
        } else {
            isMatching = false;
        }
        log.d("contact mime type CPness matches:", isMatching);
        return isMatching;
    }
}
