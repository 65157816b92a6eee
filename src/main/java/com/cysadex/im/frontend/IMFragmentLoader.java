/*
 * Loads a conversation's message history in the background with a fixed projection, selection and
 * ascending date order, logging how long each stage takes. For group conversations it makes one
 * pass over the rows to map each remote JID and group address to a contact name, then wraps the
 * cursor in an AugmentedCursor that supplies those names for columns 7 and 12. One-to-one
 * conversations get the loaded cursor unchanged.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Subclass of CursorLoader to allow us to add in contact names from
 * contacts into the IM cursor for group conversations.
 */
public class IMFragmentLoader extends CursorLoader {
    private static final Logger log = new Logger(IMFragmentLoader.class);
    private final boolean isGroupConversation;

    IMFragmentLoader(Context context, Uri uri, boolean isGroupConversation) {
        super(context,
              uri,
              IMFragment.HistoryQuery.PROJECTION,
              IMFragment.HistoryQuery.SELECTION,
              null,
              "date ASC");

        this.isGroupConversation = isGroupConversation;
    }

    @Override
    public Cursor loadInBackground() {
        log.i("Loading data for fragment");
        long startLoad = System.currentTimeMillis();
        // A null result from the query is logged with its duration and returned as null, so
        // callers must handle a null cursor.
        Cursor originalCursor = ManagedCursor.wrap(super.loadInBackground());
        long endLoad = System.currentTimeMillis();
        if (originalCursor == null) {
           long taken = endLoad - startLoad;
           log.e("Cursor was null from loadInBackground - took ", taken, " ms");
           return null;
        }

        long timeLoadingMessages = endLoad - startLoad;
        if (isGroupConversation)
        {
            final Cursor augmentedCursor = augmentCursorWithContactNames(originalCursor);
            endLoad = System.currentTimeMillis();
            // The contact lookup time is the total elapsed time minus the message load time.
            long timeLoadingContacts = endLoad - startLoad - timeLoadingMessages;
            log.i("Loading messages took ", timeLoadingMessages, " ms, contacts took ", timeLoadingContacts, " ms");
            return augmentedCursor;
        } else {
            log.i("Loading messages took ", timeLoadingMessages, " ms");
            return originalCursor;
        }
    }

    /**
     * Reads column 7 as the remote JID and column 12 as the group address. Each distinct value is
     * looked up once through ChatAddressUtils, and values with no name are left out of the maps.
     */
    private Cursor augmentCursorWithContactNames(final Cursor originalCursor) {
        final HashMap<String, String> remoteJidAuthorNameMap = new HashMap<>();
        final HashMap<String, String> groupJidAuthorNameMap = new HashMap<>();
        final int originalPosition = originalCursor.getPosition();
        final ChatAddressUtils chatAddressUtils = KoinJavaComponent.get(ChatAddressUtils.class);

        // Figure out friendly names to show for every possible author index
        while (originalCursor.moveToNext()) {
            final String remoteJid = originalCursor.getString(7);
            if (remoteJid != null && !remoteJidAuthorNameMap.containsKey(remoteJid)) {
                final ContactName contactName = chatAddressUtils.nameFromChatAddress(remoteJid);
                if (contactName != null) {
                    String name = contactName.getName();
                    if (name != null) {
                        remoteJidAuthorNameMap.put(remoteJid, name);
                    }
                }
            }
            final String groupAddress = originalCursor.getString(12);
            if (groupAddress != null && !groupJidAuthorNameMap.containsKey(groupAddress)) {
                final List<ContactName> names = chatAddressUtils.namesFromChatAddress(groupAddress);
                String name = null;
                // When several names match a group address, only the first is used.
                if (!names.isEmpty()) {
                    name = names.get(0).getName();
                }
                if (name != null) {
                    groupJidAuthorNameMap.put(groupAddress, name);
                }
            }
        }
        // Restores the position from before the scan, so the caller finds the cursor where the
        // loader left it.
        originalCursor.moveToPosition(originalPosition);

        // Use Augmented Cursors to add friendly names to the cursor
        final AugmentedCursor augmentedCursor = new AugmentedCursor<>(originalCursor, 7, remoteJidAuthorNameMap);
        augmentedCursor.putAugment(12, groupJidAuthorNameMap);
        return augmentedCursor;
    }
}
