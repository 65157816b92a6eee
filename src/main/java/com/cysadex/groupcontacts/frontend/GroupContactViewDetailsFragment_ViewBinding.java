/*
 * Fills the six view fields of GroupContactViewDetailsFragment from its inflated layout and clears
 * them again. The constructor looks up each id in the source view through ButterKnife's
 * required-view helpers, which fail when a view is missing, and the typed lookups also fail on the
 * wrong type. unbind nulls the same fields and works only once.
 */
package com.cysadex.groupcontacts.frontend;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class GroupContactViewDetailsFragment_ViewBinding implements Unbinder {
    private GroupContactViewDetailsFragment target;

    public GroupContactViewDetailsFragment_ViewBinding(GroupContactViewDetailsFragment target, View source) {
        this.target = target;

        target.groupInitials = Utils.findRequiredViewAsType(source, R.id.group_initials, "field 'groupInitials'", TextView.class);
        target.groupNAme = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'groupNAme'", TextView.class);
        target.chatButton = Utils.findRequiredViewAsType(source, R.id.group_details_chat_button, "field 'chatButton'", LinearLayout.class);
        target.meetingButton = Utils.findRequiredViewAsType(source, R.id.group_details_meeting_button, "field 'meetingButton'", LinearLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_details_toolbar, "field 'toolbar'", Toolbar.class);
        // groupContainer is looked up as a plain View, so only its presence is checked.
        target.groupContainer = Utils.findRequiredView(source, R.id.group_container, "field 'groupContainer'");
    }

    @Override
    public void unbind() {
        GroupContactViewDetailsFragment target = this.target;
        // A second unbind finds target already null and throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.groupInitials = null;
        target.groupNAme = null;
        target.chatButton = null;
        target.meetingButton = null;
        target.toolbar = null;
        target.groupContainer = null;
    }
}
