package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidPresence;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.koin.java.KoinJavaComponent.get;

/**
 * A class to support querying of the chat address (as a
 * JID) associated with a given phone number in the device
 * Address Book. Also to support various related queries about
 * contact presence.
 */
public class ChatLookupUtils {
    private static final Logger log = new Logger(ChatLookupUtils.class);

    // Hashtable of list of JIDs which correspond to a phone number used for chat
    private static final HashMap<String, List<String>> sContactNumberChatAddressMap =
            new HashMap<>();

    /**
     * Same account filter as the single-JID lookups, returning every IM raw contact with its
     * contact id and SOURCE_ID (the JID).
     */
    private interface AllContactsQuery {
        @SuppressWarnings("deprecation")
        String SELECTION = RawContacts.SYNC1 + "= ? AND " +
                RawContacts.ACCOUNT_TYPE + " = ? AND " +
                RawContacts.ACCOUNT_NAME + " = ? ";
        String[] PROJECTION = {
                RawContacts.CONTACT_ID,
                RawContacts.SOURCE_ID
        };
    }

    /**
     * Selects the IM raw contact for one contact id and reads back its SOURCE_ID.
     */
    private interface SingleJidContactQuery {
        @SuppressWarnings("deprecation")
        String SELECTION = RawContacts.SYNC1 + "= ? AND " +
                RawContacts.ACCOUNT_TYPE + " = ? AND " +
                RawContacts.ACCOUNT_NAME + " = ? AND " +
                RawContacts.CONTACT_ID + " = ? ";
        String[] PROJECTION = {
                RawContacts.SOURCE_ID
        };

    }

    /**
     * Kept for IMUtils.getPresence.
     */
    private final Context context;
    private final ContentResolver contentResolver;

    private final ContactUtils contactUtils = get(ContactUtils.class);
    private final SipStore sipStore = get(SipStore.class);

    public ChatLookupUtils(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Return the chat address (JID or phone number) associated with a phone number.
     *
     * @param number The phone number as a String.
     * @param normalizeIfEmpty Whether or not to try to normalize the passed phone number, if
     * retrieving chat addresses returns
     * an empty list.
     * @return The chat address (JID or phone number) corresponding to the input phone
     * number. Return an empty List if we can't find a chat address for this phone
     * number.
     */
    public List<String> chatAddressesFromNumber(String number, boolean normalizeIfEmpty) {
        // The cache is keyed on the exact string, so this first attempt uses the number as given.
        List<String> chatAddresses = chatAddressesFromNumber(number);

        // If applicable, retry the query with the normalized number.
        if (chatAddresses.isEmpty() && normalizeIfEmpty) {
            log.d("Chat addresses for number ", number, " was empty. Try normalized number.");

            String normalizedNumber = get(PhoneNumbers.class).getNationalSignificantDigits(
                    number);

            log.d("Normalized to ", normalizedNumber);

            // Only retry if normalization changed the number.
            if (!number.equals(normalizedNumber)) {
                // This result is cached under the normalized number. The original number was
                // already cached with an empty list, unless its lookup failed, so later calls come
                // back here through the same normalization.
                chatAddresses = chatAddressesFromNumber(normalizedNumber);
            }
        }

        return chatAddresses;
    }

    /**
     * Return the chat address (JID or phone number) associated with a phone number.
     *
     * <p>Avoid reading from the Contact Database if the chat address(es) have been found in the
     * Hashtable corresponding to this phone number.
     *
     * @param number the phone number as a String
     * @return A List of the chat addresses (as JIDs) corresponding to
     * the input phone number. Return an empty List if we can't find any JIDs for this phone number.
     */
    public List<String> chatAddressesFromNumber(String number) {
        List<String> contactChatAddresses = new ArrayList<>();
        // Null or empty numbers give an empty list and nothing is cached.
        if (number != null && !"".equals(number)) {
            log.d("non-empty dialNumber: ", number);

            boolean contactNumbersFoundInCache = false;
            boolean lookupFailed = false;

            // If the chat address(es) exist in the map for this number, retrieve those values
            synchronized (sContactNumberChatAddressMap) {
                // Unlike ChatAddressUtils, empty results are cached here. A number with no chat
                // address is not queried again until clearCaches.
                if (sContactNumberChatAddressMap.containsKey(number)) {
                    log.d("cache contains chat address value(s)");
                    // This is the list object held in the map, shared with every other caller.
                    contactChatAddresses = sContactNumberChatAddressMap.get(number);
                    contactNumbersFoundInCache = true;
                }
            }
            // In case no chat addresses matched this number in the Hashtable, query the
            // Contacts Database
            if (!contactNumbersFoundInCache) {
                log.d("query Contacts DB");
                Uri contactLookupUri = contactUtils.getLookupUriForNumber(number);

                // Used to get the contact's
                // Contact ID and LookUp Key from the URI
                String[] projection = new String[]{
                        Contacts._ID,
                        Contacts.LOOKUP_KEY
                };

                // So we only need to keep one copy of each Contact name, either in the Cache or
                // through filtering on the LookUpKey, we proceed to checking if we previously
                // saved a specific LookUpKey so we don't query the contact's Name twice but we
                // treat all Phone Numbers and Phone Type repeated instances of the same Contact
                // in a single encounter
                ArrayList<String> savedLookUpKeysFiltering = new ArrayList<>();

                // So we don't miss potentially valid Chat Addresses if one contact causes an
                // exception, we save all Contact IDs from a single resolved Phone Number and
                // then we proceed to loop through all contact IDs to resolve each of the
                // Chat Addresses. We then save all the valid Chats within the
                // contactChatAddresses List
                Set<Long> contactIdsFiltering = new HashSet<>(4);

                // First pass only collects distinct contact ids. Addresses are resolved in a
                // separate pass so one failing contact cannot stop the others.
                try (Cursor cursor = ManagedCursor.query(
                        contentResolver,
                        contactLookupUri,
                        projection)) {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // If there are multiple contacts, use this to look up the
                                // Contact ID
                                String ThisLookUpKey = cursor.getString(
                                        cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                                // Rows with a lookup key already seen are skipped, so each contact
                                // is resolved once.
                                if (!savedLookUpKeysFiltering.contains(ThisLookUpKey)) {
                                    Long contactId = cursor.getLong(
                                            cursor.getColumnIndex(Contacts._ID));

                                    savedLookUpKeysFiltering.add(ThisLookUpKey);
                                    // The id set is a HashSet, so the returned addresses follow
                                    // the set's iteration order, not cursor order.
                                    contactIdsFiltering.add(contactId);
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    log.exception("Failed to lookup contact", e);
                    lookupFailed = true;
                }
                // Each contact has its own try. A failure marks the result uncacheable but the
                // remaining contacts are still resolved.
                for (Long LongCurrentContactId : contactIdsFiltering) {
                    try {
                        // Get the Chat address associated with this contact ID
                        String contactChatAddress = chatAddressFromContactId(LongCurrentContactId);
                        // Null means the contact has no matching IM raw contact, so it adds
                        // nothing.
                        if (contactChatAddress != null) {
                            contactChatAddresses.add(contactChatAddress);
                        }
                    } catch (Exception e) {
                        log.exception("Failed to lookup contact", e);
                        lookupFailed = true;
                    }
                }
                // Cache the chat address(es) that have been found if the query to the Contacts
                // Database didn't throw an exception.
                if (!lookupFailed) {
                    synchronized (sContactNumberChatAddressMap) {
                        log.d("add key: ", LogHasher.logHasher(number),
                                " with values", LogHasher.logHasher(contactChatAddresses));
                        sContactNumberChatAddressMap.put(number, contactChatAddresses);
                    }
                }
            }
        }
        return contactChatAddresses;
    }

    /**
     * Return a list of JID/presence pairs associated with the supplied number.
     * Presence is read from the supplied HashMap if present; otherwise it is looked
     * up, and then written to the HashMap for use next time.
     *
     * @param number      The phone number as a String.
     * @param presenceMap A HashMap of JID/presence pairs, which may be in present (and
     *                    current) - will be updated in place if not.
     * @return A List of JID/presence pairs.
     */
    public List<JidPresence> presenceFromNumber(String number,
            HashMap<String, LocalizedPresence> presenceMap) {
        List<JidPresence> result = new ArrayList<>();
        List<String> chatAddresses = chatAddressesFromNumber(number);
        for (String chatAddress : chatAddresses) {
            // We've got the chat address, so find out the presence state
            LocalizedPresence presence = null;
            // A stored null presence is reused because containsKey is checked, not the value. With
            // a null map, presence is fetched every time and nothing is recorded.
            if (presenceMap != null && presenceMap.containsKey(chatAddress)) {
                // This entry is in the HashMap, so get its presence instead
                presence = presenceMap.get(chatAddress);
            } else {
                presence = IMUtils.getPresence(context, chatAddress);
                if (presenceMap != null) {
                    // Record the presence of this JID for future reference
                    presenceMap.put(chatAddress, presence);
                }
            }
            // Now we've got all the information we need, add the JID/presence
            // pair to the result
            result.add(new JidPresence(chatAddress, presence));
        }
        return result;
    }

    /**
     * Returns a Map of IDs (as the keys) and Chat Addresses (as the values) for all
     * Contacts that have an associated Chat Address.
     */
    public Map<Long, String> getAllIMContacts() {
        Map<Long, String> imContacts = new HashMap<>();
        String cpUsername = sipStore.getCPUsername();
        // cpUsername is the account name in the filter criteria so must be non-null
        // If this criteria condition fails (cpUsername is null) we do not need to bother looking
        // for their address

        if (cpUsername != null) {
            // Exceptions from this query are not caught here and reach the caller.
            try (Cursor c = ManagedCursor
                    .query(contentResolver,
                            RawContacts.CONTENT_URI,
                            AllContactsQuery.PROJECTION,
                            AllContactsQuery.SELECTION,
                            new String[]{
                                    "IMContact", Constants.ACCOUNT_TYPE, cpUsername
                            },
                            null)) {
                if (c != null) {
                    log.d("We've got some contact data");
                    while (c.moveToNext()) {
                        log.v("Process data for a list item");
                        // Keyed by contact id, so if one contact has several matching raw
                        // contacts, the later row's address replaces the earlier one.
                        imContacts.put(c.getLong(0), c.getString(1));
                    }
                }
            }
        }
        return imContacts;
    }

    /**
     * Return the chat address associated with a contact.
     *
     * @param contactId the contact ID
     * @return The chat address (JID) corresponding to the input contact. Return null if
     * the contact does not have an associated chat address.
     */
    public String chatAddressFromContactId(long contactId) {
        String chatAddress = null;
        String cpUsername = sipStore.getCPUsername();

        // Exceptions propagate. chatAddressesFromNumber and presenceFromContactId catch them.
        try (Cursor c = ManagedCursor
                .query(contentResolver,
                        RawContacts.CONTENT_URI,
                        SingleJidContactQuery.PROJECTION,
                        SingleJidContactQuery.SELECTION,
                        new String[]{
                                "IMContact", Constants.ACCOUNT_TYPE,
                                cpUsername, String.valueOf(contactId)
                        },
                        null)) {
            if (c != null) {
                log.v("We've got some contact data");
                // With several matching rows the last one wins. Null when there are no rows or no
                // cursor.
                while (c.moveToNext()) {
                    log.v("Process data for a list item");
                    chatAddress = c.getString(0);
                }
            }
        }
        return chatAddress;
    }

    /**
     * Returns the Presence of an IM-Account for a given Contact in the Address Book
     *
     * @param id Address Book ID for Contact
     * @return Presence for the Contact
     */
    public LocalizedPresence presenceFromContactId(long id) {
        LocalizedPresence presence = null;
        // Any failure gives a null presence, the same result as a contact with no chat address.
        try {
            String chatAddress = chatAddressFromContactId(id);
            if (chatAddress != null) {
                presence = IMUtils.getPresence(context, chatAddress);
            }
        } catch (Exception e) {
            log.exception("Failed to lookup chat address for contact: ", e);
        }
        return presence;
    }

    /**
     * Clear any cached Chat Address information - for the cases where
     * the Contact Database might have changed in such a way that a
     * cached results could be wrong
     */
    public static void clearCaches() {
        log.d("clearCaches");
        // Empties the map immediately and without a time limit, unlike
        // ChatAddressUtils.clearCaches, which throttles and rebuilds instead.
        synchronized (sContactNumberChatAddressMap) {
            sContactNumberChatAddressMap.clear();
        }
    }
}
