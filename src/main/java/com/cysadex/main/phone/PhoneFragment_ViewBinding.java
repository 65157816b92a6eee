/*
 * Fills a PhoneFragment's view pager and tab layout fields from views found in a source view, then
 * clears them again in unbind, which may run only once.
 */
package com.cysadex.main.phone;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class PhoneFragment_ViewBinding implements Unbinder
{
    private PhoneFragment target;

    public PhoneFragment_ViewBinding(PhoneFragment target, View source)
    {
        this.target = target;

        // ButterKnife looks up each view by id and casts it; the quoted field name appears in the
        // error if the view is missing or of the wrong type.
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.fragment_phone_view_pager, "field 'viewPager'", ViewPager.class);
        target.tablayout = Utils.findRequiredViewAsType(source, R.id.fragment_phone_tabs, "field 'tablayout'", TabLayout.class);
    }

    @Override
    public void unbind()
    {
        PhoneFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes any later unbind call throw.
        this.target = null;

        target.viewPager = null;
        target.tablayout = null;
    }
}
