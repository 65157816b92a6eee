/*
 * Finds the required icm_toolbar view in the inflated ICM layout and assigns it to
 * ICMFragment.icmToolbar; unbind clears the field again.
 */
package com.cysadex.callmanager.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class ICMFragment_ViewBinding implements Unbinder {
  private ICMFragment target;

  public ICMFragment_ViewBinding(ICMFragment target, View source) {
    this.target = target;

    target.icmToolbar = Utils.findRequiredViewAsType(source, R.id.icm_toolbar, "field 'icmToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ICMFragment target = this.target;
    // A second unbind finds no target and throws, so bindings are cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icmToolbar = null;
  }
}
