/*
 * Binds the activity's search toolbar and search field views and connects the search button's
 * clicks to onSearchPressed through a debouncing click listener. unbind later reverses all of
 * this.
 */
package com.cysadex.groupcontacts.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class GroupContactEditActivity_ViewBinding implements Unbinder {
  private GroupContactEditActivity target;

  private View groupContactSearchView;

  public GroupContactEditActivity_ViewBinding(GroupContactEditActivity target) {
    // With no view given, views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public GroupContactEditActivity_ViewBinding(final GroupContactEditActivity target, View source) {
    this.target = target;

    View view;
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_toolbar, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contact_search_edit_text_field, "field 'contactsSearchEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.group_contact_search, "method 'onSearchPressed'");
    // The button is kept in a field so that unbind can remove its listener.
    groupContactSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchPressed();
      }
    });
  }

  @Override
  public void unbind() {
    GroupContactEditActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws instead of unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    groupContactSearchView.setOnClickListener(null);
    groupContactSearchView = null;
  }
}
