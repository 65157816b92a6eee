package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.TimeUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.pps.SipStore;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import static org.koin.java.KoinJavaComponent.get;

/**
 * A class to support querying of the name(s) associated
 * with a given chat address (as a JID) in the device
 * Address Book.
 */
public class ChatAddressUtils {
    private static final Logger log = new Logger(ChatAddressUtils.class);
    /**
     * Static, so the one-minute throttle is shared by every instance. Starting at 0 means the
     * first clearCaches call passes the time check unless TimeUtils reports under one minute.
     */
    private static long sLastCacheClearTime = 0L;

    /**
     * Minimum gap between cache refreshes. For example, a refresh at 100,000 ms blocks further
     * refreshes until 160,000 ms.
     */
    private static final long MIN_CACHE_LENGTH_MS = 60 * 1000L; // 1 minute

    // Hashtable of list of names which correspond to a jabber ID address
    private static final HashMap<String, List<ContactName>> sContactChatAddressNameMap = new HashMap<>();

    /**
     * Finds raw contacts tagged "IMContact" in this app's account type and the user's account
     * whose SOURCE_ID equals the JID. Only the aggregate contact id is read back.
     */
    private interface JidLookupQuery {
        @SuppressWarnings("deprecation")
        String SELECTION =RawContacts.SYNC1 + "= ? AND " +
                RawContacts.ACCOUNT_TYPE + " = ? AND " +
                RawContacts.ACCOUNT_NAME + " = ? AND " +
                RawContacts.SOURCE_ID + " = ? ";
        String[] PROJECTION = {
                RawContacts.CONTACT_ID,
        };
    }

    private final ContentResolver contentResolver;
    private final ContactsCache contactsCache;

    private final RawContactUtils rawContactUtils = get(RawContactUtils.class);
    private final SipStore sipStore = get(SipStore.class);
    private final PermissionsHelper permissionsHelper;

    /**
     * Construction calls clearCaches, so creating an instance may start a background refresh,
     * subject to the shared throttle.
     */
    public ChatAddressUtils(Context context) {
        contentResolver = context.getContentResolver();
        contactsCache = new ContactsCache(context);

        permissionsHelper = new PermissionsHelper(context, null);

        clearCaches();
    }

    /**
     * Refresh the Chat Address to Name cache on a new background single thread
     */
    private void refreshChatAddressToNameCacheInNewThread() {
        // The refresh runs off the caller's thread. Until it finishes, lookups see the previous
        // map contents.
        Executors.newSingleThreadExecutor().execute(this::refreshChatAddressToNameCache);
    }

    /**
     * Refresh the Chat Address to Name cache on the current thread
     */
    protected void refreshChatAddressToNameCache() {
        log.d("Refresh cached map of chat addresses to names");

        // The map is built outside the lock so readers aren't blocked while contacts are read. It
        // is then swapped in under the lock, so a locked reader sees either the old map or the
        // complete new one.
        final HashMap<String, List<ContactName>> freshContactChatAddressNameMap = new HashMap<>();

        List<ContactsListData> allContactsList = contactsCache.getAllContactsArray(
                false, true, false,
                false, false, false,
                false, null);

        for (ContactsListData c : allContactsList) {
            ContactName contactName = new ContactName(
                    c.getDisplayName(), c.getId(),
                    rawContactUtils.isCommPortalContact(c.getId()));

            // Contacts sharing a JID collect into one list in the order getAllContactsArray
            // returns them. Unlike the database path below, this list is not sorted with
            // ContactNameComparator.
            if (freshContactChatAddressNameMap.get(c.getJid()) == null) {
                freshContactChatAddressNameMap.put(c.getJid(), new ArrayList<>());
            }

            freshContactChatAddressNameMap.get(c.getJid()).add(contactName);
        }

        // Clear and putAll happen under the same lock that readers take, so no reader sees a
        // half-filled map.
        synchronized (sContactChatAddressNameMap) {
            sContactChatAddressNameMap.clear();
            sContactChatAddressNameMap.putAll(freshContactChatAddressNameMap);
        }
    }

    /**
     * Return the first name associated with a given Chat Address.
     *
     * Avoids reading from the Contact Database if the name has
     * been found previously.
     *
     * @param chatAddressJID the Chat Address as a JID. Does not
     *      have to include a resource.
     * @return The first Contact Name corresponding to this Chat JID.
     *         Note that there may be other names - we just return the first.
     */
    public ContactName nameFromChatAddress(final String chatAddressJID) {
        List<ContactName> contactNames = namesFromChatAddress(chatAddressJID);

        // Null when there are no names, including when the account name is missing or the JID is
        // empty.
        return contactNames.isEmpty() ? null : contactNames.get(0);
    }

    /**
     * Get a ContactName for each contact whose Chat Address is a
     * given JID. Each ContactName has the contact's name and contact_id.
     *
     * <p>Avoids reading from the Contact Database if the name has
     * been found previously.
     *
     * @param chatAddressJID a string that should be a Jabber ID
     * @return A List of Contact Names, empty if there are no names.
     */
    public List<ContactName> namesFromChatAddress(final String chatAddressJID) {
        // Returned as-is, empty and uncached, when there is no account name or the JID is null or
        // empty.
        List<ContactName> contactNames = new ArrayList<>();
        // query for contacts with their chat address field containing this value

        // cpUsername is the account name in the filter criteria so must be non-null
        // If this criteria condition fails (cpUsername is null) we do not need to bother looking for
        // their address
        String cpUsername = sipStore.getCPUsername();
        // The account name is a selection argument, so without it the query could match nothing
        // useful.
        if (cpUsername != null && Strings.isEmpty(chatAddressJID) == false) {
            log.d("non-empty chatAddress: ", chatAddressJID);
            boolean contactNamesFoundInCache = false;
            List<Uri> contactLookupUriResults = null;
            boolean lookupFailed = false;

            // If the name(s) exist in the map, retrieve those values
            synchronized (sContactChatAddressNameMap) {
                // Cached lists are never empty, because both the refresh and the database path
                // only add a key with at least one name. A JID with no match is therefore queried
                // again on every call.
                if (sContactChatAddressNameMap.containsKey(chatAddressJID)) {
                    log.d("cache contains name value(s)");
                    // This is the list object held in the map, shared with every other caller.
                    contactNames = sContactChatAddressNameMap.get(chatAddressJID);
                    contactNamesFoundInCache = true;
                }
            }

            // In case there were no names in Hashtable, query the Contacts Database
            if (!contactNamesFoundInCache) {
                log.d("query Contacts DB");
                // Returns one row per matching raw contact, so the same contact id can appear more
                // than once.
                try (Cursor c = ManagedCursor.query(contentResolver,
                        RawContacts.CONTENT_URI,
                        JidLookupQuery.PROJECTION,
                        JidLookupQuery.SELECTION,
                        new String[]{ "IMContact", Constants.ACCOUNT_TYPE,
                                cpUsername, chatAddressJID },
                        null)) {
                    if (c != null) {
                        contactLookupUriResults = new ArrayList<>(c.getCount());
                        while (c.moveToNext()) {
                            Uri resultContactLookupUri =
                                    ContentUris.withAppendedId(
                                            Contacts.CONTENT_URI,
                                            c.getLong(0));

                            contactLookupUriResults.add(resultContactLookupUri);
                        }
                    }
                } catch (Exception e) {
                    // URIs collected before the failure are still resolved and returned, but
                    // lookupFailed keeps the result out of the cache.
                    log.exception("Failed to lookup contact", e);
                    // For error handling, If this loop partially completed we might have a partial
                    // list of Contact Names. It would be preferable to just do nothing.
                    lookupFailed = true;
                }

                // As we make multiple queries here, we may get the same Contact Name twice. We
                // want to log each only once, so use this array to examine each contact name
                // before writing it to the log. (Contact names for the same Contact are identical.)
                final String[] contactsNameProjection = {
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME
                };

                // So we only need to keep one copy of each Contact name either in the Cache or
                // through filtering based on the LookUpKey we define an ArrayList that shall always
                // be emptied every time this method runs
                ArrayList<String> savedLookUpKeysFiltering = new ArrayList<>();

                if (contactLookupUriResults != null) {
                    for (Uri currentResultContactLookupUri : contactLookupUriResults) {
                        // One query per contact URI. A contact reached through two raw contacts
                        // has the same LOOKUP_KEY, which the filter below drops.
                        try (Cursor cursor = ManagedCursor.query(
                                contentResolver,
                                currentResultContactLookupUri,
                                contactsNameProjection)) {
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        // If there are multiple contacts, use this number to look
                                        // up the Friendly Name
                                        String ThisLookUpKey = cursor.getString(
                                                cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                                        // A repeated lookup key is skipped, so each contact
                                        // contributes one name per call.
                                        if (!savedLookUpKeysFiltering.contains(ThisLookUpKey)) {
                                            // We're using a filtering Arraylist and had not saved
                                            // this key yet. Start processing it
                                            savedLookUpKeysFiltering.add(ThisLookUpKey);

                                            String displayName = cursor.getString(
                                                    cursor.getColumnIndex(
                                                            Contacts.DISPLAY_NAME));

                                            Long contactId = cursor.getLong(
                                                    cursor.getColumnIndex(Contacts._ID));

                                            boolean contactGroupMember = rawContactUtils
                                                    .isCommPortalContact(contactId);

                                            log.d("Name ", LogHasher.logHasher(displayName),
                                                            " matched chatAddress ",
                                                            LogHasher.logHasher(chatAddressJID));

                                            ContactName contactName = new ContactName(
                                                    displayName,
                                                    contactId,
                                                    contactGroupMember);

                                            contactNames.add(contactName);
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                        } catch (Exception e) {
                            log.exception("Failed to lookup contact", e);
                            lookupFailed = true;
                        }
                    }
                }

                // Sorting sets which name nameFromChatAddress returns as the first one. Partial
                // results after a failure are sorted too.
                Collections.sort(contactNames, new ContactNameComparator());

                // Cache the name(s) that have been found if the query to the Contacts Database didn't
                // throw an exception and we actually got some names.
                if (!lookupFailed && !contactNames.isEmpty()) {
                    synchronized (sContactChatAddressNameMap) {
                        log.d("add key: ", chatAddressJID, " with values", contactNames);
                        sContactChatAddressNameMap.put(chatAddressJID, contactNames);
                    }
                } else {
                    log.w("Don't add key: " + chatAddressJID + " to cache map",
                            " Failed? " + lookupFailed +
                            " Lookup URIs = " + contactLookupUriResults +
                            " Contact Names empty? " + contactNames.isEmpty());
                }
            }
        }

        return contactNames;
    }

    /**
     * Clear any cached Chat Address information - for the cases where
     * the Contact Database might have changed in such a way that a
     * cached results could be wrong
     */
    public void clearCaches() {
        log.d("clearCaches");
        final long timeNow = TimeUtils.currentTimeMillis();

        log.d("time now " + timeNow + " sLastCacheClearTime " + sLastCacheClearTime);

        // For example, with the last refresh at 100,000 ms, a call at 159,999 ms is ignored and
        // one at 160,000 ms refreshes. The map is rebuilt, not emptied, so old entries stay
        // readable until the rebuild lands.
        if (timeNow >= sLastCacheClearTime + MIN_CACHE_LENGTH_MS) {
            // Without contacts permission the timestamp is not advanced, so the next call retries
            // at once.
            if (permissionsHelper.haveContactPermissions()) {
                // The timestamp is set before the refresh starts. A second call within a minute is
                // dropped even if the refresh has not finished.
                sLastCacheClearTime = timeNow;
                refreshChatAddressToNameCacheInNewThread();
            }
        }
    }
}
