/*
 * Sets the fragment's toolbar and group container from a source view when constructed, and clears
 * both on unbind, which may succeed only once.
 */
package com.cysadex.im.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class IMViewParticipantsFragment_ViewBinding implements Unbinder {
  private IMViewParticipantsFragment target;

  public IMViewParticipantsFragment_ViewBinding(IMViewParticipantsFragment target, View source) {
    this.target = target;

    // Both lookups are required, so a layout that lacks either id fails here.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_details_toolbar, "field 'toolbar'", Toolbar.class);
    target.groupContainer = Utils.findRequiredView(source, R.id.group_container, "field 'groupContainer'");
  }

  @Override
  public void unbind() {
    IMViewParticipantsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any later unbind throw.
    this.target = null;

    target.toolbar = null;
    target.groupContainer = null;
  }
}
