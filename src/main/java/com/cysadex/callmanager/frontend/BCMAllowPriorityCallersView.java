/*
 * A row with a title and a checkbox whose checked state controls the priority callers list beside
 * it. A tap anywhere on the row, or a call to setChecked, changes the checkbox and then enables
 * the sibling list view exactly when the box is checked. setEnabled greys out the row's own
 * checkbox and title.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * This class contains an editable field for the user to decide if the Priority Caller List is checked or not
 */
public class BCMAllowPriorityCallersView extends LinearLayout implements View.OnClickListener
{
  private static final Logger log = new Logger(BCMAllowPriorityCallersView.class);

  private final TextView mTitle;
  private final CheckBox mCheckbox;

  public BCMAllowPriorityCallersView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot true, the layout's children are added to this view, and the returned root
    // is this view itself.
    View root = inflater.inflate(R.layout.bcm_allow_priority_callers, this, true);

    mTitle = (TextView)root.findViewById(R.id.bcm_allow_priority_callers_title);
    mCheckbox = (CheckBox)root.findViewById(R.id.bcm_allow_priority_callers_checkbox);

    setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    log.d("Toggling checkbox");
    mCheckbox.toggle();

    adjustSiblings();
  }

  /**
   * The parent must contain a view with the priority callers list id, since the lookup result is
   * used without a check.
   */
  void adjustSiblings()
  {
    // Enable or disable the Priority Callers list contents to reflect whether the checkbox is checked.
    View list = ((ViewGroup)getParent()).findViewById(R.id.bcm_priority_callers_list);
    list.setEnabled(mCheckbox.isChecked());
  }

  public void setChecked(boolean value)
  {
    mCheckbox.setChecked(value);
    adjustSiblings();
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    mCheckbox.setEnabled(enabled);
    mTitle.setTextAppearance(enabled ? R.style.CP_RowText_Large : R.style.CP_RowText_Large_Disabled);
  }
}
