/*
 * Fills the answer screen's six public view fields from a root view and sets them back to null on
 * unbind, so the screen's code can use them between these two points.
 */
package com.cysadex.call.frontend;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AbstractAnswerCallLockScreen_ViewBinding implements Unbinder {
  private AbstractAnswerCallLockScreen target;

  /**
   * Searches the window's whole decor view, so the activity's layout must already be set when this
   * runs.
   */
  public AbstractAnswerCallLockScreen_ViewBinding(AbstractAnswerCallLockScreen target) {
    this(target, target.getWindow().getDecorView());
  }

  public AbstractAnswerCallLockScreen_ViewBinding(AbstractAnswerCallLockScreen target,
      View source) {
    this.target = target;

    // Each lookup requires a view with that id and type, and the quoted field name only labels the
    // error raised when none matches.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.contactPicture, "field 'mImageView'", CircleImageView.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.incoming_call_contact_name, "field 'mContactName'", TextView.class);
    target.mContactNumber = Utils.findRequiredViewAsType(source, R.id.incoming_call_contact_number, "field 'mContactNumber'", TextView.class);
    target.mContactInitials = Utils.findRequiredViewAsType(source, R.id.single_call_contact_initials, "field 'mContactInitials'", TextView.class);
    target.incomingCallTitle = Utils.findRequiredViewAsType(source, R.id.incomingCallTitle, "field 'incomingCallTitle'", TextView.class);
    target.diversionInfo = Utils.findRequiredViewAsType(source, R.id.incomingCallDiversionInfo, "field 'diversionInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    AbstractAnswerCallLockScreen target = this.target;
    // Clearing the target before the fields makes a second unbind throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, so code that still runs must not touch them.
    target.mImageView = null;
    target.mContactName = null;
    target.mContactNumber = null;
    target.mContactInitials = null;
    target.incomingCallTitle = null;
    target.diversionInfo = null;
  }
}
