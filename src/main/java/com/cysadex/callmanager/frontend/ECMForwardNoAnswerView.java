package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * View that represents the "Forward on no answer" setting in the ECM tab.
 * Refers to ecm_forward_no_answer.xml
 */
public class ECMForwardNoAnswerView extends LinearLayout {
  private static final Logger log = new Logger(ECMForwardNoAnswerView.class);

  private final TextView mTitle;
  private final CheckBox mCheckbox;

  /**
   * The context and attributes set in the XML get passed in
   */
  public ECMForwardNoAnswerView(final Context context, AttributeSet attrs) {
    super(context, attrs);

    // This is a custom component in XML - these are required for inflation
    View root = LayoutInflater.from(context).inflate(R.layout.ecm_forward_no_answer, this, true);
    mTitle = (TextView) root.findViewById(R.id.forward_no_answer_title);
    mCheckbox = (CheckBox) root.findViewById(R.id.forward_no_answer_checkbox);

    // The listener sits on the whole row. The extra carries the value the checkbox will have after
    // the toggle, which is the negation of its current state.
    setOnClickListener(view -> {
      log.user("Toggle 'Forward on no answer' checkbox to: ", !mCheckbox.isChecked());
      // Send broadcast indicating forward on no answer function has been changed.
      Intent intent = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.USER_CHANGED_CALL_MANAGER")
          .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.EcmForwardNoAnswer", !mCheckbox.isChecked());

      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

      // LocalBroadcastManager delivers asynchronously on the main thread, so this toggle happens
      // before the receiver runs. The receiver's updateUI later re-applies the stored value.
      mCheckbox.toggle();
    });
  }

  /**
   * @param checked whether the forward on no answer setting is currently on
   */
  public void setChecked(boolean checked) {
    mCheckbox.setChecked(checked);
  }

  /**
   * Ensure that the enabled state gets applied to both the TextView and the CheckBox
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    mCheckbox.setEnabled(enabled);
    // The single-argument setTextAppearance needs API level 23 or later.
    mTitle.setTextAppearance(enabled ? R.style.CP_RowText_Large : R.style.CP_RowText_Large_Disabled);
  }
}
