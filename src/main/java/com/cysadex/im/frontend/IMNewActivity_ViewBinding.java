/*
 * Binds IMNewActivity's toolbar field to the im_new_message_toolbar view, searching the window's
 * decor view by default. unbind clears the field again and throws if it is called a second time.
 */
package com.cysadex.im.frontend;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class IMNewActivity_ViewBinding implements Unbinder {
  private IMNewActivity target;

  public IMNewActivity_ViewBinding(IMNewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IMNewActivity_ViewBinding(IMNewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.im_new_message_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    IMNewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
