/*
 * Fills the participants list from a cursor. newView inflates a row and keeps its child views in a
 * Tag, and bindView reads that Tag back, turns the cursor row into a JidRosterEntry through the
 * owning IMViewParticipantsFragment, and sets the name, initials, presence indicator, status text
 * and contact picture. The adapter starts with no cursor and is filled once it is given one.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.PresenceLevel;
import com.cysadex.log.Logger;

public class IMViewParticipantsAdapter extends CursorAdapter {
    private static final Logger log = new Logger(IMViewParticipantsAdapter.class);
    private final LayoutInflater layoutInflater;
    private final AbstractContactImageLoader<Long> contactImageLoader;
    private final IMViewParticipantsFragment mHelper;


    public IMViewParticipantsAdapter(Context context, AbstractContactImageLoader<Long> contactImageLoader, IMViewParticipantsFragment helper) {
        // A null cursor and flags 0 mean no content observer or auto-requery is set up, so data
        // changes show only after the adapter gets a new cursor.
        super(context, null, 0);
        layoutInflater = LayoutInflater.from(context);
        this.contactImageLoader = contactImageLoader;
        mHelper = helper;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Tag tag = (Tag) view.getTag();

        // Use our helper class to extract the values we need from the cursor.
        JidRosterEntry participant = mHelper.getParticipant(cursor);

        tag.mContactName.setText(participant.getDisplayName());
        tag.mContactInitials.setText(Utils.initialsFromName(participant.getDisplayName()));

        // Each of the three branches sets the status text, so a recycled row never keeps another
        // participant's status; only buddies with presence show their level and status.
        if (participant.isABuddy) {
            if (participant.presence != null) {
                tag.mPresenceIndicator.setImageLevel(participant.presence.level);
                tag.mPresenceIndicator.setVisibility(View.VISIBLE);
                tag.mText.setText(participant.presence.status);
            } else {
                tag.mPresenceIndicator.setVisibility(View.INVISIBLE);
                tag.mText.setText("");
            }
        } else {
            tag.mPresenceIndicator.setImageLevel(PresenceLevel.PRESENCE_NOT_A_BUDDY.getLevel(0));
            tag.mText.setText("");
        }

        Long contactId = participant.getContactId();

        log.i("Loading contact image for: ", contactId);
        // The image loader is the fragment's shared instance and is looked up by contact id.
        contactImageLoader.setContactImage(contactId, tag.mContactPicture);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        log.d("newView");
        // With a null root, the layout parameters on the item layout's top element are not applied
        // when it is inflated.
        View view = layoutInflater.inflate(R.layout.im_view_participants_list_item, null);

        Tag tag = new Tag();
        tag.mContactPicture = (ImageView) view.findViewById(R.id.contactPicture);
        tag.mContactName = (TextView) view.findViewById(R.id.contactName);
        tag.mText = (TextView) view.findViewById(R.id.itemText);
        tag.mPresenceIndicator = (ImageView) view.findViewById(R.id.presence_indicator);
        tag.mContactInitials = (TextView) view.findViewById(R.id.invite_participants_contact_item_initials);

        view.setTag(tag);

        return view;
    }

    /**
     * Holds each row's child views, stored as the view's tag in newView and read in bindView so
     * findViewById runs once per inflated row instead of on every bind.
     */
    public static class Tag {
        protected ImageView mContactPicture;
        protected TextView mContactName;
        protected TextView mText;
        protected ImageView mPresenceIndicator;
        protected TextView mContactInitials;
    }
}
