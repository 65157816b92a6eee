package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * Custom View to allow a single selection menu in the XCM fragments
 */
public class CallManagerStatusRowNotTinted extends LinearLayout implements View.OnClickListener {
  private static final Logger log = new Logger(CallManagerStatusRowNotTinted.class);

  private final String mProfileName;
  private final TextView mProfileNameText;
  private final RadioButton mRadioButton;
  private final ImageView mIcon;
  private final Context context;

  /**
   * All attributes for constructing this view are specified and passed in from XML.
   * Sets the icon resource, profile name, and pertinent strings that will be passed
   */
  public CallManagerStatusRowNotTinted(final Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    // This is a custom component in XML - these are required for inflation
    View root = LayoutInflater.from(context).inflate(R.layout.call_manager_status_row_not_tinted, this, true);

    mProfileNameText = (TextView) root.findViewById(R.id.call_manager_status_text);
    mRadioButton = (RadioButton) root.findViewById(R.id.call_manager_status_radio_button);
    mIcon = (ImageView) root.findViewById(R.id.call_manager_icon);

    // The TypedArray must be recycled after use, so the finally block below frees it even if any
    // view setup step throws.
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallManagerRadioItem);

    try {
      // Indices are positions in the CallManagerRadioItem styleable: 2 is the label, 0 the icon.
      // Each falls back to the "available" resources when the XML omits the attribute.
      mProfileNameText.setText(a.getResourceId(2, R.string.call_manager_profile_available));
      mIcon.setImageResource(a.getResourceId(0, R.drawable.cm_available));

      // getString returns null when the attribute is absent, and that null is then logged,
      // broadcast and sent to analytics on click.
      mProfileName = a.getString(1);

      // The click listener goes on the inflated inner row, not on this LinearLayout, so clicks
      // outside that row are not handled.
      View row = findViewById(R.id.call_manager_status_row);
      row.setClickable(true);
      row.setOnClickListener(this);
    }
    finally {
      a.recycle();
    }
  }

  /**
   * Sends broadcast indicating state function has been changed.
   * Ignores click if row is disabled.
   */
  @Override
  public void onClick(View v) {
    // The radio button's enabled state is the gate, and setEnabled keeps it in step. A disabled
    // row only explains that a forwarding number is needed and sends no broadcast.
    if (mRadioButton.isEnabled()) {
      log.user("Selected profile: ", mProfileName);
      Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER")
              .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerProfileName", mProfileName);

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      AnalyticsAgent.logEvent("Call Manager change", "Call Manager status", mProfileName);
    }
    else {
      log.user("Ignore click on disabled row");
      new ToastDisplayer(context).showToast(R.string.call_manager_forwarding_number_required, Toast.LENGTH_LONG);
    }
  }

  /**
   * Set the checked state of the radio button
   * @param checked whether or not this item should appear checked
   */
  @Override
  public void setSelected(boolean checked) {
    // Only the radio button is checked or unchecked. View's own selected state is left untouched
    // because super is not called.
    mRadioButton.setChecked(checked);
  }

  /**
   * Ensure that the enabled state gets applied to both the TextView and the RadioButton
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    mRadioButton.setEnabled(enabled);
    mProfileNameText.setEnabled(enabled);
    // The colour is set explicitly on top of setEnabled, so the disabled look does not depend on
    // the text's colour state list.
    mProfileNameText.setTextColor(enabled ? ContextCompat.getColor(context, R.color.TEXT_COLOR_PRIMARY) : ContextCompat.getColor(context, R.color.TEXT_COLOR_DISABLED));
  }

  /**
   * @return the name of the profile the preference represents
   */
  public String getProfileName() {
    return mProfileName;
  }
}
