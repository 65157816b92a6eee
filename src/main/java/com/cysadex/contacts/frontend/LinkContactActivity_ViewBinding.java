/*
 * Assigns LinkContactActivity's toolbar, back button, search bar and search field by view id and
 * routes clicks on the search back button to onSearchBackPressed. Each lookup throws if its id is
 * missing or has the wrong view type. unbind clears these references and the click listener, and
 * may run only once.
 */
package com.cysadex.contacts.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class LinkContactActivity_ViewBinding implements Unbinder {
  private LinkContactActivity target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View view7f0a0362;

  public LinkContactActivity_ViewBinding(LinkContactActivity target) {
    // Searches the whole window's decor view for the ids.
    this(target, target.getWindow().getDecorView());
  }

  public LinkContactActivity_ViewBinding(final LinkContactActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_toolbar_back, "field 'buttonBack'", ImageView.class);
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_toolbar_root, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.search_edit_text, "field 'contactsSearchEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.search_back_button, "method 'onSearchBackPressed'");
    view7f0a0362 = view;
    // DebouncingOnClickListener swallows rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchBackPressed();
      }
    });
  }

  @Override
  public void unbind() {
    LinkContactActivity target = this.target;
    // A second call throws, because target is set to null just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    view7f0a0362.setOnClickListener(null);
    view7f0a0362 = null;
  }
}
