/*
 * A compound password field that wraps an AutoFillEditText with show, hide and clear buttons,
 * exactly one of which is visible at a time. Every constructor calls init, which inflates the
 * layout and starts in hide mode. Hide mode masks the text and offers show. Show mode reveals the
 * text and offers hide. Clear mode follows an autofill, keeps the text masked and offers only the
 * X button. A text watcher puts the field back into hide mode whenever its text becomes empty.
 */
package com.cysadex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

public class PasswordBox extends RelativeLayout implements  AutoFillEditText.AutoFillListener
{
  private AutoFillEditText password;
  private ImageButton buttonHide, buttonShow, buttonClear;

  private static final Logger log = new Logger(PasswordBox.class);

  public PasswordBox(Context context)
  {
    super(context);
    init();
  }

  public PasswordBox(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public PasswordBox(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  public PasswordBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init()
  {
    // The layout is inflated without attaching, so it is added as a child only at the end, after
    // the buttons are found and hideMode has set their visibility.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.password_box, this, false);
    password = view.findViewById(R.id.password);
    // The watcher is kept in a field so that changeInputType can detach and reattach this same
    // instance.
    passwordChangedWatcher = new PasswordChangedWatcher();
    password.addTextChangedListener(passwordChangedWatcher);
    password.setAutoFillListener(this);
    buttonHide = view.findViewById(R.id.button_hide);
    buttonHide.setOnClickListener(v -> {
      hideMode();
      log.i("User clicked to hide their password");
    });
    buttonShow = view.findViewById(R.id.button_show);
    buttonShow.setOnClickListener(v -> {
      showMode();
      log.i("User clicked to show their password");
    });
    buttonClear = view.findViewById(R.id.button_clear);
    buttonClear.setOnClickListener(v -> {
      // Emptying the text fires the watcher, which switches back to hide mode.
      password.setText("");
      log.i("User cleared the password field using X button");
    });
    hideMode();
    addView(view);
  }

  @Override
  public void onAutoFilled() {
    // After an autofill the field stays masked and only the X button is visible, so the filled
    // text cannot be revealed, only cleared.
    clearMode();
    log.i("Google auto filled the password field");
  }

  public void hideMode()
  {
    changeInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Changing a TextView's input type to a password variation resets its typeface, so the font is
    // applied again after each mode change.
    setPasswordFieldFont();
    buttonShow.setVisibility(View.VISIBLE);
    buttonHide.setVisibility(View.GONE);
    buttonClear.setVisibility(View.GONE);
  }

  public void showMode()
  {
    changeInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    setPasswordFieldFont();
    buttonShow.setVisibility(View.GONE);
    buttonHide.setVisibility(View.VISIBLE);
    buttonClear.setVisibility(View.GONE);
  }

  public void clearMode()
  {
    // Unlike changeInputType, this path keeps the text watcher attached while it changes the input
    // type.
    int position = password.getSelectionStart();
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setSelection(position);
    setPasswordFieldFont();
    buttonShow.setVisibility(View.GONE);
    buttonHide.setVisibility(View.GONE);
    buttonClear.setVisibility(View.VISIBLE);
  }

  public EditText getPassword()
  {
    return password;
  }

  private void setPasswordFieldFont()
  {
    try
    {
      Typeface font = ResourcesCompat.getFont(getContext(), R.font.lato);
      password.setTypeface(font);
    }
    catch (Resources.NotFoundException e)
    {
      log.d(e);
    }
  }

  private void changeInputType(int type)
  {
    // Setting the input type can move the cursor, so the position is saved and restored. The
    // watcher is detached meanwhile so that a text-change callback during the swap cannot call
    // hideMode again.
    int position = password.getSelectionStart();
    password.removeTextChangedListener(passwordChangedWatcher);
    password.setInputType(type);
    password.setSelection(position);
    password.addTextChangedListener(passwordChangedWatcher);
  }

  private class PasswordChangedWatcher implements TextWatcher
  {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
      // Only an empty result matters, and an empty result returns to hide mode from either show or
      // clear mode.
      if(charSequence.toString().isEmpty())
      {
        hideMode();
      }

    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }
  }

  private PasswordChangedWatcher passwordChangedWatcher;
}
