/*
 * A clickable row holding a radio button, label and icon for one call manager profile, with the
 * label, icon and profile name read from XML attributes. A tap does not check the radio button
 * itself. When the row is enabled, a tap sends a local USER_CHANGED_CALL_MANAGER broadcast
 * carrying the profile name, which BCMFragment's receiver handles, and logs an analytics event;
 * when disabled, it only shows a toast. The checked state is set from outside through setSelected.
 */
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
 * This class contains a {@code RadioButton} that displays a status of a Call Manager.
 */
public class CallManagerStatusRow extends LinearLayout implements View.OnClickListener
{
  private static final Logger log = new Logger(CallManagerStatusRow.class);

  private final RadioButton mRadioButton;
  private final TextView mProfileNameText;
  private final String mProfileName;
  private final ImageView mIcon;

  private final Context context;

  public CallManagerStatusRow(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    this.context = context;

    LayoutInflater inflater = LayoutInflater.from(context);
    View root = inflater.inflate(R.layout.call_manager_status_row, this, true);
    mProfileNameText = (TextView)root.findViewById(R.id.call_manager_status_text);
    mRadioButton = (RadioButton)root.findViewById(R.id.call_manager_status_radio_button);
    mIcon = (ImageView) root.findViewById(R.id.call_manager_icon);

    // The indexes are positions within the CallManagerRadioItem styleable. Text and icon fall back
    // to defaults when absent, but the profile name is null if its attribute is missing.
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallManagerRadioItem);
    try
    {
      // Retrieve attributes from XML
      int text = a.getResourceId(2, R.string.call_manager_profile_available);
      mProfileNameText.setText(text);
      int icon = a.getResourceId(0, R.drawable.cm_available);
      mIcon.setImageResource(icon);
      // The name must match a BCMFragment.BCMRadioButton constant, since the receiver converts it
      // with valueOf; a null name is ignored there.
      mProfileName = a.getString(1);

      // Set up such that a click on the row anywhere will trigger the radio button click
      View row = findViewById(R.id.call_manager_status_row);
      row.setClickable(true);
      row.setOnClickListener(this);
    }
    finally
    {
      // release the TypedArray so that it can be reused.
      a.recycle();
    }
  }

  @Override public void onClick(View view)
  {
    // If we are in UCF/FMFM, only allow selection when we have a forwarding number.
    if (mRadioButton.isEnabled())
    {
      log.user("Selected profile: ", mProfileName);
      Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER").putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CallManagerProfileName", mProfileName);
      // LocalBroadcastManager delivers only to receivers registered in this process, so the choice
      // takes effect only while BCMFragment is resumed and its receiver is registered.
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      AnalyticsAgent.logEvent("Call Manager change",
                              "Call Manager status",
                              mProfileName);
    }
    else
    {
      log.user("Ignore click on disabled row");
      new ToastDisplayer(context).showToast(R.string.call_manager_forwarding_number_required, Toast.LENGTH_LONG);
    }
  }

  @Override public void setSelected(boolean selected)
  {
    // Only the radio button is checked or unchecked; the row's own View selected state is not
    // changed.
    mRadioButton.setChecked(selected);
  }

  @Override public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // The radio button's enabled flag is what onClick checks, so disabling the row also blocks
    // selection.
    mRadioButton.setEnabled(enabled);
    mProfileNameText.setEnabled(enabled);
    mProfileNameText.setTextColor(enabled ? ContextCompat.getColor(context, R.color.TEXT_COLOR_PRIMARY)
                                  : ContextCompat.getColor(context, R.color.TEXT_COLOR_DISABLED));
  }

  public String getProfileName()
  {
    return mProfileName;
  }
}
