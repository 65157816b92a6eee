/*
 * Fills the activity's two bound fields, the tab strip and the view pager, by looking them up by
 * ID under a root view, and clears them again on unbind.
 */
package com.cysadex.meeting.frontend;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class InviteMeetingParticipantsActivity_ViewBinding implements Unbinder
{
    private InviteMeetingParticipantsActivity target;

    public InviteMeetingParticipantsActivity_ViewBinding(InviteMeetingParticipantsActivity target)
    {
        // Searches from the window's decor view, so the activity's content view must already be
        // set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    public InviteMeetingParticipantsActivity_ViewBinding(InviteMeetingParticipantsActivity target, View source)
    {
        this.target = target;

        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.meetings_screen_tabs, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.meetings_screen_view_pager, "field 'viewPager'", MeetingInviteViewPager.class);
    }

    @Override
    public void unbind()
    {
        InviteMeetingParticipantsActivity target = this.target;
        // Because the first unbind nulls the target, a second call throws instead of clearing the
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tabLayout = null;
        target.viewPager = null;
    }
}
