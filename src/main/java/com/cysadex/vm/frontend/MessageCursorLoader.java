/*
 * Builds, on a background thread, a map from each message id to that row's contact details and,
 * for audio message types, its WAV body. It counts unread rows among those that have contact info
 * and posts the count to the unread callback on the UI thread. It then rewinds the cursor and
 * wraps it together with the map in an AugmentedCursor.
 */
package com.cysadex.vm.frontend;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import androidx.loader.content.CursorLoader;

import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;
import com.cysadex.vm.cache.WavMessageBody;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;

import java.util.HashMap;

/**
 * Loader to combine message cursors with contacts cursors.
 */
class MessageCursorLoader extends CursorLoader {

    private static final Logger log = new Logger(MessageCursorLoader.class);

    private final AbstractMessageListFragment parent;
    private final ContactNameLookup contactNameLookup;
    private final InboxListFragment.UnreadMessagesCallback unreadMessagesCallback;

    public MessageCursorLoader(Context context, AbstractMessageListFragment parent, InboxListFragment.UnreadMessagesCallback unreadMessagesCallback) {
        super(context);
        this.parent = parent;
        this.contactNameLookup = new ContactNameLookup(context);
        this.unreadMessagesCallback = unreadMessagesCallback;
    }

    @Override
    public Cursor loadInBackground() {
        // Returns null while the fragment has no service interface, so no cursor is queried.
        if (parent.messageListInterface == null) {
            log.i("loadInBackground no messageListInterface");
            return null;
        }

        Cursor msgCursor = parent.getListCursor();
        HashMap<String, Pair<ContactNameLookup.ContactInfo, WavMessageBody>> savedInfo = new HashMap<>();

        int idIndex = msgCursor.getColumnIndex("_id");
        int typeIndex = msgCursor.getColumnIndex("type");

        // One presence cache is passed to every contact lookup in this pass.
        HashMap<String, LocalizedPresence> presenceCache = new HashMap<>();
        int unreadMessagesCount = 0;
        while (msgCursor.moveToNext()) {
            ContactNameLookup.ContactInfo cinfo = contactNameLookup.getContactInfoForMsg(msgCursor, true, presenceCache);

            // Rows with no contact info get no map entry and are not counted as unread, so the
            // reported count can be lower than the number of unread messages.
            if (cinfo != null) {
                // We successfully found information for this number
                WavMessageBody wavMessageBody = null;

                int msgType = msgCursor.getInt(typeIndex);

                // Only these message types carry an audio body
                if ((msgType == 0) ||
                    (msgType == 4) ||
                    (msgType == 3)) {

                    // A failed body fetch is logged and leaves the body null, so one bad message
                    // does not stop the whole load.
                    try {
                        wavMessageBody = parent.messageListInterface.getWavMessageBody(msgCursor.getInt(idIndex));
                    } catch (RuntimeException e) {
                        log.e(e);
                    }
                }

                // The map key is the id as a decimal string, so id 42 becomes "42"; the body fetch
                // above reads the same column with getInt.
                savedInfo.put(String.valueOf(msgCursor.getLong(idIndex)),
                              new Pair<>(cinfo, wavMessageBody));

                // Any read value other than 1, including 0, counts as unread.
                final boolean isUnread = msgCursor.getInt(DBUtils.MC_COL_READ) != 1;
                if (isUnread) {
                    unreadMessagesCount++;
                }
            }
        }

        if (parent.getActivity() != null) {
            // Copied into an effectively final local so the lambda posted to the UI thread can
            // capture it.
            final int unreadSnapshot = unreadMessagesCount;
            parent.getActivity().runOnUiThread(() -> {
                if (unreadMessagesCallback != null) {
                    unreadMessagesCallback.setUnreadVoicemails(unreadSnapshot);
                }
            });
        }

        // Move back to start of cursor
        msgCursor.moveToPosition(-1);
        return new AugmentedCursor<>(msgCursor, idIndex, savedInfo);
    }

}
