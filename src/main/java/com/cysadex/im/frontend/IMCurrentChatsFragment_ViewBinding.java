/*
 * Binds the two empty-state views of IMCurrentChatsFragment from its layout by ID, then clears
 * those fields on unbind, which may run only once per binding.
 */
package com.cysadex.im.frontend;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class IMCurrentChatsFragment_ViewBinding implements Unbinder {
  private IMCurrentChatsFragment target;

  public IMCurrentChatsFragment_ViewBinding(IMCurrentChatsFragment target, View source) {
    this.target = target;

    target.emptyList = Utils.findRequiredViewAsType(source, R.id.empty_message_list, "field 'emptyList'", ImageView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.emptyText, "field 'emptyText'", TextView.class);
  }

  @Override
  public void unbind() {
    IMCurrentChatsFragment target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyList = null;
    target.emptyText = null;
  }
}
