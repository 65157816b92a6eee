/*
 * Lists group contacts whose names match the typed text, showing each name above a fixed
 * group-contact label. A chosen row becomes a group-contact recipient built from its name and id
 * columns.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.GroupContactManager;

public class IMAutocompleteGroupContactRecipientAdapter extends IMAutocompleteBaseRecipientAdapter {

    /**
     * Column indexes into the cursor from GroupContactManager; index 1 is not read here.
     */
    static final int COL_ID = 0;
    static final int COL_NAME = 2;

    public IMAutocompleteGroupContactRecipientAdapter(Context context) {
        super(context, R.color.text_integrated_chat_im_address);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(COL_NAME);

        Holder holder = (Holder) view.getTag();
        TextView big = holder.mBig;
        TextView small = holder.mSmall;
        holder.mType.setVisibility(View.GONE);

        big.setText(name);
        small.setText(context.getString(R.string.group_contact_composer_contact_type));
        // The label takes the IM address color only when integrated SMS is enabled.
        if (IMHelper.isIntegratedSmsEnabled()) {
            small.setTextColor(mTextColor);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence search) {
        // A null search is passed on as null, not as an empty string.
        String searchTerm = search != null ? search.toString() : null;
        return GroupContactManager.getCursorForGroupContactsWithMembers(context, searchTerm);
    }

    @Override
    public IMRecipient getRecipientForPosition(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return IMRecipient.fromGroupContact(cursor.getString(COL_NAME), cursor.getLong(COL_ID));
    }
}
