package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Utilities to support the display of contacts.
 */
public class ContactDisplayUtils {
    private final Context context;
    private final ContentResolver contentResolver;
    /**
     * These collaborators are fetched from Koin when each instance is constructed, not on every
     * call.
     */
    private final ContactUtils contactUtils = KoinJavaComponent.get(ContactUtils.class);
    private final RawContactUtils rawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    private static final Logger log = new Logger(ContactDisplayUtils.class);

    public ContactDisplayUtils(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Generates a string to display for a contact given the names of all contacts that match it.
     * This is the first contact's name for one matching contact, "and another" style text for
     * two, and "and X others" style text for three or more.  Returns null if there are none.
     *
     * @param contactNames The names of all contacts that this contact matches.
     * @return String to display for contact
     */
    public <T extends ContactName> String getContactNameDisplayString(List<T> contactNames) {
        // An empty list falls through every branch and returns null.
        String contactNameDisplayString = null;
        int numberMatching = contactNames.size();

        log.d("getContactNameDisplayString for ", numberMatching, " contact names");

        if (numberMatching == 1) {
            log.d("One matching native contact");
            contactNameDisplayString = contactNames.get(0).getName();
        } else if (numberMatching == 2) {
            log.d("Two matching native contacts");
            contactNameDisplayString = context.getString(R.string.contacts_two_contacts,
                                                         contactNames.get(0).getName());
        } else if (numberMatching > 2) {
            log.d("More than two matching native contacts");
            // The count passed is the number of other contacts. For example, five matching names
            // give the first name and 4.
            contactNameDisplayString = context.getString(R.string.contacts_more_than_two_contacts,
                                                         contactNames.get(0).getName(),
                                                         numberMatching - 1);
        }

        return contactNameDisplayString;
    }

    /**
     * Returns the display name for a contact matching the given lookup URI, or null if the contact
     * is not found.
     */
    public String getDisplayNameOrNull(Uri lookupUri) {
        // Only a missing contact is turned into null; other exceptions still propagate.
        try {
            return getDisplayName(lookupUri);
        } catch (ContactNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns the display name for a contact identified by the given lookup URI.
     *
     * @throws ContactNotFoundException If a contact for the lookup URI could not be found.
     */
    public String getDisplayName(Uri lookupUri) throws ContactNotFoundException {
        log.d("getDisplayName for ", lookupUri);
        String[] projection = new String[]{Contacts.DISPLAY_NAME};
        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 lookupUri,
                                                 projection)) {
            // A null cursor and an empty cursor are both reported as not found.
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                log.d("Found display name: ", LogHasher.logHasher(displayName));
                return displayName;
            } else {
                log.w("No matching contact found: ", lookupUri);
                throw new ContactNotFoundException();
            }
        }
    }

    /*
     * Retrieve the details about a contact for display purposes
     */

    /**
     * Returns the phone numbers to display for the contact with the given ID, as a map of the
     * detail name to the detail value.
     */
    public Map<String, String> getPhoneNumbersToDisplay(Long contactId) {
        // First workout the URI for the contact we are going to fetch - if we cannot fetch anything
        // reasonable, return an empty map.
        if (contactId != null && contactId != 0) {
            // The contact ID is turned into a content URI of the Contacts table before delegating.
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            return getPhoneNumbersToDisplay(contactUri);
        } else {
            // A null or zero ID gives an empty map rather than a query.
            return new HashMap<>(0);
        }
    }

    /**
     * Picks out the phone, email and chat details to display from the given details, removing
     * duplicates.
     *
     * @param chosenRawContactId The raw contact that we picked for this CA address book entry
     *                           (could be null if none). Details coming from this raw contact are
     *                           preferred over equivalent ones coming from other raw contacts.
     * @return List of ContactData representing the details to display for this contact
     */
    public ArrayList<ContactData> getDisplayDetails(ArrayList<ContactData> allDetails,
                                                    Long chosenRawContactId) {
        log.d("getDisplayDetails");
        ArrayList<ContactData> resultDetails = new ArrayList<>();
        Map<String, ContactData> detailSet = new HashMap<>();

        for (ContactData detail : allDetails) {
            log.d("process detail ", detail);

            // Are we an upgrade of an existing detail?  We are if theres an existing detail that:
            //
            //    -  Has the same value
            //    -  Is of the same type
            //    -  Is in the same raw contact as the RC we chose to display this CA contact, and
            //       this guy isn't OR
            //    -  We ourselves are a CommPortal raw contact at the start of a merge and this
            //       guy isn't
            //    -  Is not default and we are
            String detailValue = detail.getValue(0);
            if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype())) {
                // For the purposes of deduplication and display, consider phone numbers equal if
                // their E.164 versions match, even if they're not syntactically equal.  But display
                // the format as we receive it from the platform.
                detailValue = phoneNumbers.formatNumberAsE164(detailValue);
            } else if (Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) &&
                       !Strings.isEmpty(detailValue)) {
                // For the purposes of deduplication, consider email addresses equal if they're
                // identical apart from case.  But display the format as we receive it from the
                // platform.
                detailValue = detailValue.toLowerCase();
            }
            String key = (detail.getMimetype() +
                          "|" +
                          detailValue +
                          "|" +
                          detail.getValue(1) +
                          "|" +
                          detail.getValue(2) +
                          "|" +
                          detail.getValue(3) +
                          "|" +
                          detail.getValue(4));
            ContactData existingDetail;
            boolean replaceExisting = false;

            // The first detail seen for a key is kept until a later one upgrades it, so the result
            // depends on the order of allDetails.
            if (!detailSet.containsKey(key)) {
                // This is definitely a new detail
                log.d("add new detail");
                if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    "vnd.com.cysadex.accession.android/im".equals(detail.getMimetype())) {
                    // Phone number, email address or chat address.  Always display them!
                    log.d("add new phone/email/chat detail");
                    resultDetails.add(detail);
                }

                // Details that are never displayed are still recorded under their key, so later
                // duplicates of them are recognised and skipped.
                detailSet.put(key, detail);
                // A new key needs no upgrade check, so the replacement step below is skipped.
                continue;
            } else {
                // Something matching this detail has already been added.  Does this one upgrade
                // that one?
                log.d("we may need to upgrade the detail");
                existingDetail = detailSet.get(key);
                // The existing detail counts as preferred if it comes from the chosen raw contact,
                // or if no raw contact was chosen and it is a CommPortal one. A preferred detail
                // is replaced only by another preferred detail that adds defaultness.
                if (existingDetail.getRawContactId().equals(chosenRawContactId) ||
                    (existingDetail.isCommPortal() && chosenRawContactId == null)) {
                    // Only replace this if we are upgrading to 'default'
                    log.d("only replace if upgrading defaultness");
                    if (detail.getRawContactId().equals(chosenRawContactId) ||
                        (detail.isCommPortal() && chosenRawContactId == null)) {
                        // We cannot upgrade anything by switching between Commport contacts
                        log.d("we can upgrade defaultness without downgrading CPness");
                        if (!existingDetail.isDefault() && detail.isDefault()) {
                            // So if this is being upgraded to default, then we upgrade
                            replaceExisting = true;
                            log.d("we are upgrading defaultness");
                        }
                    }
                } else {
                    // Replace this with the new item if we are upgrading either to Commport, or to
                    // 'default'.  Moving away from Commport is never an upgrade, and moving between
                    // 'default' either way is never an upgrade.
                    log.d("replace if upgrading either");
                    // The existing detail is not preferred here. A new detail that is also not
                    // preferred must add defaultness to replace it. A preferred new detail
                    // replaces it outright.
                    if (!detail.getRawContactId().equals(chosenRawContactId) &&
                        (!detail.isCommPortal() || chosenRawContactId != null)) {
                        // We can upgrade to 'default' without downgrading from Commport
                        log.d("we can upgrade defaultness without downgrading CPness");
                        if (!existingDetail.isDefault() && detail.isDefault()) {
                            replaceExisting = true;
                            log.d("we are upgrading defaultness");
                        }
                    } else {
                        // We are upgrading something
                        log.d("we are upgrading something");
                        replaceExisting = true;
                    }
                }
            }

            // Replacement applies only to the displayed mimetypes; for any other type
            // replaceExisting has no effect.
            if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                "vnd.com.cysadex.accession.android/im".equals(detail.getMimetype())) {
                // Only phone numbers, email addresses and chat addresses are displayed
                log.d("add detail");
                if (replaceExisting) {
                    log.d("replace existing detail with upgrade");
                    // The upgraded detail is appended rather than put back in place, so a
                    // replacement moves that detail to the end of the result.
                    resultDetails.remove(existingDetail);
                    resultDetails.add(detail);
                    detailSet.put(key, detail);
                }
            }
        }

        return resultDetails;
    }

    /**
     * Returns all the details that come from the chosen raw contact, without filtering out ones
     * we don't want to display.
     *
     * @param chosenRawContactId The raw contact that we picked for this CA address book entry.
     * @return List of ContactData belonging to the chosen raw contact
     */
    public ArrayList<ContactData> getEditableDetails(ArrayList<ContactData> allDetails,
                                                     Long chosenRawContactId) {

        log.d("getEditableDetails");
        ArrayList<ContactData> resultDetails = new ArrayList<>();

        for (ContactData detail : allDetails) {
            log.d("process detail ", detail);
            // A null chosenRawContactId matches no detail here, so the result is empty.
            if (detail.getRawContactId().equals(chosenRawContactId)) {
                log.d("add detail");
                resultDetails.add(detail);
            }
        }

        return resultDetails;
    }

    /**
     * Returns all the data associated with a contact, formatted as ContactData for easy access.
     *
     * @param rawContactId The raw contact whose data we are interested in.
     * @return List of ContactData describing the details of this raw contact
     */
    public ArrayList<ContactData> getContactDetails(Long rawContactId)
            throws ContactNotFoundException {

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = ContactsDataQuery.PROJECTION;
        String selection = Data.RAW_CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{rawContactId.toString()};

        // The cursor is not closed here because convertCursorToArray closes it.
        Cursor cursor = ManagedCursor.query(contentResolver,
                                            uri,
                                            projection,
                                            selection,
                                            selectionArgs,
                                            null);

        return convertCursorToArray(cursor);
    }

    /**
     * Returns the string representation of the chat address from the given details that belongs
     * to the chosen raw contact, if there is one.  If several match, the last one is used.
     *
     * @param contactDetails The list of all ContactData for this contact (may be null).
     * @param chosenRawContactId The raw contact whose chat address is wanted; if null, no address
     *                           is returned.
     * @return String representation of the address to use to send a message to this contact
     */
    public String getChatAddress(ArrayList<ContactData> contactDetails, Long chosenRawContactId) {
        String chatAddress = null;

        // Either argument being null gives null without scanning.
        if (chosenRawContactId != null && contactDetails != null) {
            // The loop does not stop at a match, so the last matching chat address wins.
            for (ContactData detail : contactDetails) {
                if ("vnd.com.cysadex.accession.android/im".equals(detail.getMimetype()) &&
                    chosenRawContactId.equals(detail.getRawContactId())) {
                    chatAddress = detail.getChatAddress();
                }
            }
        }

        return chatAddress;
    }

    /**
     * Returns a list of all the chat addresses (as strings) associated with the specified contact.
     *
     * @param lookupUri The lookup URI for the contact
     * @return List of all the chat addresses associated with the contact
     */
    public List<String> getChatAddresses(Uri lookupUri) {
        List<String> chatAddresses = new ArrayList<>();

        log.d("Getting chat addresses for contact with lookup Uri ", lookupUri);

        try (Cursor contactDetails = getContactDetailsCursor(lookupUri)) {
            if (contactDetails != null) {
                while (contactDetails.moveToNext()) {
                    // Column 2 is the mimetype, column 4 the detail value
                    String mimeType = contactDetails.getString(2);
                    if ("vnd.com.cysadex.accession.android/im".equals(mimeType)) {
                        chatAddresses.add(contactDetails.getString(4));
                    }
                }
            }
        } catch (ContactNotFoundException ex) {
            log.w("Contact not found");
        }

        return chatAddresses;
    }

    /**
    * If (1) we have been given a chat address and (2) we can find it in the database, assume the
    * contact is known to us.
    *
    * @param lookupUri The lookup URI for this contact
    * @param chatAddress The chat address for which to search the contacts database
    * @return Whether or not the contact is known to us via this chat address
    */
    public boolean hasChatAddress(Uri lookupUri, String chatAddress) {
        try {
            // The returned ID is not used; only whether the call throws decides the answer.
            rawContactUtils.getChatContactRawId(lookupUri, chatAddress);
            return true;
        } catch (ContactNotEditableException ceex) {
            return false;
        }
    }

    /**
    * Get whether the specified contact is made up of more than one raw contact.
    */
    public boolean isMergedContact(Uri lookupUri) throws ContactNotFoundException {
        log.d("isMergedContact for ", lookupUri);

        return isMergedContact(contactUtils.contactIdFromLookUpUri(lookupUri));
    }

    private boolean isMergedContact(long contactId) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = {ContactsContract.RawContacts._ID};
        String selection = "contact_id = ?";
        String[] selectionArgsAccount = {String.valueOf(contactId)};

        log.d("Querying number of raw contacts for: ", contactId);

        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 uri,
                                                 projection,
                                                 selection,
                                                 selectionArgsAccount,
                                                 null)) {
            if (cursor != null) {
                // More than one raw contact row means the contact is merged. A null cursor counts
                // as not merged.
                return cursor.getCount() > 1;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a cursor representing all the details for the specified contact.
     *
     * @param lookupUri The lookup Uri for the contact
     * @return Cursor representing all the details for the contact
     * @throws ContactNotFoundException If the specified contact is not found
     */
    public Cursor getContactDetailsCursor(Uri lookupUri) throws ContactNotFoundException {
        log.d("getContactDetailsCursorUsingUri for ", lookupUri);

        return getContactDetailsCursor(contactUtils.contactIdFromLookUpUri(lookupUri));
    }

    /**
     * Returns a cursor representing all the details for the specified contact.
     *
     * @param lookupUri The lookup Uri for the contact
     * @return Cursor representing all the details for the contact
     * @throws ContactNotFoundException If the specified contact is not found
     */
    public Cursor getContactDetailsCursorUsingDatabase(Uri lookupUri)
            throws ContactNotFoundException {
        log.d("getContactDetailsCursorUsingDatabase for ", lookupUri);

        // This differs from getContactDetailsCursor only in using
        // contactIdFromLookUpUriAndCheckExists to resolve the contact ID.
        return getContactDetailsCursor(contactUtils.contactIdFromLookUpUriAndCheckExists(lookupUri));
    }

    private Cursor getContactDetailsCursor(Long contactId) throws ContactNotFoundException {
        // The list of details for this contact is actually composed of several lists of details.

        // The first step is to get the list of IDs for the raw contacts that make up
        // the aggregate contact we've been given
        log.d("Querying raw contact IDs for contact ID ", contactId);
        String[] rawContactIdProjection = new String[]{RawContacts._ID};
        String rawContactIdSelection = RawContacts.CONTACT_ID + " = ?";
        String[] rawContactIdSelectionArgs = new String[]{contactId.toString()};

        String rawContactIds;
        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 RawContacts.CONTENT_URI,
                                                 rawContactIdProjection,
                                                 rawContactIdSelection,
                                                 rawContactIdSelectionArgs,
                                                 null)) {
            // A contact with no raw contacts (or a null cursor) is reported as not found, so the
            // IN list below is never empty.
            if (cursor != null && cursor.moveToFirst()) {
                rawContactIds = "(";
                do {
                    rawContactIds += cursor.getString(0) + ", ";
                } while (cursor.moveToNext());

                // Chop the last comma and space and add a close bracket to make a SQL selection
                rawContactIds = (rawContactIds.substring(0, rawContactIds.length() - 2) + ")");
            } else {
                throw new ContactNotFoundException();
            }
        }

        // Now that we have the raw contact IDs, we just want to return the list of details
        // for each of these raw contact IDs in turn
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] dataProjection = ContactsDataQuery.PROJECTION;
        // The IDs are written into the selection text, so the query below passes no selection
        // args.
        String dataSelection = Data.RAW_CONTACT_ID + " IN " + rawContactIds;
        log.d("Querying details for raw contacts with IDs: ", rawContactIds);

        return ManagedCursor.query(contentResolver,
                                   uri,
                                   dataProjection,
                                   dataSelection,
                                   null,
                                   null);
    }

    /**
     * Use getDetailsToDisplay to return the list of phone numbers to display in the "details" for a
     * contact.
     */
    public HashMap<String, String> getPhoneNumbersToDisplay(Uri lookupUri) {
        return getDetailsToDisplay(Phone.CONTENT_ITEM_TYPE, lookupUri, false);
    }

    /**
     * Use getDetailsToDisplay to return the list of phone numbers to display as possible SMS
     * destinations for a contact.
     */
    public HashMap<String, String> getPhoneNumbersForSms(Uri lookupUri) {
        return getDetailsToDisplay(Phone.CONTENT_ITEM_TYPE, lookupUri, true);
    }

    /**
     * Use getDetailsToDisplay to return the list of email addresses to display for a contact.
     */
    public HashMap<String, String> getEmailAddressesToDisplay(Uri lookupUri) {
        return getDetailsToDisplay(Email.CONTENT_ITEM_TYPE, lookupUri, false);
    }

    /**
     * Returns a map of the details of the given mimetype to display for the specified contact.
     *
     * Details are represented as a map of the detail type to the value.  The detail type is a
     * string describing the detail type in user-friendly terminology - eg. "Mobile: (234) 234234"
     * for a phone number.
     *
     * SMS destinations are represented as a map of the detail type to the value in E.164 format.
     */
    private HashMap<String, String> getDetailsToDisplay(String mimetypeToDisplay,
                                                        Uri lookupUri,
                                                        boolean forSms) {
        HashMap<String, String> detailsMap = new HashMap<>();

        log.d("Getting details for contact with lookup Uri ", lookupUri);

        // Use the same de-duplicated details as getDisplayDetails
        ArrayList<ContactData> details = new ArrayList<>();
        try (Cursor cursor = getContactDetailsCursor(lookupUri)) {
            if (cursor != null) {
                // Passing null as the chosen raw contact means CommPortal details win during
                // de-duplication.
                details = getDisplayDetails(convertCursorToArray(cursor), null);
            }
        } catch (ContactNotFoundException ex) {
            log.w("Contact not found");
        }

        // Build the list of details we need to display
        for (ContactData detail : details) {
            if (mimetypeToDisplay.equals(detail.getMimetype())) {
                String detailValue = detail.getValue();
                log.v("Found detail for contact: ", detailValue);
                String detailLabel = null;

                if (forSms) {
                    // For SMS sorts of processing, we only want numbers, and we want them in E.164
                    boolean isBusinessGroup = false;
                    try {
                        // A raw contact that cannot be found is treated as not a business group,
                        // so its numbers are kept.
                        isBusinessGroup = rawContactUtils.isBusinessGroupRawContact(detail.getRawContactId());
                    } catch (ContactNotFoundException ex) {
                        isBusinessGroup = false;
                    }
                    // Filter out fake numbers (which begin with "#") and
                    // business group numbers.
                    if (!detailValue.startsWith("#") &&
                        (detail.getType() != Phone.TYPE_OTHER || !isBusinessGroup)) {
                        // Label the number with its detail type and use its E.164 form
                        detailLabel = detail.getTypeAsString(contactUtils);
                        detailValue = phoneNumbers.formatNumberAsE164(detailValue);
                    }
                } else {
                    // For display, label with the formatted number and the detail type
                    detailLabel = context.getString(R.string.contacts_type,
                            phoneNumbers.formatNumberToDisplay(detail.getValue()),
                            detail.getTypeAsString(contactUtils));
                }

                // The map is keyed by label, so a later detail with an equal label overwrites an
                // earlier one.
                if (detailLabel != null) {
                    detailsMap.put(detailLabel, detailValue);
                }
            }
        }
        return detailsMap;
    }

    /**
     * Returns an ArrayList of the ContactData of a cursor, and closes the cursor.
     *
     * @param cursor Cursor over ContactsDataQuery.PROJECTION
     * @return ArrayList of ContactData
     * @throws ContactNotFoundException If the specified contact is not found
     */
    public ArrayList<ContactData> convertCursorToArray(Cursor cursor)
            throws ContactNotFoundException {

        log.d("convertCursorToArray");
        ArrayList<ContactData> details = new ArrayList<>();
        String mimetype;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                log.d("We've got some details for this contact");

                do {
                    log.d("Process a detail");

                    // Five slots are enough for the largest case, the postal address. Types that
                    // use fewer slots leave the rest null.
                    String[] detailValues = new String[5];
                    int type = 0;
                    String label = "";
                    // Column positions follow ContactsDataQuery.PROJECTION
                    mimetype = cursor.getString(2);
                    // Only the exact string "1" marks a default detail; any other value, including
                    // null, does not.
                    boolean isDefault = "1".equals(cursor.getString(3));
                    Long rawContactId = Long.valueOf(cursor.getString(1));

                    // This is one lookup per row, so a long cursor means as many lookups.
                    boolean isCommPortal = rawContactUtils.isCommPortalRawContact(rawContactId);

                    // Pick out any relevant bits of data based on the mimetype
                    if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is a phone number");
                        type = cursor.getInt(5);
                        label = cursor.getString(6);
                        detailValues[0] = cursor.getString(4);
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is an email address");
                        type = cursor.getInt(5);
                        label = cursor.getString(6);
                        detailValues[0] = cursor.getString(4);
                    } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is a name");
                        detailValues[0] = cursor.getString(4);
                    } else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is contents of SMS field");
                        detailValues[0] = cursor.getString(4);
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is a organization");
                        detailValues[0] = cursor.getString(7);
                        detailValues[1] = cursor.getString(4);
                    } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is a name");
                        detailValues[0] = cursor.getString(5);
                        detailValues[1] = cursor.getString(6);
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        log.d("detail is a postal address");
                        type = cursor.getInt(5);
                        detailValues[0] = cursor.getString(7);
                        detailValues[1] = cursor.getString(9);
                        detailValues[2] = cursor.getString(8);
                        detailValues[3] = cursor.getString(11);
                        detailValues[4] = cursor.getString(10);
                    } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        // Ignored and unrecognised mimetypes are still added, with type 0, an
                        // empty label and all values null.
                        log.d("Ignore ", mimetype);
                    } else if ("vnd.com.cysadex.accession.android/im".equals(mimetype)) {
                        log.d("detail is contents of chat address field");
                        detailValues[0] = cursor.getString(4);
                    } else {
                        log.w("unrecognised details type ", mimetype);
                    }
                    details.add(new ContactData(mimetype, rawContactId, isDefault, type, label, isCommPortal, detailValues));
                } while (cursor.moveToNext());
            }
        } finally {
            // This method always closes the cursor, even when reading throws, so it takes
            // ownership of whatever cursor it is given. Callers that also wrap the cursor in
            // try-with-resources close it a second time afterwards.
            CloseableUtils.safeClose(cursor);
        }
        return details;
    }

    /**
     * getContactWorkNumber return the work number from the contact
     *
     * @param lookupUri
     * @return the work number
     */
    public String getContactWorkNumber(Uri lookupUri) {
        try (Cursor cursor = getContactDetailsCursor(lookupUri)) {
            // convertCursorToArray closes the cursor before the try block ends, so the
            // try-with-resources closes it again.
            for (ContactData currentContactData : convertCursorToArray(cursor)) {
                // The first phone number in provider order whose type equals Phone.TYPE_WORK is
                // returned.
                if (Phone.CONTENT_ITEM_TYPE.equals(currentContactData.getMimetype()) &&
                    currentContactData.getType() == Phone.TYPE_WORK) {
                    return currentContactData.getValue();
                }
            }
        } catch (ContactNotFoundException pnfex) {
            // A missing contact is logged and gives null, the same as a contact with no work
            // number.
            pnfex.printStackTrace();
        }

        return null;
    }

    /**
     * getContactChatAddress return the chat address from the contact
     *
     * @param lookupUri
     * @return the chat address
     */
    public String getContactChatAddress(Uri lookupUri) {
        try (Cursor cursor = getContactDetailsCursor(lookupUri)) {
            for (ContactData currentContactData : convertCursorToArray(cursor)) {
                // The first chat address in provider order is returned.
                if (currentContactData.getMimetype().
                        equals("vnd.com.cysadex.accession.android/im")) {
                    return currentContactData.getValue();
                }
            }
        } catch (ContactNotFoundException pnfex) {
            pnfex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns whether the given uri belongs to a business group contact.
     *
     * @param lookupUri the CAContact to check
     */
    public boolean isBusinessGroupContact(Uri lookupUri) {
        // A null URI gives false without resolving a contact ID.
        if (lookupUri == null) {
            return false;
        }
        long contactId = contactUtils.contactIdFromLookUpUri(lookupUri);
        String projection[] = {RawContacts.SYNC1};
        // Business group raw contacts are identified by SYNC1 being "BGLine". Any such raw contact
        // makes the contact a business group contact.
        String selection = RawContacts.CONTACT_ID + " = ? AND "
                + RawContacts.SYNC1 + " = ?";
        String selectionArgsAccount[] = {String.valueOf(contactId),
            "BGLine"};

        try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                 RawContacts.CONTENT_URI,
                                                 projection,
                                                 selection,
                                                 selectionArgsAccount,
                                                 null)) {
            if (cursor != null) {
                return cursor.getCount() > 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the account type of the business group raw contact for the given uri, or an empty
     * string if there is none.
     *
     * @param lookupUri the CAContact to check
     */
    public String getContactAccountType(Uri lookupUri) {
        // With no URI or no matching raw contact the result is an empty string, not null.
        String accountType = "";

        if (lookupUri != null) {
            long contactId = contactUtils.contactIdFromLookUpUri(lookupUri);
            // A null projection returns all columns, which is why the account type column is
            // looked up by name below.
            String[] projection = null;
            String selection = RawContacts.CONTACT_ID + " = ? AND "
                + RawContacts.SYNC1 + " = ?";
            String[] selectionArgsAccount = {String.valueOf(contactId),
                    "BGLine"};

            try (Cursor cursor = ManagedCursor.query(contentResolver,
                                                     RawContacts.CONTENT_URI,
                                                     projection,
                                                     selection,
                                                     selectionArgsAccount,
                                                     null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching raw contact is used if several carry the "BGLine"
                    // marker.
                    int nameIndex = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                    accountType = cursor.getString(nameIndex);
                }
            }
        }

        return accountType;
    }
}
