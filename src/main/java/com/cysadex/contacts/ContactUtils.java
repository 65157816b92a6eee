package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.io.InputStream;
import java.text.Collator;

/*
 * Helper class for contact-related operations.
 */
public class ContactUtils {
    private static final Logger log = new Logger(ContactUtils.class);
    private final Context context;
    private final ContentResolver contentResolver;

    public ContactUtils(Context context) {
        this.context = context;
        this.contentResolver = this.context.getContentResolver();
    }

    public Long contactIdFromLookUpUri(Uri uri) {
        // The last path segment must be a number; otherwise Long.valueOf throws
        // NumberFormatException.
        return Long.valueOf(uri.getLastPathSegment());
    }

    /**
     * Returns the contact ID of the contact identified by uri, or throws a
     * ContactNotFoundException if it can't be looked up.
     *
     * @throws ContactNotFoundException
     */
    public Long contactIdFromLookUpUriAndCheckExists(Uri uri) throws ContactNotFoundException {
        log.d("contactIdFromLookUpUriAndCheckExists");

        Long id = null;

        // This method call will return null on a LookUp URI which doesn't have
        // a match in the database
        Uri contactIdUri = ContactsContract.Contacts.lookupContact(contentResolver, uri);

        if (contactIdUri != null) {
            Cursor cursor = ManagedCursor.query(contentResolver, contactIdUri,
                    new String[] {
                        PhoneLookup._ID
                    });

            try {
                // A null or empty result is treated the same as a failed lookup.
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                    log.v(uri, " has contact id ", id);
                } else {
                    throw new ContactNotFoundException();
                }
            } finally {
                // The cursor is closed even when ContactNotFoundException is thrown from inside
                // the try block.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            throw new ContactNotFoundException();
        }
        // The result is never null, because every path either assigns the ID or throws.
        return id;
    }

    public String getPhoneTypeAsString(int phoneType, String phoneLabel) {
        // The label is only used for the custom type. For standard types the platform's own label
        // is returned.
        return Phone.getTypeLabel(context.getResources(), phoneType, phoneLabel).toString();
    }

    public String getEmailTypeAsString(int emailType, String emailLabel) {
        return Email.getTypeLabel(context.getResources(), emailType, emailLabel).toString();
    }

    /**
     * Get an {@link Uri} for querying a contact by the given phone number.
     *
     * @param phoneNumber The phone number to lookup.
     *
     * @return A uri to query a contact.
     */
    Uri getLookupUriForNumber(String phoneNumber) {
        // Encoding stops characters such as '#', '/' or spaces in the number from being read as
        // URI syntax.
        return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
    }

    /**
     * A convenience method that calls Contacts.openPhotoInputStream to test
     * if a photo exists for the contact referred to by the given contact ID.
     * It uses preferHighres=true to obtain the best photo.
     *
     * @param contactId ID for a contact to retrieve the photo for
     * @return a photo InputStream, or null if one doesn't exist
     */
    public InputStream openPhotoInputStream(Long contactId) {
        InputStream photoStream = null;
        // A null ID returns null without querying the content resolver.
        if (contactId != null) {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            photoStream = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    contactUri, true);
        }
        log.v("openPhotoInputStream contact ID is ", contactId,
                " photo Stream is ", photoStream);
        return photoStream;
    }

    /**
     * Compares the two supplied names, treating null correctly (nulls sort
     * earlier than non-null names).
     *
     * @param name1 One of the names to sort
     * @param name2 The other name to sort
     * @return an integer < 0 if name1 is less than name2, 0 if they're equal, and
     * > 0 if name1 is greater.
     */
    public static int compareNames(String name1, String name2) {
        if (name1 == null && name2 == null) {
            return 0;
        } else if (name1 == null) {
            return -1;
        } else if (name2 == null) {
            return 1;
        } else {
            // Collator follows the device's default locale, so the order can differ from plain
            // String.compareTo order.
            return Collator.getInstance().compare(name1, name2);
        }
    }
}
