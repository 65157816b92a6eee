/*
 * Connects OtpLoginActivity's toolbar and back-button fields to their views. The constructors look
 * each view up by ID, either in the window's decor view or in a given view. unbind clears the
 * fields and may run only once.
 */
package com.cysadex.login.frontend;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class OtpLoginActivity_ViewBinding implements Unbinder {
  private OtpLoginActivity target;

  public OtpLoginActivity_ViewBinding(OtpLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public OtpLoginActivity_ViewBinding(OtpLoginActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.otp_login_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.otp_login_toolbar_back, "field 'buttonBack'", ImageView.class);
  }

  @Override
  public void unbind() {
    OtpLoginActivity target = this.target;
    // target is cleared first, so a second unbind call always throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
  }
}
