/*
 * Wires the views and click handlers that AbstractTabActivity declares. Three fields are looked up
 * in a root view, and two clicks are forwarded to onSearchPressed and onSearchBackPressed. unbind
 * reverses all of it and can run only once per binding.
 */
package com.cysadex.global.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.main.ui.BrandedBottomNavigation;

public class AbstractTabActivity_ViewBinding implements Unbinder {
  private AbstractTabActivity target;

  private View mainMenuSearchView;
  private View searchBackView;

  public AbstractTabActivity_ViewBinding(AbstractTabActivity target) {
    // With no explicit root, the window's decor view is searched, so setContentView must have run
    // first.
    this(target, target.getWindow().getDecorView());
  }

  public AbstractTabActivity_ViewBinding(AbstractTabActivity target, View view) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong type, and the quoted text
    // names the field or method in that error.
    target.bottomNavigation = Utils.findRequiredViewAsType(view, R.id.add_call_bottom_navigation, "field 'bottomNavigation'", BrandedBottomNavigation.class);
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(view, R.id.contacts_search_toolbar, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(view, R.id.contacts_search_edit_text, "field 'contactsSearchEditText'", EditText.class);
    View view2 = Utils.findRequiredView(view, R.id.main_menu_search, "method 'onSearchPressed'");
    mainMenuSearchView = view2;
    // The debouncing listener drops clicks that arrive too close together, so a quick double tap
    // calls onSearchPressed once.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSearchPressed();
      }
    });
    view2 = Utils.findRequiredView(view, R.id.back_button, "method 'onSearchBackPressed'");
    searchBackView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSearchBackPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractTabActivity target = this.target;
    // A second unbind throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomNavigation = null;
    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    // Listeners are removed so the views no longer hold a reference back to the activity.
    mainMenuSearchView.setOnClickListener(null);
    mainMenuSearchView = null;
    searchBackView.setOnClickListener(null);
    searchBackView = null;
  }
}
