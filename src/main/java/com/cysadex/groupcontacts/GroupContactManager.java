package com.cysadex.groupcontacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Provides access to the database of group contacts.
 */
public class GroupContactManager {
    private static final Logger log = new Logger(GroupContactManager.class);

    /**
     * We are a static utility class, we do not have a constructor.
     */
    private GroupContactManager() {
    }

    /**
     * Insert/create a new empty group contact
     *
     * @param context
     * @param displayName name to give new group
     * @return the newly created group contact
     */
    public static GroupContact createGroupContact(Context context, String displayName) {
        final ContentResolver crInstance = context.getContentResolver();

        // insert the new group contact
        int numMembers = 0;

        ContentValues groupContactData = new ContentValues(2);
        groupContactData.put("display_name", displayName);
        groupContactData.put("num_members", numMembers);

        // The provider is expected to return a URI ending in the numeric row ID. Long.parseLong
        // throws NumberFormatException otherwise.
        Uri addedGroupUri = crInstance.insert(IMProvider.GROUP_CONTACT_CONTENT_URI, groupContactData);
        long groupContactId = Long.parseLong(addedGroupUri.getLastPathSegment());

        GroupContact groupContact = null;

        // A non-positive ID makes this method return null.
        if (groupContactId > 0) {
            groupContact = new GroupContact(groupContactId, displayName, numMembers);
        }

        log.d("Return ", groupContact);

        return groupContact;
    }

    /**
     * Delete a group contact
     *
     * @param context
     * @param groupContactId
     */
    public static void deleteGroupContact(Context context, long groupContactId) {
        // Members are deleted before the group row, and both deletes go in one batch.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>(2);

        // first delete the group contact's members
        ops.add(ContentProviderOperation.newDelete(getGroupContactMemberUriForGroupContactId(groupContactId)).build());

        // now delete the group contact
        ops.add(ContentProviderOperation.newDelete(getGroupContactUriForGroupContactId(groupContactId)).build());

        // Failure is only logged. The caller is not told.
        if (!processBatchOperation(context, ops)) {
            log.e("Failed to delete group contact with ID: ", groupContactId);
        }
    }

    /**
     * Change a group contact's display name
     *
     * @param context
     * @param groupContactId the group contact to rename
     * @param newDisplayName name to give new group
     * @return true if a group contact was updated, otherwise false.
     */
    public static boolean setGroupContactDisplayName(Context context, long groupContactId, String newDisplayName) {
        final ContentResolver crInstance = context.getContentResolver();

        ContentValues groupContactData = new ContentValues(1);
        groupContactData.put("display_name", newDisplayName);

        int nUpdates = crInstance.update(getGroupContactUriForGroupContactId(groupContactId), groupContactData, null, null);

        // Zero updated rows means no group has this ID.
        return nUpdates != 0;
    }

    /**
     * Set a group contact's current members.
     *
     * Updates the number of members and replaces the list of
     * current group contact members.
     *
     * @param context
     * @param groupContactId the group
     * @param members the new members of the group
     */
    public static void setGroupContactMembers(Context context, long groupContactId, HashSet<GroupContactMember> members) {
        // update the number of members in a group
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>(members.size() + 2);

        // The count comes from the set's size, so it equals the number of member rows inserted
        // below. The list is sized for one update, one delete and one insert per member. For
        // example, 3 members gives 5 operations. withExpectedCount(1) makes the batch throw
        // OperationApplicationException if the group row is missing, and processBatchOperation
        // then returns false.
        ContentValues groupContactData = new ContentValues(1);
        groupContactData.put("num_members", members.size());
        ops.add(ContentProviderOperation.newUpdate(getGroupContactUriForGroupContactId(groupContactId))
                .withValues(groupContactData)
                .withExpectedCount(1)
                .build());

        // first delete the existing members
        ops.add(ContentProviderOperation.newDelete(getGroupContactMemberUriForGroupContactId(groupContactId)).build());

        // now re-add all members
        for (GroupContactMember member : members) {
            // Every new row is tied to this group ID. The set holds no duplicate members, so no
            // member row is inserted twice.
            ContentValues groupContactMemberData = new ContentValues(3);
            groupContactMemberData.put("group_contact_id", groupContactId);
            groupContactMemberData.put("im_contact_id", member.getImContactId());
            groupContactMemberData.put("jid", member.getJid());

            ops.add(ContentProviderOperation.newInsert(IMProvider.GROUP_CONTACT_MEMBERS_CONTENT_URI).withValues(groupContactMemberData).build());
        }

        if (!processBatchOperation(context, ops)) {
            log.e("Failed to set group contact members for group contact ID: ", groupContactId);
        }
    }

    /**
     * Get an already existing group contact.
     *
     * @param context
     * @param groupContactId the group
     * @return the group contact
     */
    public static GroupContact getGroupContact(Context context, long groupContactId) {
        final ContentResolver crInstance = context.getContentResolver();
        Uri uri = getGroupContactUriForGroupContactId(groupContactId);

        Cursor cursor = ManagedCursor.query(crInstance, uri, null /* projection */);
        GroupContact groupContact = null;

        // A null or empty cursor yields null.
        if (cursor != null && cursor.moveToFirst()) {
            groupContact = new GroupContact(cursor.getLong(cursor.getColumnIndex("_id")),
                                            cursor.getString(cursor.getColumnIndex("display_name")),
                                            cursor.getInt(cursor.getColumnIndex("num_members")));
        }

        CloseableUtils.safeClose(cursor);

        log.d("Return ", groupContact);

        return groupContact;
    }

    /**
     * Get the list of existing group contacts.
     *
     * @param context
     * @return list of group contacts, empty list if none exist.
     */
    public static ArrayList<GroupContact> getGroupContacts(Context context) {
        final ContentResolver crInstance = context.getContentResolver();

        Cursor cursor = ManagedCursor.query(crInstance, IMProvider.GROUP_CONTACT_CONTENT_URI, null /* projection */);
        // A null cursor gives an empty list rather than null.
        int numGroupContacts = cursor == null ? 0 : cursor.getCount();

        ArrayList<GroupContact> list = new ArrayList<>(numGroupContacts);

        while (cursor != null && cursor.moveToNext()) {
            GroupContact groupContact = new GroupContact(cursor.getLong(cursor.getColumnIndex("_id")),
                                                         cursor.getString(cursor.getColumnIndex("display_name")),
                                                         cursor.getInt(cursor.getColumnIndex("num_members")));
            list.add(groupContact);
        }

        CloseableUtils.safeClose(cursor);

        // Results are always sorted by name.
        Collections.sort(list, new Comparator<GroupContact>() {
            @Override
            public int compare(GroupContact groupContact1, GroupContact groupContact2) {
                // Sorted in memory with compareNames, not by the query, and only after the cursor
                // is closed.
                return ContactUtils.compareNames(groupContact1.displayName, groupContact2.displayName);
            }
        });

        log.d("Return ", list.size(), " group contacts");

        return list;
    }

    /**
     * Gets the list of members for a group contact, as IMRecipients.
     *
     * @param context
     * @param groupContactId the group contact's ID
     * @return list of members of a group contact
     */
    public static ArrayList<IMRecipient> getGroupContactMembersAsIMRecipients(Context context, long groupContactId) {
        // The way the group contact members table is set up, doing it this way (rather than formatting
        // straight from the cursor) avoids duplicate results.
        HashSet<GroupContactMember> members = getGroupContactMembers(context, groupContactId);
        ArrayList<IMRecipient> list = new ArrayList<>(members.size());

        for (GroupContactMember member : members) {
            list.add(IMRecipient.fromJid(null, member.getJid()));
        }

        return list;
    }

    /**
     * Returns the aggregated presence of the group contact, given a Map
     * of the contacts and their presence, based on how many members there are
     * and how many of them are online.
     *
     * @param context
     * @param groupContactId the group contact's ID
     * @param memberPresence a Map of memberJids and their respective presences
     * @return the group contact's aggregate presence
     */
    public static LocalizedPresence getPresenceForGroupContact(Context context, long groupContactId, Map<String, LocalizedPresence> memberPresence) {
        Cursor cursor = getGroupContactMembersCursor(context, groupContactId);

        int numberOfOnlineMembers = 0;
        int numberOfTotalMembers  = 0;

        while (cursor != null && cursor.moveToNext()) {
            // Index 1 is jid, per the projection in getGroupContactMembersCursor.
            LocalizedPresence presence = memberPresence.get(cursor.getString(1 /* jid */));

            // Every member row counts toward the total. Members missing from the map count as
            // offline. For example, 3 rows with 1 online gives total 3, online 1.
            numberOfTotalMembers++;

            if (presence != null && presence.isOnline) {
                numberOfOnlineMembers++;
            }
        }

        CloseableUtils.safeClose(cursor);

        return LocalizedPresence.deriveGroupContactPresence(context, numberOfTotalMembers, numberOfOnlineMembers);
    }

    /**
     * A getter for display around the app.
     *
     * @param context
     * @param groupContactId the group contact's ID
     * @return the list of ContactsListData for each member of the group contact
     */
    public static List<ContactsListData> getGroupContactMembersAsContactsListData(Context context, long groupContactId) {
        // The way the group contact members table is set up, doing it this way (rather than formatting
        // straight from the cursor) avoids duplicate results.
        HashSet<GroupContactMember> members = getGroupContactMembers(context, groupContactId);
        List<ContactsListData> list = new ArrayList<>(members.size());
        Map<String, LocalizedPresence> allConnectedContactsPresence = IMUtils.getAllPresence(context);

        for (GroupContactMember member : members) {
            ContactName contactName;

            String jid = member.getJid();
            final ChatAddressUtils chatAddressUtils = KoinJavaComponent.get(ChatAddressUtils.class);
            contactName = chatAddressUtils.nameFromChatAddress(jid);
            // Members whose address gives no name are left out, so the list can be shorter than
            // the member count.
            if (contactName != null) {
                ContactsListData data = new ContactsListData(member.getImContactId(),
                                                             contactName.getName());
                // Null for members with no entry in the presence map.
                LocalizedPresence presence = allConnectedContactsPresence.get(jid);
                data.setPresence(presence);

                log.i("Add: ", member.getImContactId(), ", ", jid, ", ", contactName.getName(), ", ",
                      data.getPresence());

                list.add(data);
            }
        }

        Collections.sort(list, new Comparator<ContactsListData>() {
            @Override
            public int compare(ContactsListData data1, ContactsListData data2) {
                return ContactUtils.compareNames(data1.getDisplayName(), data2.getDisplayName());
            }
        });

        return list;
    }

    /**
     * Helper function to get the cursor of group contact members for a given group contact.
     *
     * Calling method needs to close the cursor.
     *
     * @param context
     * @param groupContactId
     * @return group contact members cursor
     */
    private static Cursor getGroupContactMembersCursor(Context context, long groupContactId) {
        final ContentResolver crInstance = context.getContentResolver();

        // The column order is fixed. Callers read imContactId at index 0 and jid at index 1.
        String[] projection = { "im_contact_id", "jid" };
        Uri uri = getGroupContactMemberUriForGroupContactId(groupContactId);

        // The caller owns the returned cursor and must close it.
        return ManagedCursor.query(crInstance, uri, projection);
    }

    /**
     * Get the group contact's current members.
     * This is a helper method and should not be exported.
     *
     * @param context
     * @param groupContactId the group contact's ID
     * @return list of group contact members
     */
    private static HashSet<GroupContactMember> getGroupContactMembers(Context context, long groupContactId) {
        Cursor cursor = getGroupContactMembersCursor(context, groupContactId);
        // A null cursor yields an empty set.
        HashSet<GroupContactMember> members = new HashSet<>(cursor == null ? 0 : cursor.getCount());
        GroupContactMember member;

        while (cursor != null && cursor.moveToNext()) {
            member = new GroupContactMember(cursor.getLong(0 /* imContactId */),
                                            cursor.getString(1 /* jid */));
            members.add(member);
        }

        CloseableUtils.safeClose(cursor);

        log.d("Return ", members.size(), " members of group contact ID ", groupContactId);

        return members;
    }

    /**
     * Removes a contact from all group contacts.
     *
     * @param context
     * @param id the JID of the member to remove
     */
    public static void removeContactFromAllGroupContacts(Context context, String id) {
        log.i("Remove IM contact ", id, " from all group contacts");

        final ContentResolver crInstance = context.getContentResolver();

        Uri uri = getGroupContactMemberUriForImContactId(id);

        // Removes this JID's member rows from every group at once. num_members in the group rows
        // is not changed here.
        crInstance.delete(uri, null, null);
    }

    private static Uri getGroupContactUriForGroupContactId(long groupContactId) {
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_CONTENT_URI, String.valueOf(groupContactId));
    }

    private static Uri getGroupContactMemberUriForGroupContactId(long groupContactId) {
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_MEMBERS_CONTENT_URI, String.valueOf(groupContactId));
    }

    private static Uri getGroupContactMemberUriForImContactId(String imContactId) {
        // A null id becomes the path segment "null".
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_MEMBERS_BY_JID_CONTENT_URI, String.valueOf(imContactId));
    }

    /**
     * Determines the string which represents the group contact's presence,
     * based on how many of its members are online.
     *
     * @param numberOfTotalMembers total number of members in the group contact
     * @param numberOfOnlineMembers how many members of the group contact are online
     * @return localized presence string
     */
    public static String getPresenceStatus(Context context, int numberOfTotalMembers, int numberOfOnlineMembers) {
        // Zero online is tested first, so an empty group (0 of 0) reads as none online, not all
        // online. For example, 5 members with 2 online uses the plural form with 2.
        if (numberOfOnlineMembers == 0) {
            // We are all offline - return 'No contacts online'
            return context.getString(R.string.group_contact_none_online);
        }
        else if (numberOfOnlineMembers == numberOfTotalMembers) {
            // All contacts are online - return 'All contacts online'
            return context.getString(R.string.group_contact_all_online);
        }

        // Otherwise, at least one of the contacts is online - return 'X contacts online'
        return context.getResources().getQuantityString(R.plurals.group_contact_some_online, numberOfOnlineMembers, numberOfOnlineMembers);
    }

    /**
     * Returns a cursor of group contacts. When a filter is given, only group
     * contacts matching it with at least one member are returned.
     *
     * @param context
     * @param filter how to filter down the group contacts
     * @return the filtered group contact cursor
     */
    public static Cursor getCursorForGroupContactsWithMembers(Context context, String filter) {
        final ContentResolver cr = context.getContentResolver();
        final String sortOrder = "display_name ASC";
        String selection = null;
        String[] args = null;
        String[] projection = { "_id", "display_name", "display_name" };

        // With a null filter there is no selection, so all groups are returned, including those
        // with no members.
        if (filter != null) {
            List<String> selectionArgs = new ArrayList<>();

            // Wrapping the filter in % gives a substring match. A % or _ inside the filter also
            // acts as a wildcard. The value is bound through ?, not built into the SQL.
            filter = "%" + filter + "%";
            selectionArgs.add(filter);
            selection = "(" +
                        "display_name LIKE ? " +
                        ") AND (" +
                        "num_members <>0" +
                        ")";
            args = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        log.d("Querying for ", projection, " with ", selection, " and arguments ", args);

        // elapsedRealtime is used so wall-clock changes do not skew the timing.
        long startTime = SystemClock.elapsedRealtime();
        Cursor cursor = ManagedCursor.query(cr, IMProvider.GROUP_CONTACT_CONTENT_URI, projection, selection, args, sortOrder);

        log.i("Returning ", cursor != null ? cursor.getCount() : 0, " results found in ", SystemClock.elapsedRealtime() - startTime);

        // The caller must close the returned cursor.
        return cursor;
    }

    /**
     * Perform the batch operation on the IM provider
     *
     * @param context
     * @param ops the batch operation
     * @return true if the operation succeeded, otherwise false.
     */
    private static boolean processBatchOperation(Context context, ArrayList<ContentProviderOperation> ops) {
        final ContentResolver crInstance = context.getContentResolver();
        boolean success = true;

        try {
            ContentProviderResult[] results = crInstance.applyBatch("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im", ops);
            IMUtils.logBatchUpdateResults(log, results);
        }
        catch (RemoteException | OperationApplicationException e) {
            log.exception("Failed to execute batch operation", e);
            success = false;
        }

        return success;
    }
}
