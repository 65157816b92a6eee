package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Synchronizes contacts with the Android contacts database.
 */

public class ContactManager
{
    public static final String LOG_FILE_NAME = "contacts.log";

    private static final long LOG_FILE_SIZE = 100000;

    private static RollingLogFile sLogFile = null;

    private static final Logger log = new Logger(ContactManager.class);

    /**
     * Matches on account type and source ID only, not account name, so a UID is looked up across
     * every account of this type.
     */
    private static final String RAW_CONTACT_SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.SOURCE_ID + "=?";

    /**
     * A simple data structure representing the dirty and deleted states of a raw contact, along with its source ID.
     */
    private static class RawContactStates
    {
        /**
         * The defaults (false, false, null) are what lookupRawContactStates returns for a raw
         * contact it cannot find.
         */
        boolean isDeleted;
        boolean isDirty;
        String sourceId;

        /**
         * Helper debug method to print out the current value of the states.
         */
        @Override
        public String toString()
        {
            return "Dirty: " + isDirty +
                   ", Deleted: " + isDeleted +
                   ", SourceID: " + sourceId;
        }
    }

    // Once this is set, long-running actions stop as soon as they can
    private static boolean sExitNow = false;

    /**
     * Get the rolling log file where synchronization logs are recorded.
     *
     * @param context The context that will be used to access the database
     */
    public synchronized static RollingLogFile getRollingLogFile(Context context)
    {
        // Created once per process. The context of the first caller is used and later contexts are
        // ignored. The method is synchronized so that concurrent first calls share one instance.
        if (sLogFile == null)
        {
            sLogFile = new RollingLogFile(context,
                                          LOG_FILE_NAME,
                                          LOG_FILE_SIZE);
        }

        return sLogFile;
    }

    /**
     * Stop all actions, so that they will return without completing.
     *
     * This should be used to stop long-running actions on shutdown.
     */
    public static void stopAllActions()
    {
        // The flag stays set until the next syncContacts() call clears it.
        sExitNow = true;
    }

    /**
     * Synchronizes the passed contacts to the Android contact store, performing the required add,
     * update and delete operations.
     *
     * @param contactSyncOp Details of the change to perform.
     */
    public synchronized void syncContacts(ContactSyncOperation contactSyncOp)
    {
        // Before attempting to sync the contact list check that we have sufficient permissions
        if (!new PermissionsHelper(contactSyncOp.getContext(), null).haveContactPermissions())
        {
            log.i("We do not have contacts permission. Not syncing contacts.");
            return;
        }

        log.i("In syncContacts for ", contactSyncOp);
        // Cleared on every run so that a stop request from an earlier shutdown does not block a
        // new sync. A stopAllActions() call made after this point makes either loop return early.
        sExitNow = false;

        // Put the data we've received in a list.  Note - this may be an empty list
        Contact[] contacts = contactSyncOp.getContacts();
        Context context = contactSyncOp.getContext();

        int numAdded = 0;
        int numProcessed = 0;
        int numUpdated = 0;
        int numDeleted = 0;

        ContentResolver resolver = context.getContentResolver();

        // Get the raw contacts matching the sync details
        try
        {
            // For add and updates check if we find existing contacts that should be updated
            if (contacts.length != 0)
            {
                // We need to make sure the group which contains the contacts exists first (it may not,
                // for the first sync in a particular profile).
                String groupId = ensureGroupExists(resolver, contactSyncOp);

                // Construct a batch operation, then add or update local raw contacts from the synced
                // contacts list.
                BatchOperation batchOperation = new BatchOperation(resolver, "sync update contacts");

                for (Contact contact : contacts)
                {
                    if (sExitNow)
                    {
                        log.i("Stop update loop due to exit request");
                        // Returning here skips batchOperation.execute(). Anything queued since the
                        // last maybeExecute() flush is never applied, and the delete pass and the
                        // ContactMergeManager notification are skipped too.
                        return;
                    }

                    // Ignore myself
                    if (contactSyncOp.excludeContact(contact))
                    {
                        log.d("Ignore ourselves in the BG");
                    }
                    else
                    {
                        log.d("Update or insert contact");

                        // A result of 0 means no raw contact of this account type has this UID as
                        // its source ID.
                        long target = lookupRawContact(resolver, contact.getUID());

                        // If we found an existing contact, we need to update it, otherwise we
                        // need to add a new contact.
                        if (target != 0)
                        {
                            log.d("Update contact");
                            // numUpdated grows only when updateContact queued changes, while
                            // numProcessed counts every matched contact.
                            numUpdated += updateContact(resolver, contact, target, batchOperation, true, contactSyncOp);
                            numProcessed++;
                        }
                        else
                        {
                            log.d("New contact - add or update");

                            // Check if there are any contacts which match the new contact
                            Contact pendingContact = contactSyncOp.getPendingContact(contact);

                            // If there are none, this is a genuinely new contact. Add it.
                            if (pendingContact == null)
                            {
                                log.d("Add new contact");
                                addContact(contactSyncOp.getAccountName(), contact, groupId, batchOperation, true);
                                numAdded++;
                                numProcessed++;
                            }

                            // Otherwise, the user has created a contact in the UI that has no UID to
                            // link it to. The way to overcome this is to mark the pending contact as
                            // having the new contact's UID.
                            else
                            {
                                log.d("Fill in UID for matching new contact");
                                // The pending contact's raw row is updated and given this UID.
                                // This path adds nothing to numProcessed.
                                numUpdated += updateContact(resolver, contact, pendingContact.getRawContactID(), batchOperation, true, contactSyncOp);
                                contactSyncOp.completePendingContact(pendingContact);
                            }
                        }

                        // Maybe add the contact on the IM roster (e.g. for cloud chat)
                        contactSyncOp.maybeAddToImRoster(contact);

                        // Probably not going to exceed max batch size, but ensure we do not so that
                        // we do not risk the transaction being rolled back if there are too many
                        // operations outstanding.
                        batchOperation.maybeExecute();
                    }
                }

                // Push the changes.
                batchOperation.execute();
            }

            // Delete all contacts that have no matching UID on the retrieved list.  Create a
            // map of raw ID - UID mappings from the contact cursor. Add all deleted contacts to the
            // batch operation.

            // Use the raw contacts URI to access the raw contacts directly for the account.
            BatchOperation batchOperation = new BatchOperation(resolver, "sync delete contacts");
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, contactSyncOp.getAccountName())
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
                .build();
            // Holds the raw contact IDs queued for deletion below. It is passed as the first
            // argument to onContactsUpdated, and sizing it by contacts.length is only a capacity
            // hint.
            ArrayList<Long> updatedContactIds = new ArrayList<Long>(contacts.length);

            try (Cursor cEbook = ManagedCursor.query(resolver,
                                                     rawContactUri,
                                                     new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID },
                                                     contactSyncOp.getSelection(),
                                                     contactSyncOp.getSelectionArgs(),
                                                     null))
            {
                // Build a map from the server contact IDs to the contact itself to easily lookup
                // the server contacts.
                Map<String, Contact> updatedContactsMap = new HashMap<String, Contact>(contacts.length);

                for (Contact contact : contacts)
                {
                    updatedContactsMap.put(contact.getUID(), contact);
                }

                // A null cursor skips the delete loop, but the empty batch is still executed and
                // ContactMergeManager is still called.
                while (cEbook != null && cEbook.moveToNext())
                {
                    if (sExitNow)
                    {
                        log.i("Stop delete loop due to exit request");
                        // As in the update loop, deletes queued since the last flush are dropped
                        // and ContactMergeManager is not told about this sync.
                        return;
                    }

                    log.v("Check contact to delete");
                    // Indexes follow the projection above: 0 is _ID and 1 is SOURCE_ID.
                    String sourceId = cEbook.getString(1);
                    long rawContactId = cEbook.getLong(0);
                    Contact contact = updatedContactsMap.get(sourceId);

                    // If a contact to delete has been found in the server contact list, set the
                    // contact ID on the contact to avoid trying to add it.
                    if (contact != null)
                    {
                        // The server contact carries this raw contact ID into onContactsUpdated
                        // below.
                        contact.mRawContactId = rawContactId;
                    }
                    else
                    {
                        // The contact no longer on the server - delete it.
                        log.d("Delete contact");
                        // Read once per deletion, so a change in the server-full state during the
                        // loop affects later contacts.
                        boolean serverFull = contactSyncOp.isServerFull();
                        numDeleted += deleteContact(contactSyncOp.getContext().getContentResolver(),
                                                    rawContactId,
                                                    batchOperation,
                                                    true,
                                                    contactSyncOp,
                                                    serverFull);
                        numProcessed++;
                        updatedContactIds.add(rawContactId);

                        // Again, probably not going to exceed the max batch size, however to ensure we
                        // do not, maybe execute the batch operation.
                        batchOperation.maybeExecute();
                    }
                }

                // Perform the delete operations.
                batchOperation.execute();
                log.i("Processed ", numProcessed, ", " +
                      "added ", numAdded, ", " +
                      "updated ", numUpdated, ", " +
                      "deleted ", numDeleted, " contacts");
            }

            // Tell the ContactMergeManager which contacts are updated, passing the deleted contact
            // IDs along with the synced contacts.
            KoinJavaComponent.get(ContactMergeManager.class).onContactsUpdated(updatedContactIds, contacts);
        }
        catch (SQLiteException e)
        {
            log.exception("Hit exception applying contact changes: ", e);
        }
    }

    /**
     * Represents a row of data from a group in the Android contacts database.
     */
    private static class AndroidGroup
    {
        /**
         * Initialise the group.
         * @param id Group ID
         * @param deleted Is the group deleted?
         * @param title Name of the group.
         */
        AndroidGroup(String id,
                     boolean deleted,
                     String title)
        {
            mId = id;
            mDeleted = deleted;
            mTitle = title;
        }

        public boolean isDeleted()
        {
            return mDeleted;
        }

        public String getId()
        {
            return mId;
        }

        public String getTitle()
        {
            return mTitle;
        }

        /**
        * Group ID.
        */
        private final String mId;

        /**
        * Deleted flag.
        */
        private final boolean mDeleted;

        /**
        * Group title.
        */
        private final String mTitle;
    }

    /**
     * Lookup a group with a given syncAdapterAccountName/sourceId. Returns a representation of the
     * values stored in the Android database.
     *
     * @param resolver the ContentResolver to use to query the Groups table.
     * @param accountName Account name of the group.
     * @param sourceId The group's source ID.
     *
     * @return An AndroidGroup object which directly stores the values retreived from the database.
     */
    private AndroidGroup findGroup(ContentResolver resolver, String accountName, String sourceId)
    {
        log.d("findGroup");

        String columns[] = { ContactsContract.Groups._ID, ContactsContract.Groups.DELETED, ContactsContract.Groups.TITLE };
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.SOURCE_ID + "=?";
        String args[] = { Constants.ACCOUNT_TYPE, accountName, sourceId };

        try (Cursor cr = ManagedCursor.query(resolver,
                                             ContactsContract.Groups.CONTENT_URI,
                                             columns,
                                             selection,
                                             args,
                                             null))
        {
            AndroidGroup group = null;

            if (cr != null)
            {
                log.d("Got group query result");

                // Several matching groups are only logged. The first row returned is the one used.
                if (cr.getCount() > 1)
                {
                    log.w("Multiple matching groups");
                }

                if (cr.moveToNext())
                {
                    log.d("Found group");
                    // DELETED is read as text and counts as deleted only when it equals "1".
                    group = new AndroidGroup(cr.getString(0),
                                             cr.getString(1).equals("1"),
                                             cr.getString(2));
                }
            }

            // Null when the query returned no cursor or no matching row.
            return group;
        }
    }

    /**
     * Fetch the ID for a group, given its account name, title and source ID. If the group does not
     * yet exist, create it and then fetch the ID.
     *
     * @param resolver Content resolver.
     * @param contactSyncOp Details of the change to perform.
     *
     * @return The ID of the group.
     */
    public String ensureGroupExists(ContentResolver resolver,
                                    ContactSyncOperation contactSyncOp)
    {
        log.d("ensureGroupExists");

        String groupId;

        String accountName = contactSyncOp.getAccountName();
        String sourceId = contactSyncOp.getGroupSourceId();
        String title = contactSyncOp.getGroupTitle();
        boolean visible = contactSyncOp.isGroupVisible();

        // A null result means no group with this account and source ID exists, so a new one is
        // created below.
        AndroidGroup group = findGroup(resolver, accountName, sourceId);

        if (group != null)
        {
            groupId = group.getId();

            // If the group was previously deleted, undelete it.
            if (group.isDeleted())
            {
                // Undeleting and retitling are plain updates of the existing row, so the group
                // keeps its ID and memberships.
                Uri groupUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId);
                ContentValues values = new ContentValues(1);
                values.put(ContactsContract.Groups.DELETED, "0");
                int updated = resolver.update(groupUri, values, null, null);

                if (updated != 1)
                {
                    log.e("Updated ", updated, " marking group: '", groupId, "' ", "as not deleted: ", accountName, ":", title, ":", sourceId);
                }
            }

            // If the title has changed, refresh it.
            if (!title.equals(group.getTitle()))
            {
                log.i("Updating title from ", group.getTitle(), " to ", title);

                Uri groupUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId);
                ContentValues values = new ContentValues(1);
                values.put(ContactsContract.Groups.TITLE, title);
                int updated = resolver.update(groupUri, values, null, null);

                if (updated != 1)
                {
                    log.e("Updated ", updated, " refereshing group title: '", groupId, "' ", accountName, ":", title, ":", sourceId);
                }
            }
        }
        else
        {
            // Create a new group with the title passed in, and the source and account name.
            log.d("Add group ", title, " with source ID ", sourceId);

            // Visibility is applied only when the group is created; an existing group keeps its
            // current visibility.
            Uri groupUri = ContactOperations.addCallerIsSyncAdapterParameter(ContactsContract.Groups.CONTENT_URI, true);
            ContentValues values = new ContentValues(5);

            values.put(ContactsContract.Groups.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
            values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.Groups.TITLE, title);
            values.put(ContactsContract.Groups.SOURCE_ID, sourceId);
            values.put(ContactsContract.Groups.GROUP_VISIBLE, Integer.valueOf(visible ? 1 : 0));

            // The insert returns the new row's URI, whose last path segment is the group ID.
            groupId = resolver.insert(groupUri, values).getLastPathSegment();
        }

        return groupId;
    }

    /**
     * Delete the group specified in the ContactSyncObject.
     */
    public void deleteGroup(ContentResolver resolver, ContactSyncOperation op)
    {
        String accountName = op.getAccountName();
        String sourceId = op.getGroupSourceId();
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.SOURCE_ID + "=?";
        String args[] = { Constants.ACCOUNT_TYPE, accountName, sourceId };
        int deleted = resolver.delete(ContactsContract.Groups.CONTENT_URI, selection, args);

        // Any count other than one, whether zero or several rows, is only logged as an error;
        // nothing is undone.
        if (deleted != 1)
        {
            log.e("Deleted ", deleted, " when deleting", accountName, ":", sourceId);
        }
        else
        {
            log.i("Deleted contact group: ", accountName, ":", sourceId);
        }
    }

    /**
     * Take a new contact retrieved from the sync API, and save it to the Android contacts DB.
     *
     * @param accountName Name of the account that this contact belongs to
     * @param contact Contact to add
     * @param groupId The groupId to add to
     * @param batchOperation Batch update object.
     * @param syncOperation Is the operation being done in a sync process? (if not, it may have been initiated by the UI).
     */
    public void addContact(String accountName, Contact contact, String groupId, BatchOperation batchOperation, boolean syncOperation)
    {
        log.d("Add contact to DB: ", contact.toFullString());

        // Prepare contact creation request
        ContactOperations contactOp = new ContactOperations(contact, accountName, batchOperation, syncOperation);

        contactOp.addName(contact.getGivenName(), contact.getFamilyName());
        contactOp.addNickname(contact.getNickname());
        contactOp.addGroupMembership(groupId);
        contactOp.addJobAndOrg(contact.getJobTitle(), contact.getOrganization());

        // Populate a boolean for the "is super" field for each of the number types
        boolean homeSuper = "Home".equals(contact.getPreferredPhone());
        boolean workSuper = "Work".equals(contact.getPreferredPhone());
        boolean cellSuper = "Cell".equals(contact.getPreferredPhone());
        boolean faxSuper = "Fax".equals(contact.getPreferredPhone());
        boolean otherSuper = "Other".equals(contact.getPreferredPhone());

        boolean email1Super = "Email1".equals(contact.getPreferredEmail());
        boolean email2Super = "Email2".equals(contact.getPreferredEmail());

        // For BG contacts with no phone service, ignore all phone numbers from this contact
        if (isBgAndNoPhoneService(contact))
        {
            // Every phone type gets a null number here, keeping the same super flags.
            // updateContact withholds only the work and other numbers.
            contactOp.addPhone(null, Phone.TYPE_HOME, homeSuper);
            contactOp.addPhone(null, Phone.TYPE_WORK, workSuper);
            contactOp.addPhone(null, Phone.TYPE_MOBILE, cellSuper);
            contactOp.addPhone(null, Phone.TYPE_FAX_WORK, faxSuper);
            contactOp.addPhone(null, Phone.TYPE_OTHER, otherSuper);
        }
        else
        {
            contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_HOME, homeSuper);
            contactOp.addPhone(contact.getWorkPhone(), Phone.TYPE_WORK, workSuper);
            contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE, cellSuper);
            contactOp.addPhone(contact.getFax(), Phone.TYPE_FAX_WORK, faxSuper);
            contactOp.addPhone(contact.getOtherPhone(), Phone.TYPE_OTHER, otherSuper);
        }

        // Special case for SMS - these are put in the note field
        contactOp.addSms(contact.getSms());

        contactOp.addChatAddress(contact.getChatAddress());

        // Email1 is stored as TYPE_WORK and Email2 as TYPE_OTHER; updateContact matches existing
        // rows by these same types.
        contactOp.addEmail(contact.getEmail1(), Email.TYPE_WORK, email1Super);
        contactOp.addEmail(contact.getEmail2(), Email.TYPE_OTHER, email2Super);

        // No photo is written for a new contact; updateContact adds one once it is resolved.
        contactOp.addAddress(contact.getHomeAddress(), StructuredPostal.TYPE_HOME);
        contactOp.addAddress(contact.getWorkAddress(), StructuredPostal.TYPE_WORK);
    }

    /**
     * Take a new contact retrieved from the sync API, and update the details of the existing one in the local database
     *
     * @param resolver Content resolver
     * @param contact Details of the change (from the server)
     * @param rawContactId ID of the existing raw contact
     * @param batchOperation Allows us to batch up multiple operations
     * @param syncOperation Is the operation being done in a low-priority sync process? (if not, it may have been initiated by the UI).
     * @param contactSyncOp Details of the sync operation
     *
     * @return 1 if there are pending updates for the contact, otherwise 0
     */
    public int updateContact(ContentResolver resolver,
                             Contact contact,
                             long rawContactId,
                             BatchOperation batchOperation,
                             boolean syncOperation,
                             ContactSyncOperation contactSyncOp)
    {
        log.d("updateContact");

        // Only update things if they've changed by either retrieving the current value, or provide the new details
        String homePhone = null;
        String workPhone = null;
        String cellPhone = null;
        String faxPhone = null;
        String otherPhone = null;
        String email1 = null;
        String email2 = null;
        String note = null;
        String chatAddress = null;
        byte[] photo = null;
        String nickname = null;
        String jobTitle = null;
        String organization = null;
        String homeAddrPoBox = null;
        String homeAddrExtendedAddr = null;
        String homeAddrLocality = null;
        String homeAddrRegion = null;
        String homeAddrPostcode = null;
        String workAddrPoBox = null;
        String workAddrExtendedAddr = null;
        String workAddrLocality = null;
        String workAddrRegion = null;
        String workAddrPostcode = null;

        // Populate a boolean for the "is super" field for each of the number types
        boolean homeSuper = "Home".equals(contact.getPreferredPhone());
        boolean workSuper = "Work".equals(contact.getPreferredPhone());
        boolean cellSuper = "Cell".equals(contact.getPreferredPhone());
        boolean faxSuper = "Fax".equals(contact.getPreferredPhone());
        boolean otherSuper = "Other".equals(contact.getPreferredPhone());
        boolean email1Super = "Email1".equals(contact.getPreferredEmail());
        boolean email2Super = "Email2".equals(contact.getPreferredEmail());

        ContactOperations contactOp = new ContactOperations(rawContactId, contact, batchOperation, syncOperation);

        try (Cursor cCurrEntries = ManagedCursor.query(resolver,
                                                       ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                                       new String[] { ContactsContract.RawContacts.SOURCE_ID }))
        {
            // When the raw contact cannot be read, no field is compared or updated, mRawContactId
            // is not set, and the method falls through to the pending-update check.
            if (cCurrEntries == null || !cCurrEntries.moveToFirst())
            {
                log.e("Failed to find raw contact for " + rawContactId);
            }
            else
            {
                // Record the row ID on the server contact so later steps treat it as already
                // stored.
                contact.mRawContactId = rawContactId;
                log.d("Found raw contact");

                String sourceId = cCurrEntries.getString(0);

                // Ensure that the source ID is present and up to date as it is a key field.
                contactOp.ensureUIDInDB(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                        sourceId,
                                        contact.getUID());

                Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                               ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

                try (Cursor c = ManagedCursor.query(resolver, uri, ContactsDataQuery.PROJECTION))
                {
                    if (c == null)
                    {
                        log.e("Cursor was null for: ", uri);
                    }

                    // Turn the retrieved Android contact into a format normalised with the refreshed contact received from the server, so that we can later compare like for like.
                    Contact existingContact = contactSyncOp.createContact(rawContactId, sourceId, c);

                    // Reset the cursor back to the beginning
                    if (c != null)
                    {
                        // createContact has read through the cursor, so rewind to before the first
                        // row; the moveToNext() loop below then starts at the first data row. When
                        // c is null this is skipped and the loop never runs, so every field below
                        // stays null and counts as missing.
                        c.moveToPosition(-1);
                    }

                    // The logic is different depending on whether this is a UI change or not. If it is
                    // not, we want to determine whether or not there have been local edits that would be
                    // overwritten by the change.
                    RawContactStates rawContactStates = lookupRawContactStates(resolver, rawContactId);

                    // It is safe to apply the change locally if one of the following criteria are matched:
                    //  1) The change is being driven by the UI (as opposed to being a sync change)
                    //  2) There are no local changes (that would be overwritten by a change from the sync)
                    //  3) The change being applied is equivalent to the local contact, so no changes would be overwritten
                    boolean sendToServer = false;

                    // Checks are made in this order: a UI-driven change always applies. For a sync
                    // change, it applies if the raw contact is clean, or if it is dirty but
                    // equivalent to the server copy.
                    if (!syncOperation)
                    {
                        log.d("This is a UI driven change");
                        sendToServer = true;
                    }

                    if (!sendToServer)
                    {
                        // Criterion 2 and 3
                        if (!rawContactStates.isDirty)
                        {
                            log.d("No local changes - safe to update");
                            sendToServer = true;
                        }
                        else if (existingContact.isEquivalentToServerContact(contact))
                        {
                            log.d("Equivalent - safe to update");
                            sendToServer = true;
                        }
                    }

                    if (sendToServer)
                    {
                        if (log.isLoggingDebug())
                        {
                            log.d("About to update contact to DB: ", contact.toFullString());
                        }

                        // Existing name fields, if any were found
                        String name = null;
                        String lastName = null;
                        String callName = null;

                        while (c != null && c.moveToNext())
                        {
                            long id = c.getLong(0);
                            String mimeType = c.getString(2);
                            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

                            log.d("Process field with mime type ", mimeType);

                            // Column positions come from ContactsDataQuery.PROJECTION, and the
                            // same position means different things per MIME type. For example,
                            // position 5 is the given name in a name row, but the type in phone,
                            // email and postal rows.
                            if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE))
                            {
                                lastName = c.getString(6);
                                name = c.getString(5);

                                callName = contact.getGivenName();
                                contactOp.updateName(contactUri, name, lastName, callName, contact.getFamilyName());
                            }
                            else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE))
                            {
                                nickname = c.getString(4);
                                contactOp.updateNickname(nickname, contact.getNickname(), contactUri);
                            }
                            else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE))
                            {
                                jobTitle = c.getString(7);
                                organization = c.getString(4);
                                contactOp.updateJobAndOrg(jobTitle, contact.getJobTitle(), organization, contact.getOrganization(), contactUri);
                            }
                            else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE))
                            {
                                int type = c.getInt(5);
                                int primary = c.getInt(3);

                                log.v("Process phone with type ", type);

                                // Types must match those written by addContact, where fax is
                                // stored as TYPE_FAX_WORK. Otherwise an existing row is not
                                // recognised and a second one is added after the loop. Phone rows
                                // of any other type are left untouched.
                                if (type == Phone.TYPE_HOME)
                                {
                                    homePhone = c.getString(4);
                                    contactOp.updatePhone(homePhone, contact.getHomePhone(), primary, homeSuper ? 1 : 0, contactUri);
                                }
                                else if (type == Phone.TYPE_WORK)
                                {
                                    // BG contacts with no phone service never show a work phone
                                    String updatedWorkPhone = contact.getWorkPhone();

                                    if (isBgAndNoPhoneService(contact))
                                    {
                                        updatedWorkPhone = null;
                                    }

                                    workPhone = c.getString(4);
                                    contactOp.updatePhone(workPhone, updatedWorkPhone, primary, workSuper ? 1 : 0, contactUri);
                                }
                                else if (type == Phone.TYPE_MOBILE)
                                {
                                    cellPhone = c.getString(4);
                                    contactOp.updatePhone(cellPhone, contact.getCellPhone(), primary, cellSuper ? 1 : 0, contactUri);
                                }
                                else if (type == Phone.TYPE_FAX_WORK)
                                {
                                    faxPhone = c.getString(4);
                                    contactOp.updatePhone(faxPhone, contact.getFax(), primary, faxSuper ? 1 : 0, contactUri);
                                }
                                else if (type == Phone.TYPE_OTHER)
                                {
                                    // BG contacts with no phone service never show an other phone
                                    String updatedOtherPhone = contact.getOtherPhone();

                                    if (isBgAndNoPhoneService(contact))
                                    {
                                        updatedOtherPhone = null;
                                    }

                                    otherPhone = c.getString(4);
                                    contactOp.updatePhone(otherPhone, updatedOtherPhone, primary, otherSuper ? 1 : 0, contactUri);
                                }
                            }
                            else if (mimeType.equals(Note.CONTENT_ITEM_TYPE))
                            {
                                note = c.getString(4);
                                contactOp.updateSms(note, contact.getSms(), contactUri);
                            }
                            else if (mimeType.equals(Email.CONTENT_ITEM_TYPE))
                            {
                                int type = c.getInt(5);
                                int primary = c.getInt(3);

                                log.v("Process email with type ", Integer.valueOf(type));

                                // Email1 is stored as TYPE_WORK and Email2 as TYPE_OTHER, the same
                                // mapping addContact uses. Email rows of other types are left
                                // untouched.
                                if (type == Email.TYPE_WORK)
                                {
                                    email1 = c.getString(4);
                                    contactOp.updateEmail(email1, contact.getEmail1(), primary, email1Super ? 1 : 0, contactUri);
                                }
                                else if (type == Email.TYPE_OTHER)
                                {
                                    email2 = c.getString(4);
                                    contactOp.updateEmail(email2, contact.getEmail2(), primary, email2Super ? 1 : 0, contactUri);
                                }
                            }
                            else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE))
                            {
                                int type = c.getInt(5);
                                log.v("Process address with type ", Integer.valueOf(type));

                                if (type == StructuredPostal.TYPE_HOME)
                                {
                                    homeAddrPoBox = c.getString(7);
                                    homeAddrExtendedAddr = c.getString(10);
                                    homeAddrLocality = c.getString(9);
                                    homeAddrRegion = c.getString(8);
                                    homeAddrPostcode = c.getString(11);

                                    contactOp.updateAddress(contact.getHomeAddress(), homeAddrPoBox, homeAddrExtendedAddr, homeAddrLocality, homeAddrRegion, homeAddrPostcode, contactUri);
                                }

                                else if (type == StructuredPostal.TYPE_WORK)
                                {
                                    workAddrPoBox = c.getString(7);
                                    workAddrExtendedAddr = c.getString(10);
                                    workAddrLocality = c.getString(9);
                                    workAddrRegion = c.getString(8);
                                    workAddrPostcode = c.getString(11);

                                    contactOp.updateAddress(contact.getWorkAddress(), workAddrPoBox, workAddrExtendedAddr, workAddrLocality, workAddrRegion, workAddrPostcode, contactUri);
                                }
                            }
                            else if ((mimeType.equals(Photo.CONTENT_ITEM_TYPE)) && contact.isPhotoResolved())
                            {
                                photo = c.getBlob(12);
                                contactOp.updatePhoto(photo, contact.getPhoto(), contactUri);
                            }
                            else if (mimeType.equals("vnd.com.cysadex.accession.android/im"))
                            {
                                chatAddress = c.getString(4);
                                contactOp.updateChatAddress(contact.getChatAddress(), chatAddress, contactUri);
                            }
                        }

                        // Maybe add a name if we've not found one
                        if ((name == null) && (lastName == null))
                        {
                            contactOp.addName(contact.getGivenName(), contact.getFamilyName());
                        }

                        // Maybe add a home number if we've not found one
                        if (homePhone == null)
                        {
                            contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_HOME, homeSuper);
                        }

                        // Maybe add a work number if we've not found one
                        if (workPhone == null)
                        {
                            // BG contacts with no phone service never show a work phone
                            String updatedWorkPhone = contact.getWorkPhone();

                            if (isBgAndNoPhoneService(contact))
                            {
                                updatedWorkPhone = null;
                            }

                            contactOp.addPhone(updatedWorkPhone, Phone.TYPE_WORK, workSuper);
                        }

                        // Maybe add a cell number if we've not found one
                        if (cellPhone == null)
                        {
                            contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE, cellSuper);
                        }

                        // Maybe add a fax number if we've not found one
                        if (faxPhone == null)
                        {
                            contactOp.addPhone(contact.getFax(), Phone.TYPE_FAX_WORK, faxSuper);
                        }

                        // Maybe add an other number if we've not found one
                        if (otherPhone == null)
                        {
                            // Ensure we don't display the "other" number if the user is a BG user with no phone service
                            String updatedOtherPhone = contact.getOtherPhone();

                            if (isBgAndNoPhoneService(contact))
                            {
                                updatedOtherPhone = null;
                            }

                            contactOp.addPhone(updatedOtherPhone, Phone.TYPE_OTHER, otherSuper);
                        }

                        // Maybe add an email1 address if we've not found one
                        if (email1 == null)
                        {
                            contactOp.addEmail(contact.getEmail1(), Email.TYPE_WORK, email1Super);
                        }

                        // Maybe add an email2 address if we've not found one
                        if (email2 == null)
                        {
                            contactOp.addEmail(contact.getEmail2(), Email.TYPE_OTHER, email2Super);
                        }

                        if (note == null)
                        {
                            contactOp.addSms(contact.getSms());
                        }

                        if (chatAddress == null)
                        {
                            contactOp.addChatAddress(contact.getChatAddress());
                        }

                        if ((photo == null) && (contact.isPhotoResolved()))
                        {
                            contactOp.addPhoto(contact.getPhoto());
                        }

                        if (nickname == null)
                        {
                            contactOp.addNickname(contact.getNickname());
                        }

                        if ((jobTitle == null) && (organization == null))
                        {
                            contactOp.addJobAndOrg(contact.getJobTitle(), contact.getOrganization());
                        }

                        // A home address counts as missing only when all five parts read from the
                        // row are null.
                        if ((homeAddrPoBox == null) && (homeAddrExtendedAddr == null) && (homeAddrLocality == null) && (homeAddrRegion == null) && (homeAddrPostcode == null))
                        {
                            contactOp.addAddress(contact.getHomeAddress(), StructuredPostal.TYPE_HOME);
                        }

                        // Same rule as the home address: all five work address parts must be null.
                        if ((workAddrPoBox == null) && (workAddrExtendedAddr == null) && (workAddrLocality == null) && (workAddrRegion == null) && (workAddrPostcode == null))
                        {
                            contactOp.addAddress(contact.getWorkAddress(), StructuredPostal.TYPE_WORK);
                        }

                        // Only clean raw contacts if this was done from a sync
                        if (syncOperation)
                        {
                            log.d("Clean raw contact ", rawContactId);
                            contactOp.cleanRawContact(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                                      rawContactStates.isDirty);
                        }
                    }
                    else
                    {
                        // In the case of it *not* being safe to apply the change locally, this
                        // must be a sync change and the local change would be overwritten, so send an
                        // update to the server.
                        log.i("Update server with local changes");
                        // Reached only for a sync change to a dirty raw contact that differs from
                        // the server copy. Nothing is queued locally, so the local edits are kept
                        // and are pushed to the server instead.
                        contactSyncOp.updateServer();
                    }
                }
            }
        }

        if (contactOp.hasPendingUpdates())
        {
            log.d("Updated contact to DB: ", contact.toFullString());
        }

        // Returns 1 only when contactOp has something queued. An unchanged contact returns 0, so
        // the caller's numUpdated counts changed contacts only.
        return (contactOp.hasPendingUpdates() ? 1 : 0);
    }

    /**
     * Delete the specified raw contact, or send an update to the server if the local contact has
     * changes that must not be lost.
     *
     * @param resolver Content resolver
     * @param rawContactId ID of the existing raw contact
     * @param batchOperation Allows us to batch up multiple operations
     * @param syncOperation Is the operation being done in a sync process? (if not, it may have been initiated by the UI).
     * @param syncOp Sync operation object.
     * @param serverFull Does the server think the contact list is full?
     *
     * @return 1 if a delete has been added to the batch operation, otherwise 0
     */
    public int deleteContact(ContentResolver resolver, long rawContactId,
                             BatchOperation batchOperation, boolean syncOperation,
                             ContactSyncOperation syncOp, boolean serverFull)
    {
        log.d("deleteContact");

        int deleted = 0;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

        try (Cursor c = ManagedCursor.query(resolver, Uri.withAppendedPath(contactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY), ContactsDataQuery.PROJECTION))
        {
            // The logic is different depending on whether this is a UI change or not. If it is
            // not, we want to determine whether or not there have been local edits that would be
            // overwritten by the change.
            RawContactStates rawContactStates = lookupRawContactStates(resolver, rawContactId);

            // We complete the deletion if one of the following criteria are matched:
            //  1) The change is being driven by the UI (as opposed to being a sync change)
            //  2) There are no local changes (that would be overwritten by a change from the sync)
            //  3) The contact has already been marked as deleted locally
            //  4) The contact has a source ID set
            //  5) The server is full.
            boolean doDelete = false;

            if (!syncOperation)
            {
                log.d("This is a UI driven change");
                doDelete = true;
            }

            if (!doDelete)
            {
                // Any one of these rules allows deletion. A dirty raw contact is kept only when it
                // is not marked deleted and its source ID is empty.
                if (!rawContactStates.isDirty)
                {
                    log.d("No local changes - safe to delete");
                    doDelete = true;
                }
                else if (rawContactStates.isDeleted)
                {
                    log.d("Already marked as deleted by UI - complete deletion");
                    doDelete = true;
                }
                else if (!Strings.isEmpty(rawContactStates.sourceId))
                {
                    log.d("Need to delete a locally edited contact");
                    doDelete = true;
                }
            }

            if (!doDelete)
            {
                // Checked last, so the server-full fallback and its deletedLocalContact() notice
                // apply only to contacts that every other rule would keep.
                if (serverFull)
                {
                    log.w("Delete local contact ", rawContactId, " as the server is full");
                    doDelete = true;
                    syncOp.deletedLocalContact();
                }
            }

            if (doDelete)
            {
                // Delete the raw contact row so that the Contacts Provider will complete deletion
                // of the raw contact and any related contacts records
                log.i("Delete (or mark as) contact for ID ", rawContactId);
                // The delete is only queued here; it takes effect when the caller executes the
                // batch.
                deleted = 1;

                // Called as a sync adapter, the Contacts provider removes the row outright.
                // Without that parameter (a UI-driven call), it only flags the row as deleted and
                // dirty so the deletion can be synced later. Yielding lets the provider commit and
                // yield between operations of a long batch.
                batchOperation.add(ContentProviderOperation.newDelete(ContactOperations.addCallerIsSyncAdapterParameter(contactUri, syncOperation)).
                                   withYieldAllowed(true).
                                   build());
            }
            else
            {
                // We've prevented the deletion, so we need to send the (new) contact to the server
                log.i("Send update to server");
                // Deletion was refused, so the contact stays and updateServer() sends it back to
                // the server.
                syncOp.updateServer();
            }
        }

        return deleted;
    }

    /**
     * Dump the contents of the Android contacts database to the log file.
     */
    public void dumpAndroidContactsDatabase(Context context, ContactsInterface contactsInterface)
    {
        // Runs on its own thread and does not take the instance lock, so it can read the database
        // while a sync is changing it.
        new Thread(() ->
        {
            // Get the full set of aggregated contacts
            List<ContactsListData> contacts = contactsInterface.getAllContactsArray(false, false, false, false, false, false, false, null);

            log.i("********************* DUMP ANDROID CONTACTS DATABASE BEGIN **********************");

            // Print out all contact groups
            log.i("Android Contact Groups");
            logGroups(context.getContentResolver());

            // Store a mapping between each contact ID and the raw contact ID or IDs attached to it.
            Map<Long, String> aggregationIds = new HashMap<Long, String>();

            String columns[] = new String[]
                {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.SOURCE_ID,
                    ContactsContract.RawContacts.VERSION,
                    ContactsContract.RawContacts.DIRTY,
                    ContactsContract.RawContacts.DELETED,
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.AGGREGATION_MODE,
                    ContactsContract.RawContacts.SYNC1,
                    ContactsContract.RawContacts.SYNC2,
                    ContactsContract.RawContacts.SYNC3,
                    ContactsContract.RawContacts.SYNC4
                };

            // Dump the full contents of the Android contact DB, and store the IDs found in
            // aggregationIds.
            try (Cursor cAndroid = ManagedCursor.query(context.getContentResolver(),
                                                       ContactsContract.RawContacts.CONTENT_URI,
                                                       columns,
                                                       "",
                                                       null,
                                                       null))
            {
                if (cAndroid != null)
                {
                    log.i("Android Raw Contacts Database (", cAndroid.getCount(), " entries)");

                    while (cAndroid.moveToNext())
                    {
                        // logContact returns 0 when no aggregate row is found, so such raw
                        // contacts are collected under key 0.
                        long id = logContact(context.getContentResolver(), cAndroid.getLong(0));

                        String existing = aggregationIds.get(id);
                        if (existing == null)
                        {
                            aggregationIds.put(id, cAndroid.getString(0));
                        }
                        else
                        {
                            aggregationIds.put(id, existing + ", " + cAndroid.getString(0));
                        }
                    }
                }
                else
                {
                    log.i("Android Raw Contacts Database (no entries)");
                }
            }

            // Now dump the aggregated Android contacts, annotated with the raw contact ID or IDs
            // that are contributing contacts.
            if (contacts != null)
            {
                log.i("Android Aggregated Contacts Database (", contacts.size(), " entries)");

                for (ContactsListData contact : contacts)
                {
                    log.i("  ", contact, ", from raw contact IDs: ", aggregationIds.get(Long.valueOf(contact.getId())));
                }
            }
            else
            {
                log.i("Android Aggregated Contacts Database (no entries)");
            }

            log.i("********************* DUMP ANDROID CONTACTS DATABASE END ************************");
        }).start();
    }

    /**
     * Logs all of the contact fields in the Android contacts DB for the given raw contact.
     * Also returns the aggregated contact id.
     */
    public long logContact(ContentResolver contentResolver, Long id)
    {
        long aggregationId = 0;

        String contactRawFields[] = new String[]
            {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.DIRTY,
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.AGGREGATION_MODE,
                ContactsContract.RawContacts.SYNC1,
                ContactsContract.RawContacts.SYNC2,
                ContactsContract.RawContacts.SYNC3,
                ContactsContract.RawContacts.SYNC4
            };

        String aggregateId = null;
        String selectionClause = ContactsContract.RawContacts._ID + "=?";

        // Extract the raw contact fields.
        try (Cursor contactRawCursor = ManagedCursor.query(contentResolver,
                                                           ContactsContract.RawContacts.CONTENT_URI,
                                                           contactRawFields,
                                                           selectionClause,
                                                           new String[]{String.valueOf(id)},
                                                           null))
        {
            // The query is by _ID, so it returns at most one row; the do-while just prints it.
            if (contactRawCursor != null && contactRawCursor.moveToFirst())
            {
                do
                {
                    StringBuilder rowColumns = new StringBuilder();
                    StringBuilder rowValues = new StringBuilder();
                    rowColumns.append("  ");

                    rowValues.append("  ");

                    for (int i = 0; i < contactRawFields.length; i++)
                    {
                        int columnIndex = contactRawCursor.getColumnIndex(contactRawFields[i]);

                        rowColumns.append(contactRawFields[i]);
                        rowColumns.append(" ");

                        rowValues.append(contactRawCursor.getString(columnIndex));
                        rowValues.append(" ");

                        // Grab the aggregation ID, so we can look up the corresponding aggregate contact.
                        if (contactRawFields[i].equals(ContactsContract.RawContacts.CONTACT_ID))
                        {
                            aggregateId = contactRawCursor.getString(columnIndex);
                        }
                    }

                    log.i(rowColumns.toString());
                    log.i(rowValues.toString());
                    log.i("");
                }
                while (contactRawCursor.moveToNext());
            }
        }

        String aggregationFields[] = new String[]
            {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.IN_VISIBLE_GROUP,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY
            };

        selectionClause = ContactsContract.Contacts._ID + "=?";

        // Extract the aggregate fields.
        try (Cursor aggregationCursor = ManagedCursor.query(contentResolver,
                                                            ContactsContract.Contacts.CONTENT_URI,
                                                            aggregationFields,
                                                            selectionClause,
                                                            new String[]{aggregateId},
                                                            null))
        {
            if (aggregationCursor != null && aggregationCursor.moveToFirst())
            {
                log.i("    Aggregated contact ID: ", aggregateId);

                // Set only once the aggregate row is found; otherwise 0 is returned.
                aggregationId = Long.parseLong(aggregateId);

                do
                {
                    StringBuilder rowColumns = new StringBuilder();
                    StringBuilder rowValues = new StringBuilder();
                    rowColumns.append("      ");

                    rowValues.append("      ");

                    for (int i = 0; i < aggregationFields.length; i++)
                    {
                        int columnIndex = aggregationCursor.getColumnIndex(aggregationFields[i]);

                        rowColumns.append(aggregationFields[i]);
                        rowColumns.append(" ");

                        rowValues.append(aggregationCursor.getString(columnIndex));
                        rowValues.append(" ");
                    }

                    log.i(rowColumns.toString());
                    log.i(rowValues.toString());
                    log.i("");
                }
                while (aggregationCursor.moveToNext());
            }
        }

        String dataFields[] = new String[]
            {
                ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.IS_PRIMARY,
                GroupMembership.GROUP_SOURCE_ID,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5,
                ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA8,
                ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10
            };

        selectionClause = ContactsContract.Data.RAW_CONTACT_ID + "=?";

        // Extract the raw contact data fields
        try (Cursor dataCursor = ManagedCursor.query(contentResolver,
                                                     ContactsContract.Data.CONTENT_URI,
                                                     dataFields,
                                                     selectionClause,
                                                     new String[] { String.valueOf(id) },
                                                     null))
        {
            if (dataCursor != null && dataCursor.moveToFirst())
            {
                log.i("    Data");

                // The column header is printed once, followed by one line of values and a blank
                // line per data row.
                StringBuilder rowColumns = new StringBuilder();
                rowColumns.append("      ");

                for (int i = 0; i < dataFields.length; i++)
                {
                    rowColumns.append(dataFields[i]);
                    rowColumns.append(" ");
                }

                log.i(rowColumns.toString());

                do
                {
                    StringBuilder rowValues = new StringBuilder();
                    rowValues.append("      ");

                    for (int i = 0; i < dataFields.length; i++)
                    {
                        rowValues.append(dataCursor.getString(dataCursor.getColumnIndex(dataFields[i])));
                        rowValues.append(" ");
                    }

                    log.i(rowValues.toString());
                    log.i("");
                }
                while (dataCursor.moveToNext());
            }
        }

        return aggregationId;
    }

    /**
     * Logs all of the group fields in the Android contacts DB.
     */
    private void logGroups(ContentResolver contentResolver)
    {
        // No selection is used below, so groups of every account are logged.
        String[] contactGroupFields = new String[]
            {
                ContactsContract.Groups._ID,
                ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.SOURCE_ID,
                ContactsContract.Groups.VERSION,
                ContactsContract.Groups.DIRTY,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.DELETED,
                ContactsContract.Groups.GROUP_VISIBLE,
                ContactsContract.Groups.SHOULD_SYNC,
                ContactsContract.Groups.SYNC1,
                ContactsContract.Groups.SYNC2,
                ContactsContract.Groups.SYNC3,
                ContactsContract.Groups.SYNC4
            };

        // Extract the group fields.
        try (Cursor contactGroupCursor = ManagedCursor.query(contentResolver,
                                                             ContactsContract.Groups.CONTENT_URI,
                                                             contactGroupFields))
        {
            if (contactGroupCursor != null)
            {
                while (contactGroupCursor.moveToNext())
                {
                    log.i("  Group:");

                    StringBuilder rowColumns = new StringBuilder();
                    StringBuilder rowValues = new StringBuilder();
                    rowColumns.append("    ");

                    rowValues.append("    ");

                    for (int i = 0; i < contactGroupFields.length; i++)
                    {
                        int columnIndex = contactGroupCursor.getColumnIndex(contactGroupFields[i]);

                        rowColumns.append(contactGroupFields[i]);
                        rowColumns.append(" ");

                        rowValues.append(contactGroupCursor.getString(columnIndex));
                        rowValues.append(" ");
                    }

                    log.i(rowColumns.toString());
                    log.i(rowValues.toString());
                    log.i("");
                }
            }
        }
    }

    /**
     * Lookup a raw contact with the given UID (source ID).
     *
     * @return The ID of the contact
     */
    public long lookupRawContact(ContentResolver resolver, String uid)
    {
        log.d("lookupRawContact for UID: ", uid);

        long rawContactId = 0;

        String args[] = new String[]
            {
                Constants.ACCOUNT_TYPE,
                uid
            };

        try (Cursor c = ManagedCursor.query(resolver, ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, RAW_CONTACT_SELECTION, args, null))
        {
            // If several raw contacts share the UID, the first row returned is used.
            if ((c != null) && c.moveToFirst())
            {
                rawContactId = c.getLong(0);
                log.d("Found raw contact: ", rawContactId);
            }
        }

        return rawContactId;
    }

    /**
     * Query a raw contact for its dirty, deleted and source ID flags and return these in a
     * RawContactStates object.
     */
    private RawContactStates lookupRawContactStates(ContentResolver resolver, Long id)
    {
        log.d("lookupRawContactStates");

        RawContactStates rawContactStates = new RawContactStates();

        String contactRawFields[] = new String[]
            {
                ContactsContract.RawContacts.DIRTY,
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.SOURCE_ID
            };

        String selectionClause = ContactsContract.RawContacts._ID + " = ?";

        try (Cursor contactRawCursor = ManagedCursor.query(resolver,
                                                           ContactsContract.RawContacts.CONTENT_URI,
                                                           contactRawFields,
                                                           selectionClause,
                                                           new String[] { String.valueOf(id) },
                                                           null))
        {
            if (contactRawCursor != null)
            {
                if (contactRawCursor.moveToFirst())
                {
                    log.d("Found raw contact");
                    // DIRTY and DELETED count as set only when equal to 1.
                    rawContactStates.isDirty = (contactRawCursor.getInt(0) == 1);
                    rawContactStates.isDeleted = (contactRawCursor.getInt(1) == 1);
                    rawContactStates.sourceId = contactRawCursor.getString(2);
                }
            }
        }

        log.v("Raw contact states: ", rawContactStates);
        return rawContactStates;
    }

    /**
     * Determine if this is a BG contact and the no phone service option is configured, so we should never display any of its phone numbers to the user
     */
    private boolean isBgAndNoPhoneService(Contact contact)
    {
        boolean noPhoneService = false;

        // Only BGContact instances can have their phone numbers withheld; for all others the
        // configuration is not read.
        if (contact instanceof BGContact)
        {
            // BG-users and no phone service
            String configTag = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService";
            // When the setting is absent, the default false keeps phone numbers shown.
            noPhoneService = Constants.getBoolean(configTag, false);
        }

        return noPhoneService;
    }
}
