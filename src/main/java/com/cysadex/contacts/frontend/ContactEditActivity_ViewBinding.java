/*
 * Follows ButterKnife's binding pattern. The constructor finds the required toolbar in the
 * activity's decor view, or in a given source view, and assigns it to the activity's toolbar
 * field. unbind clears that field and the stored target, and a second call throws
 * IllegalStateException.
 */
package com.cysadex.contacts.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class ContactEditActivity_ViewBinding implements Unbinder {
  private ContactEditActivity target;

  public ContactEditActivity_ViewBinding(ContactEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ContactEditActivity_ViewBinding(ContactEditActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or not a Toolbar, naming the field in
    // its message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_edit_contact_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ContactEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
