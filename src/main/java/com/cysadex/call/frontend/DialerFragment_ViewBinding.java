/*
 * Links the dialer fragment to its number field: the constructor looks up the required
 * dialer_target_number view as an AutoFitEditText and stores it on the fragment. unbind clears it,
 * and a second unbind throws IllegalStateException.
 */
package com.cysadex.call.frontend;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.autofit.et.lib.AutoFitEditText;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class DialerFragment_ViewBinding implements Unbinder {
  private DialerFragment target;

  public DialerFragment_ViewBinding(DialerFragment target, View source) {
    this.target = target;

    target.mDialedNumberView = Utils.findRequiredViewAsType(source, R.id.dialer_target_number, "field 'mDialedNumberView'", AutoFitEditText.class);
  }

  @Override
  public void unbind() {
    DialerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDialedNumberView = null;
  }
}
