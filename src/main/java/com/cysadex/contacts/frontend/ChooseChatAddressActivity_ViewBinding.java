/*
 * Binds ChooseChatAddressActivity's toolbar, back button, search bar and search field into its
 * fields by view id, and routes clicks on the search back control to onSearchBackPressed. The
 * constructor does every lookup at once; unbind reverses them by nulling the fields and removing
 * the click listener, and may run only once.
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

public class ChooseChatAddressActivity_ViewBinding implements Unbinder {
  private ChooseChatAddressActivity target;

  private View searchBackView;

  public ChooseChatAddressActivity_ViewBinding(ChooseChatAddressActivity target) {
    // Uses the window's decor view as the root so lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public ChooseChatAddressActivity_ViewBinding(final ChooseChatAddressActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_with_chat_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_with_chat_toolbar_back, "field 'buttonBack'", ImageView.class);
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_toolbar, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search_edit_text, "field 'contactsSearchEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
    searchBackView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchBackPressed();
      }
    });
  }

  @Override
  public void unbind() {
    ChooseChatAddressActivity target = this.target;
    // A null target marks the bindings as already cleared, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    // Removing the listener stops the view from keeping a reference to the activity.
    searchBackView.setOnClickListener(null);
    searchBackView = null;
  }
}
