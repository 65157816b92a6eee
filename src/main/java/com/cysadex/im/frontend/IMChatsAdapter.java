/*
 * A CursorAdapter for the current chats list. It starts with no cursor and reads every row value
 * through IMCurrentChatsFragment accessors rather than through column indexes. newView inflates a
 * row and caches its views in a Tag. bindView then resolves the name, the latest item text, the
 * time, the presence and the avatar. Times are bound through an IMRefreshHandler that shares this
 * adapter's Handler. For that reason, destroy can cancel pending refreshes by clearing the handler
 * before releasing the cursor.
 */
package com.cysadex.im.frontend;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;

import java.util.List;

/**
 * Rows of the current chats list: who the chat is with (contact, chat address, number or group
 * subject), the latest item, its time, the presence of a one to one partner, and the avatar.
 * Chats with unread items show their name in bold. The row values come through the fragment's
 * cursor accessors.
 */
public class IMChatsAdapter extends CursorAdapter
{
    private static final Logger log = new Logger(IMChatsAdapter.class);

    private final LayoutInflater layoutInflater;
    private final AbstractContactImageLoader<Long> contactImageLoader;
    private final ContactDisplayUtils contactDisplayUtils;
    private final IMCurrentChatsFragment mHelper;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the adapter. It is shared
     * with IMRefreshHandler, so removing its callbacks in destroy also stops time refreshes.
     */
    private final Handler mHandler = new Handler();
    private final IMRefreshHandler mRefreshHandler;

    public IMChatsAdapter(Context context,
                          AbstractContactImageLoader<Long> contactImageLoader,
                          ContactDisplayUtils contactDisplayUtils,
                          IMCurrentChatsFragment helper)
    {
        // With a null cursor and flags 0, the adapter has no rows and does no automatic requery
        // until a cursor is swapped in.
        super(context, null, 0);
        layoutInflater = LayoutInflater.from(context);
        this.contactImageLoader = contactImageLoader;
        this.contactDisplayUtils = contactDisplayUtils;
        mHelper = helper;
        mRefreshHandler = new IMRefreshHandler(this, mHandler);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = layoutInflater.inflate(R.layout.im_view_participants_list_item, parent, false);

        // The Tag caches the view lookups, so a recycled row is rebound without calling
        // findViewById again.
        Tag tag = new Tag();
        tag.mContactPicture = (ImageView) view.findViewById(R.id.contactPicture);
        tag.mContactInitials = (TextView) view.findViewById(R.id.invite_participants_contact_item_initials);
        tag.mPresenceIndicator = (ImageView) view.findViewById(R.id.presence_indicator);
        tag.mName = (TextView) view.findViewById(R.id.contactName);
        tag.mText = (TextView) view.findViewById(R.id.text);
        tag.mTime = (TextView) view.findViewById(R.id.itemText);
        view.setTag(tag);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        Tag tag = (Tag) view.getTag();

        // Only the first conversation id of the row is used to name it.
        String conversationId = mHelper.getConversationIds(cursor)[0];
        boolean isGroupChat = mHelper.getIsGroupChat(cursor);
        Long contactId = mHelper.getContactId(cursor);
        // A contact id of 0 counts as no contact, just like null. In that case the name lookup
        // skips the contacts provider and the image loader gets a null id.
        boolean isContact = (contactId != null) && (contactId != 0);

        String name = displayName(context, cursor, conversationId, isGroupChat, isContact ? contactId : null);
        tag.mName.setText(name);
        // Any non-null count from the fragment makes the name bold; only a null count leaves it
        // normal.
        tag.mName.setTypeface(null, (mHelper.getCount(cursor) != null) ? Typeface.BOLD : Typeface.NORMAL);
        // The resolved name is passed in because a roster request's text names the requester.
        tag.mText.setText(itemText(context, cursor, name));

        Long date = mHelper.getDate(cursor);
        if (date != null)
        {
            mRefreshHandler.bindTime(context, date, tag.mTime);
        }
        else
        {
            // Recycled views would otherwise keep the previous row's time.
            tag.mTime.setText("");
        }

        // Presence is shown for one to one chats only
        Integer presenceLevel = mHelper.getPresenceLevel(cursor);
        // The indicator is hidden for group chats, group MMS, and a null or zero presence level.
        if (!isGroupChat && !mHelper.getIsGroupMms(cursor) && presenceLevel != null && presenceLevel != 0)
        {
            tag.mPresenceIndicator.setImageLevel(presenceLevel);
            tag.mPresenceIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            tag.mPresenceIndicator.setVisibility(View.GONE);
        }

        // Group chats get no initials. Other rows derive initials from the resolved name.
        tag.mContactInitials.setText(isGroupChat ? "" : Utils.initialsFromName(name));
        contactImageLoader.setContactImage(isContact ? contactId : null, tag.mContactPicture);
    }

    private String displayName(Context context, Cursor cursor, String conversationId, boolean isGroupChat, Long contactId)
    {
        // Names are resolved in this order: a roster request's nick, else its conversation id; a
        // group chat's subject; the contact's display name; and finally IMUtils.getDisplayName
        // from the conversation id and recipients.
        if (mHelper.isRosterRequest(cursor))
        {
            String nick = mHelper.getNick(cursor);
            return (nick != null) ? nick : conversationId;
        }
        if (isGroupChat)
        {
            return GroupChatManager.getGroupChatSubject(context, conversationId);
        }
        if (contactId != null)
        {
            String contactName = contactDisplayUtils.getDisplayNameOrNull(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (contactName != null)
            {
                return contactName;
            }
        }
        List<JidRosterEntry> recipients = mHelper.getRecipients(cursor);
        return IMUtils.getDisplayName(conversationId, recipients);
    }

    private CharSequence itemText(Context context, Cursor cursor, String name)
    {
        if (mHelper.isRosterRequest(cursor))
        {
            return context.getString(R.string.im_contact_request_text, name);
        }
        Integer itemType = mHelper.getItemType(cursor);
        String filename = mHelper.getFileTransferFilename(cursor);
        // An item of type 4 with a filename is shown as a file transfer. Direction 2 is passed as
        // true, and a missing status or size is passed as 0.
        if (itemType != null && itemType == 4 && filename != null)
        {
            // A file transfer: say what happened to the file
            Integer direction = mHelper.getDirection(cursor);
            Integer status = mHelper.getFileTransferStatus(cursor);
            Integer size = mHelper.getFileTransferSize(cursor);
            return IMFileTransferHelper.fileTransferTextForDisplay(context,
                    direction != null && direction == 2,
                    (status != null) ? status : 0,
                    filename,
                    (size != null) ? size : 0);
        }
        CharSequence text = mHelper.getText(cursor);
        // A null item text shows as an empty line.
        return (text != null) ? text : "";
    }

    /**
     * Drops cached avatars, so that the rows load them again.
     */
    public void expireImageCache()
    {
        contactImageLoader.expireCache();
    }

    /**
     * Stops pending time refreshes and lets go of the rows.
     */
    public void destroy()
    {
        log.d("destroy");
        // This removes every callback posted to the shared handler, including IMRefreshHandler's
        // time refreshes. swapCursor(null) then drops the rows but does not close the old cursor.
        mHandler.removeCallbacksAndMessages(null);
        swapCursor(null);
    }

    /**
     * Holds one row's views, created in newView and read back in bindView.
     */
    static class Tag
    {
        ImageView mContactPicture;
        TextView mContactInitials;
        ImageView mPresenceIndicator;
        TextView mName;
        TextView mText;
        TextView mTime;
    }
}
