/*
 * Connects LoginActivity's toolbar, back button, two screen roots and progress bar to its fields,
 * and nulls them again on unbind. Each lookup is required and typed, so a missing id or a view of
 * the wrong class fails when the binding is created.
 */
package com.cysadex.login.frontend;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Looks the views up from the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.login_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.login_toolbar_back, "field 'buttonBack'", ImageView.class);
    target.mMainScreenRoot = Utils.findRequiredViewAsType(source, R.id.main_screen_root, "field 'mMainScreenRoot'", RelativeLayout.class);
    target.mDynamicScreenRoot = Utils.findRequiredViewAsType(source, R.id.dynamic_login_screen_root, "field 'mDynamicScreenRoot'", RelativeLayout.class);
    target.mDynamicProgressBar = Utils.findRequiredViewAsType(source, R.id.dynamicProgressBar, "field 'mDynamicProgressBar'", ProgressBar.class);
  }

  /**
   * Allowed only once. A second call throws, because target has already been cleared.
   */
  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind call fail fast.
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
    target.mMainScreenRoot = null;
    target.mDynamicScreenRoot = null;
    target.mDynamicProgressBar = null;
  }
}
