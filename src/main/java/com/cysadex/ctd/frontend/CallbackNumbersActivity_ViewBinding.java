/*
 * Looks up the required toolbar view by id and assigns it to the activity's myPhonesToolbar field;
 * unbind later clears that field and drops the held activity.
 */
package com.cysadex.ctd.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class CallbackNumbersActivity_ViewBinding implements Unbinder {
  private CallbackNumbersActivity target;

  public CallbackNumbersActivity_ViewBinding(CallbackNumbersActivity target) {
    // Without an explicit source view, the lookup searches the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public CallbackNumbersActivity_ViewBinding(CallbackNumbersActivity target, View source) {
    this.target = target;

    target.myPhonesToolbar = Utils.findRequiredViewAsType(source, R.id.my_phones_toolbar, "field 'myPhonesToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    CallbackNumbersActivity target = this.target;
    // A second unbind call fails here, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.myPhonesToolbar = null;
  }
}
