package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.contacts.frontend.ContactListNumberEntry;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Utility class for providing the ContactsList with its data.
 */
public class ContactsCache
{
    /**
     * Every query built in this class is written to the log below, including the search string.
     */
    private static final Logger log = new Logger(ContactsCache.class);

    /**
     * Holds the various bits of data we need to supply to the ContactsList,
     * so we can pass them back more easily.
     */
    private static class Result
    {
        ArrayList<ContactsListData> array;
        Map<Long, ContactsListData> map;
    }

    private final ContentResolver contentResolver;
    private final Context context;
    private final PhoneNumbers phoneNumbers;
    private final SipStore sipStore;

    public ContactsCache(Context context)
    {
        this.phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
        this.sipStore = KoinJavaComponent.get(SipStore.class);
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Get a cached list of the entire address book for all modes.
     * Any contacts whose names cannot be read are ignored.
     *
     * Some of the possible options:
     * - Instant-messageable contacts are returned with IM details or not
     *
     * For IM options, we assume the caller has already checked whether
     * IM is enabled.
     */
    public ArrayList<ContactsListData> getAllContactsArray(boolean onlyNumbers,
                                                           boolean onlyChat,
                                                           boolean onlyChatable,
                                                           boolean onlyMeetable,
                                                           boolean groupContacts,
                                                           boolean withLargeBGContacts,
                                                           boolean markMergedContacts,
                                                           String searchString)
    {
        log.d("getAllContactsArray onlyNumbers: ",
              onlyNumbers,
              " onlyChat: ",
              onlyChat,
              " onlyChatable: ",
              onlyChatable,
              " onlyMeetable: ",
              onlyMeetable,
              " groupContacts: ",
              groupContacts,
              " withLargeBGContacts: ",
              withLargeBGContacts,
              " markMergedContacts: ",
              markMergedContacts,
              " searchString: ",
              searchString);
        // Stays empty only if neither branch below assigns it. Both branches replace it with
        // res.array, which getAndroidContacts never leaves null.
        ArrayList<ContactsListData> array = new ArrayList<>(0);

        // If some accounts are forbidden (e.g. for native address book
        // usage), those extra contact ids should be in a white-list
        String subquery = "";

        ContactsAccountsHelper accountHelper = new ContactsAccountsHelper(context);
        String contactIdsToDisplay = accountHelper.getContactIdsToDisplay();
        String jidContactSubquery  = "";
        String accountContactSubquery  = "";

        if (accountHelper.needsFiltering())
        {
            // If we have some accounts enabled and some disabled, filter accordingly
            log.i("Some accounts are forbidden - filter to improve perf");
            // The filtering strings are appended to selections that already contain a condition,
            // so each one starts with " AND ". With ids 1,2 the contacts query gets " AND _id IN
            // (1,2)". The IM query gets the same list, matched against raw contacts' contact_id.
            accountContactSubquery = " AND _id IN (" + contactIdsToDisplay + ")";
            jidContactSubquery = " AND contact_id IN (" + contactIdsToDisplay + ")";

            // If we have both enabled and disabled Accounts, extend the filtering
            // for accepting phone Numbers as well.
            if (onlyNumbers)
            {
                // This is OR-ed inside the chat selection below. Contacts that have only a phone
                // number still pass, but only from displayable accounts.
                subquery = " OR ((has_phone_number=1) AND (_id IN (" + contactIdsToDisplay + ")))";
            }
        }
        else
        {
            if (onlyNumbers)
            {
                subquery = " OR (has_phone_number=1)";
            }
        }

        // Always get a list of IM contact details since we may use this to
        // annotate the presence
        Map<Long, String> imContacts = getAllIMContacts(jidContactSubquery);

        if (onlyChat)
        {
            StringBuilder jidList = new StringBuilder();

            // Pre-get all the presence into a hashtable to speed up
            // the search
            Map<String, LocalizedPresence> presence = IMUtils.getAllPresence(context);

            if (!imContacts.isEmpty())
            {
                for (Map.Entry<Long, String> entry : imContacts.entrySet())
                {
                    LocalizedPresence lp = presence.get(entry.getValue());
                    // With onlyChatable, a JID with no presence entry, or one that is not IM
                    // capable, leaves its contact out of the list.
                    if (!onlyChatable || ((lp != null) && lp.isImCapable()))
                    {
                        // append to jid list
                        if (jidList.length() != 0)
                        {
                            jidList.append(',');
                        }
                        jidList.append(entry.getKey());
                    }
                }
            }

            // Meetable contacts don't also get the phone number contacts
            String phoneSubquery = "";
            if (onlyMeetable)
            {
                log.d("remove phone only filter");
            }
            else
            {
                phoneSubquery = subquery;
            }

            // Query those data lines
            String selection = " AND ((_id IN (" + jidList.toString() + "))" + phoneSubquery + ")";
            Result res = getContacts(false,
                                     selection,
                                     groupContacts,
                                     false,
                                     markMergedContacts,
                                     imContacts,
                                     presence,
                                     searchString);

            if (res.map != null && !res.map.isEmpty())
            {
                // Every IM contact that was returned gets setPresence. The value is null when the
                // presence map has no entry for its JID.
                for (Map.Entry<Long, String> entry : imContacts.entrySet())
                {
                    String cleanJid = entry.getValue();
                    if (cleanJid != null)
                    {
                        LocalizedPresence lp = presence.get(cleanJid);
                        ContactsListData cld = res.map.get(entry.getKey());
                        if (cld != null)
                        {
                            cld.setPresence(lp);
                        }
                    }
                }
            }
            array = res.array;
        }
        else
        {
            // No need to get the presence if we don't have any groups
            // contacts to resolve.
            Map<String, LocalizedPresence> presence = null;
            if (groupContacts)
            {
                presence = IMUtils.getAllPresence(context);
            }
            // Large BG contacts are only added when the accounts helper reports them as displayed
            // and the caller asked for them.
            boolean showLargeBGContacts = (accountHelper.areAnyMaxAccountContactsDisplayed() && withLargeBGContacts);
            Result res = getContacts(onlyNumbers,
                                     accountContactSubquery,
                                     groupContacts,
                                     showLargeBGContacts,
                                     markMergedContacts,
                                     imContacts,
                                     presence,
                                     searchString);
            Map<String, ContactsListData> contactMap = null;
            // The re-map is keyed by JID so it can be joined against the presence map. If two
            // contacts share a JID, the later one in the IM map wins.
            if (res.map != null && !res.map.isEmpty() && imContacts != null)
            {
                contactMap = new HashMap<>();

                // First walk the hashtable to get the re-mapping
                for (Map.Entry<Long, String> entry : imContacts.entrySet())
                {
                    ContactsListData cld = res.map.get(entry.getKey());
                    if (cld != null)
                    {
                        contactMap.put(entry.getValue(), cld);
                    }
                }
            }

            // We won't use the Map any more, so release the memory for them
            res.map = null;

            // If the map exists and is non-empty walk it to annotate the presence
            if (contactMap != null && !contactMap.isEmpty())
            {
                // Fetch the presence if we didn't get it for the group contacts
                if (presence == null)
                {
                    presence = IMUtils.getAllPresence(context);
                }
                // Presence entries whose JID has no contact in the list are skipped.
                for (Map.Entry<String, LocalizedPresence> entry : presence.entrySet())
                {
                    ContactsListData cld = contactMap.get(entry.getKey());
                    if (cld != null)
                    {
                        cld.setPresence(entry.getValue());
                    }
                }
            }
            array = res.array;
        }

        return array;
    }

    /**
     * Get a map of all the instant-messageable contacts.
     * Maps the phone-book rawID of the contact to the cleaned-up JID.
     */
    private Map<Long, String> getAllIMContacts(String querySelection)
    {
        // An empty map is returned rather than null when there is no CP username or the query
        // yields no cursor.
        Map<Long, String> imContacts = new HashMap<Long, String>();

        String cp_uri = sipStore.getCPUsername();

        // If we don't have a CP uri, don't confuse anyone with
        // IM login information
        if (cp_uri != null)
        {
            // The three arguments fill SYNC1, ACCOUNT_TYPE and ACCOUNT_NAME, in that order.
            // querySelection is appended after them and carries no "?" placeholders.
            Cursor jidCursor = ManagedCursor.query(contentResolver,
                                                   RawContacts.CONTENT_URI,
                                                   JidContactQuery.PROJECTION,
                                                   JidContactQuery.SELECTION + querySelection,
                                                   new String[] {
                "IMContact", Constants.ACCOUNT_TYPE, cp_uri
            },
                                                   null);

            if (jidCursor != null)
            {
                try
                {
                    log.d("We've got some contact data");

                    while (jidCursor.moveToNext())
                    {
                        log.v("Process data for a list item");

                        // Get the data for the item out of the cursor
                        long id = jidCursor.getLong(0);
                        String jid = jidCursor.getString(1);

                        // add this into the hash for further processing.
                        imContacts.put(id, jid);
                    }
                }
                finally
                {
                    if (jidCursor != null)
                    {
                        jidCursor.close();
                    }
                }
            }
        }

        return imContacts;
    }

    /**
     * Get all the contacts (list & hashmap by contact id).
     * Note that either the list or the map might be empty or null if there are
     * no contacts at all; however, the presence of one should mirror the
     * presence of the other.
     */
    private Result getContacts(boolean onlyNumbers,
                               String querySelection,
                               boolean getGroupContacts,
                               boolean getLargeBgContacts,
                               boolean fetchAggregationInfo,
                               Map<Long, String> imContacts,
                               Map<String, LocalizedPresence> presence,
                               String filterString)
    {
        Result result = getAndroidContacts(onlyNumbers,
                                           querySelection,
                                           fetchAggregationInfo,
                                           imContacts);

        // Add Group Contacts, if enabled
        if (getGroupContacts)
        {
            // Group contacts need both the caller's flag and the feature to be enabled. When the
            // flag is set, getAllContactsArray has always fetched presence, so presence is
            // non-null here.
            if (IMHelper.isGroupContactsEnabled())
            {
                ArrayList<ContactsListData> groups = getGroupContacts(presence);
                // The combine step assumes the group list and the contact list are both already
                // sorted by ContactUtils.compareNames.
                combineSortedLists(result.array, groups);
            }
        }

        if (getLargeBgContacts)
        {
            ArrayList<ContactsListData> largeBGer = LargeBGContactManager.getContactsData(context, filterString);
            combineSortedLists(result.array, largeBGer);
        }
        log.i("Returning " + result.array.size() + " contacts");
        return result;
    }

    /**
     * Gets the Android list of contacts (list & hashmap by contact id).
     */

    private Result getAndroidContacts(boolean onlyNumbers,
                                      String querySelection,
                                      boolean fetchExtraAggregationInfo,
                                      Map<Long, String> imContacts)
    {
        Result result = new Result();
        String selection;

        /**
         * Get the right selection string to the query. If Some accounts were
         * marked as forbidden they were taken account in extra (and appended)
         * part of the selection string in {@code getAllContactsArray}
         */
        if (onlyNumbers)
        {
            selection = AllContactsQuery.SELECTION_NUMBERS_ONLY;
        }
        else
        {
            selection = AllContactsQuery.SELECTION;
        }

        // Log the selection for debugging purposes
        log.i("Selection: ", selection, querySelection);

        // Get the data to display
        result.map = null;

        Cursor cursor = ManagedCursor.query(contentResolver,
                                            Contacts.CONTENT_URI,
                                            AllContactsQuery.PROJECTION,
                                            selection + querySelection,
                                            null,
                                            AllContactsQuery.ORDER);
        if (cursor != null)
        {
            log.d("We've got some contact data");
            // Create the hash map big, to save it from resizing
            result.map = new HashMap<>(cursor.getCount());
            result.array = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                log.v("Process data for a list item");

                // Get the data for the item out of the cursor
                long contactId = cursor.getLong(0);
                String lookupKey = cursor.getString(1);
                String name = cursor.getString(2);

                // Determine if this contact is merged.
                boolean merged = (fetchExtraAggregationInfo) ? isMergedContact(contactId) : false;
                // A contact with no IM entry gets null from the map. An empty string is only used
                // when no IM map was passed.
                String jid = (imContacts == null) ? "" : imContacts.get(contactId);
                ContactsListData cld =
                    new ContactsListData(contactId, lookupKey, name, jid, merged);

                // add this into the array and hash for further processing.
                result.array.add(cld);
                result.map.put(contactId, cld);
            }
            cursor.close();
        }
        else
        {
            // Both fields are non-null on every path. getContacts depends on result.array being
            // non-null.
            result.array = new ArrayList<>();
            result.map = new HashMap<>();
        }

        // Pair the Contact objects with their associated entries in the
        // phone numbers cursor.
        if (!result.array.isEmpty())
        {
            final List<ContactListNumberEntry> allPhoneNumbers = getPhoneNumbers();
            addPhoneNumbersToContacts(result.array, allPhoneNumbers);
        }

        return result;
    }

    /**
     * Gets the list of synthetic Group Contacts in the style of ContactsListData
     */
    private ArrayList<ContactsListData> getGroupContacts(Map<String, LocalizedPresence> presence)
    {
        ArrayList<ContactsListData> groups = new ArrayList<ContactsListData>();

        List<GroupContact> groupChats = GroupContactManager.getGroupContacts(context);
        for (GroupContact groupChat : groupChats)
        {
            ContactsListData cld = new ContactsListData(groupChat.id, groupChat.displayName);

            // Group Contacts only report Chat presence
            LocalizedPresence lp =
                GroupContactManager.getPresenceForGroupContact(context, groupChat.id, presence);
            cld.setPresence(lp);
            groups.add(cld);
        }

        return groups;
    }

    /**
     * Combine two arrays of contacts, each sorted by ContactUtils.compareNames, into the
     * first.
     */
    private static void combineSortedLists(List<ContactsListData> arrayA,
                                           List<ContactsListData> arrayB)
    {
        // Merge of two sorted lists. After an insertion, indexA moves past the inserted item, so
        // the next B item is compared with the same A item again. Example, if compareNames orders
        // names alphabetically: A=[ann,cat] and B=[bob,dan] gives [ann,bob,cat,dan]. On equal
        // names the A item stays first.
        int indexA = 0, indexB = 0;
        // Walk B.  On each item, if it belongs after the next item in, A insert it
        // before that item.  This way, we will also put the remaining items at the
        // end of A as long as they sort later than all the entries currently in A.
        while (indexB < arrayB.size())
        {
            if (indexA == arrayA.size()
                ||
                ContactUtils.compareNames(arrayA.get(indexA).getDisplayName().toLowerCase(Locale.getDefault()),
                                          arrayB.get(indexB).getDisplayName().toLowerCase(Locale.getDefault()))
                > 0)
            {
                arrayA.add(indexA, arrayB.get(indexB++));
            }

            indexA++;
        }
    }

    /**
     * Entries in the phone number query:
     */
    private interface PhoneNumbersQuery
    {
        String[] PROJECTION =
        {
            RawContacts.CONTACT_ID,
            Phone.NUMBER,
            RawContacts.DISPLAY_NAME_PRIMARY
        };

        /**
         * The contact id must be the secondary key, matching AllContactsQuery.ORDER.
         * addPhoneNumbersToContacts depends on both lists having the same order.
         */
        String ORDER =
            RawContacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC , "
            +
            RawContacts.CONTACT_ID + " ASC";
    }

    /**
     * Entries in the JID Contact query
     */
    private interface JidContactQuery
    {
        String[] PROJECTION =
        {
            RawContacts.CONTACT_ID,
            RawContacts.SOURCE_ID
        };

        /**
         * Three placeholders, filled by the argument array in getAllIMContacts.
         */
        String SELECTION = RawContacts.SYNC1 + "= ? AND " +
                           RawContacts.ACCOUNT_TYPE + " = ? AND " +
                           RawContacts.ACCOUNT_NAME + " = ? ";
    }

    /**
     * Entries in the basic contact list query
     */
    private interface AllContactsQuery
    {
        String[] PROJECTION =
        {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME
        };

        String SELECTION = Contacts.DISPLAY_NAME + "<>''";
        String SELECTION_NUMBERS_ONLY = SELECTION + " AND " + Contacts.HAS_PHONE_NUMBER + "=1";
        /**
         * Same order as PhoneNumbersQuery.ORDER: localized name, then id. Keep the two in step.
         */
        String ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC , " + Contacts._ID + " ASC";
    }

    /**
     * Cursor to get the phone numbers from the cursor & put them into the
     * supplied contacts.
     */
    private void addPhoneNumbersToContacts(List<ContactsListData> contacts,
                                           List<ContactListNumberEntry> phoneNums)
    {
        // This is a single forward merge-join. Both lists must be sorted by name and then contact
        // id, and compareNames must agree with COLLATE LOCALIZED. Otherwise entries are skipped
        // and contacts silently get no numbers. Example, with alphabetical names: contacts
        // [(Ann,3),(Bob,1)] and entries [(Ann,2),(Ann,3,y),(Ann,3,z),(Cat,4)]. Ann/2 is skipped,
        // Ann/3 gets y and z, and Bob gets nothing.
        int iNumberCount = phoneNums.size();
        int iNumberIndex = 0;
        for (Iterator<ContactsListData> iterator = contacts.iterator(); iterator.hasNext();)
        {
            ContactsListData cld = iterator.next();
            String contactName = cld.getDisplayName();
            long contactId = cld.getId();

            // We are sorted by name and id - this means we can walk through
            // the contacts in step with the numbers table for the shortest
            // combined total walk.

            // Find the number entry associated with this contact.
            for (; iNumberIndex < iNumberCount; ++iNumberIndex)
            {
                ContactListNumberEntry oneEntry = phoneNums.get(iNumberIndex);
                long clneId = oneEntry.getContactId();
                String clneName = oneEntry.getDisplayName();
                log.v(
                    "Comparing cld ",
                    LogHasher.logHasher(contactName),
                    "/",
                    contactId,
                    " with clne ",
                    LogHasher.logHasher(clneName),
                    "/",
                    clneId,
                    " for index ",
                    iNumberIndex,
                    "/",
                    iNumberCount);

                // Compare name order first
                int iNameCompare = ContactUtils.compareNames(contactName, clneName);
                // The contact sorts before the current entry, so it has no numbers. The entry
                // index is not advanced, so the next contact can still use this entry.
                if (iNameCompare < 0)
                {
                    // Name from numberEntries is after this one
                    // => continue with this list.
                    log.v("No numbers for cld ",
                          contactId,
                          "/",
                          contactId,
                          " continue with next contact");
                    break;
                }
                else if (iNameCompare > 0)
                {
                    log.v("Found clne ",
                          LogHasher.logHasher(clneName),
                          "/",
                          clneId,
                          "with no matching clne");
                    continue;
                }

                // If we reach here, we've got the same names.
                if (contactId < clneId)
                {
                    // We have skipped over where this contact would be.
                    // It must be either gone, or have just changed name.
                    // So we have no number entries for this one.
                    log.v("No numbers for cld ",
                          contactId,
                          "/",
                          contactId,
                          " continue with next contact");
                    break;
                }
                else if (contactId <= clneId)
                {
                    // We've got a match! Put all the numbers from here on into
                    // this contact.
                    ArrayList<String> phoneNumbers = new ArrayList<>(1);
                    // A contact's numbers are adjacent, because the phone query sorts by contact
                    // id within each name.
                    while ((iNumberIndex < phoneNums.size()) &&
                           (contactId == phoneNums.get(iNumberIndex).getContactId()))
                    {
                        String phoneNumber = phoneNums.get(iNumberIndex).getNumber();
                        phoneNumbers.add(phoneNumber);
                        ++iNumberIndex;
                    }
                    // setNumbers is only called for contacts with at least one matching entry.
                    // Contacts without numbers are never touched.
                    cld.setNumbers(phoneNumbers, this.phoneNumbers);
                    break;
                }
                else
                {
                    // We have passed over the candidate for this number entry.
                    log.v("Found clne ",
                          LogHasher.logHasher(clneName),
                          "/",
                          clneId,
                          " with no matching clne");
                    continue;
                }
            }

            // If we have run out of number entries, there is nothing more to do.
            if (iNumberIndex == phoneNums.size())
            {
                return;
            }
        }
    }

    /**
     * Get the collated list of all phone numbers for all phone-book contacts.
     * This list must be the same order as the contacts list, presumably sorted
     * by localised name and ID.
     */
    private List<ContactListNumberEntry> getPhoneNumbers()
    {
        // There is no selection, so phone rows from every account are read. Rows for contacts not
        // in the list are skipped by the merge.
        Cursor cursor = ManagedCursor.query(contentResolver,
                                            Phone.CONTENT_URI,
                                            PhoneNumbersQuery.PROJECTION,
                                            null,
                                            null,
                                            PhoneNumbersQuery.ORDER);

        List<ContactListNumberEntry> phoneNums = null;

        if (cursor != null)
        {
            try
            {
                // Get the data out of the cursor.
                log.d("We have ", cursor.getCount(), " contact phone numbers");
                // Create an array list big, to save it from resizing
                phoneNums = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext())
                {
                    log.v("Process data for a list item");

                    // Get the data for the item out of the cursor
                    long contactId = cursor.getLong(0);
                    String phoneNumber = cursor.getString(1);
                    String contactName = cursor.getString(2);
                    ContactListNumberEntry oneEntry =
                        new ContactListNumberEntry(contactId, contactName, phoneNumber);
                    phoneNums.add(oneEntry);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            // make sure we don't ever return 'null'
            phoneNums = new ArrayList<>();
        }
        return phoneNums;
    }

    // Determines if the specified contact is combined with other contacts (i.e. has more
    // than 1 raw contact in the aggregated contact) or not.
    private boolean isMergedContact(long rawContactId)
    {
        // Find all Contacts with the same aggregated ID as the original contact.
        // return true if there are 2 or more.
        boolean mergedContact = false;
        Uri rawContactUri = RawContacts.CONTENT_URI;
        String[] projection =
        {
            RawContacts._ID
        };
        String selection = RawContacts.CONTACT_ID + " = ?";
        String[] selectionArgs =
        {
            String.valueOf(rawContactId)
        };
        log.d("Querying number of raw contacts for: ", rawContactId);
        Cursor c = ManagedCursor.query(
                       contentResolver,
                       rawContactUri,
                       projection,
                       selection,
                       selectionArgs,
                       null);

        if (c != null)
        {
            try
            {
                // True when two or more raw contacts have this CONTACT_ID. False if the query
                // yields no cursor.
                mergedContact = (c.getCount() > 1);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        return mergedContact;
    }
}
