/*
 * Array adapter that renders group members as list rows: display name, initials, a presence icon
 * level with its status text, and a photo that the contact image loader fetches by contact id. The
 * fragment passed in supplies the activity's layout inflater for new rows. setContents replaces
 * all items in one batch and sends a single change notification.
 */
package com.cysadex.groupcontacts.frontend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupContactViewDetailsAdapter extends ArrayAdapter<ContactsListData> {
    private static final Logger log = new Logger(GroupContactViewDetailsAdapter.class);
    private final AbstractContactImageLoader<Long> contactImageLoader;
    private final GroupContactViewDetailsFragment helper;

    public GroupContactViewDetailsAdapter(final Context context,
                                          final AbstractContactImageLoader<Long> contactImageLoader,
                                          final GroupContactViewDetailsFragment helper) {
        // Starts with an empty backing list; rows arrive only through setContents.
        super(context, R.layout.im_view_participants_list_item, new ArrayList<>());
        this.contactImageLoader = contactImageLoader;
        this.helper = helper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsListData contactsListData = getItem(position);

        // Rows are recycled. Every view in the row is set below, including the presence fields in
        // both branches, so a reused row keeps nothing from the member it showed before.
        if (convertView == null) {
            log.d("inflate a new view");
            convertView = helper.getActivity().getLayoutInflater().inflate(R.layout.im_view_participants_list_item, null);
        } else {
            log.d("convert an existing view");
        }

        ImageView userImage = (ImageView) convertView.findViewById(R.id.contactPicture);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        TextView user_initial_child = (TextView) convertView.findViewById(R.id.invite_participants_contact_item_initials);
        TextView status = (TextView) convertView.findViewById(R.id.itemText);
        ImageView presenceIcon = (ImageView) convertView.findViewById(R.id.invite_participants_contact_presence);

        text.setText(contactsListData.getDisplayName());
        user_initial_child.setText(Utils.initialsFromName(contactsListData.getDisplayName()));

        // Set up the presence icon
        if (contactsListData.getPresence() != null) {
            presenceIcon.setImageLevel(contactsListData.getPresence().level);
            status.setText(contactsListData.getPresence().status);
        } else {
            // Level 0 with empty status when presence is unknown, so a recycled row does not keep
            // the previous member's presence.
            presenceIcon.setImageLevel(0);
            status.setText("");
        }

        // Load profile picture
        log.i("Loading contact image for: ", contactsListData.getId());
        // The loader is given the target ImageView for the member's id and sets the picture on it.
        this.contactImageLoader.setContactImage(contactsListData.getId(), userImage);

        return convertView;
    }

    public void setContents(List<ContactsListData> data) {
        // Stops clear and each add from notifying separately. ArrayAdapter.notifyDataSetChanged
        // turns automatic notification back on, and the list redraws once at the end.
        setNotifyOnChange(false);
        clear();
        // A null list leaves the adapter empty; onLoaderReset uses this to drop all rows.
        if (data != null) {
            for (ContactsListData datum : data) {
                add(datum);
            }
        }
        notifyDataSetChanged();
    }
}
