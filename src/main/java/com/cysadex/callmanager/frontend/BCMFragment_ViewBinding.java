/*
 * Looks up the required toolbar in the inflated view and assigns it to the fragment's bcmToolbar
 * field. unbind nulls that field and forgets the fragment, so a second unbind throws.
 */
package com.cysadex.callmanager.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class BCMFragment_ViewBinding implements Unbinder {
  private BCMFragment target;

  public BCMFragment_ViewBinding(BCMFragment target, View source) {
    this.target = target;

    target.bcmToolbar = Utils.findRequiredViewAsType(source, R.id.bcm_toolbar, "field 'bcmToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BCMFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bcmToolbar = null;
  }
}
