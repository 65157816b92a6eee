/*
 * Runs a dialpad screen. Twelve key views send synthetic key events into the number field, and
 * that field's text watcher drives the Add and Delete buttons, cursor hiding and red colouring of
 * native-only numbers. Calls go through callHelper with one request code, and onActivityResult
 * either re-enables the Call button or backs out of the host. onCreate must run first because it
 * captures the host intent and its data, which onCreateView and onActivityCreated then use to tear
 * down after an immediate call or to pre-fill a tel number. Key tones play only when the system
 * setting read in onResume is on and a ToneGenerator was created; onDestroy releases it.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.autofit.et.lib.AutoFitEditText;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.DTMFToneTranslator;
import com.cysadex.call.OutgoingType;
import com.cysadex.common.Banana;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;
import com.cysadex.settings.CallingModeCosOption;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

public class DialerFragment extends LoggedInFragment
{
  /**
   * Resolved from Koin when the fragment is constructed and used only to format the source number
   * in updateCTDSource; the voicemail long press fetches its own PhoneNumbers instance.
   */
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  /**
   * Host activity intent captured in onCreate; onCreateView reads and removes its immediate-call
   * extra, so those steps depend on onCreate having run first.
   */
  private Intent intent;
  /**
   * Re-read on every onResume from the system setting, defaulting to true when the setting is
   * missing.
   */
  private boolean mPlayDtmf;

  /**
   * Stays null when TONES is blocked or construction throws, so each use and the release in
   * onDestroy check for null.
   */
  private ToneGenerator mToneGenerator;
  @BindView(R.id.dialer_target_number) AutoFitEditText mDialedNumberView;
  private TextView mSourceTextView;

  private DisplayMetrics mDisplayMetrics;

  private View mAddButton;
  private View mCallButton;
  private View mDeleteButton;

  /**
   * Intent URI as read in onCreate; the field keeps it even after intent.setData(null) is called.
   */
  private Uri data;

  private static final Logger log = new Logger(DialerFragment.class);

  /**
   * Built in onCreate with the parent activity as its Koin parameter, so no call can be started
   * before onCreate.
   */
  private CallHelper callHelper;

  /**
   * Passed with every startCallForResult so onActivityResult can recognise the call activity's
   * return.
   */
  private static final int MAKE_CALL_ACTIVITY_REQUEST_CODE = 1;

  /**
   * Hides the cursor only when the caret is collapsed at the end. For example, length 5 with
   * selection 5..5 hides it, while selection 2..2 after a tap leaves it alone. It never shows the
   * cursor; the click and long-click listeners do that.
   */
  private void updateCursorVisibility()
  {
    int length = mDialedNumberView.length();
    log.d("UpdatedCursorVisibility length=", length,
          " start=", mDialedNumberView.getSelectionStart(),
          " end=", mDialedNumberView.getSelectionEnd());
    if ((length == mDialedNumberView.getSelectionStart()) &&
        (length == mDialedNumberView.getSelectionEnd()))
    {
      mDialedNumberView.setCursorVisible(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    setRetainInstance(true);
    // The lambda defers building the parameters until Koin creates CallHelper, handing it the
    // parent activity.
    callHelper = KoinJavaComponent.<CallHelper>get(CallHelper.class, null,
                                                   () -> DefinitionParametersKt.parametersOf(parent));

    intent = parent.getIntent();

    data = intent.getData();

    // The immediate call needs both a data URI and the extra set to true. For "tel:123",
    // getSchemeSpecificPart gives "123". Clearing the intent's data stops a later reader of the
    // same intent from seeing the number again.
    if ((data != null) &&
        (intent.getBooleanExtra("make_immediate_call", false) == true))
    {
      String number = data.getSchemeSpecificPart();
      intent.setData(null);
      log.i("Making immediate call to " + number);
      callHelper.startCallForResult(number, null, TabEnum.DIALER.name(), false, this, MAKE_CALL_ACTIVITY_REQUEST_CODE);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // Clears every item, including those inflated in onCreateOptionsMenu, before the superclass
    // prepare runs.
    menu.clear();
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // Handle an immediate call separately from the dialler
    // Remove the "make_immediate_call" extra from the intent, and close
    // and finish the activity. The call is made in onCreate above.
    if (intent.getBooleanExtra("make_immediate_call", false) == true)
    {
      // Removing the extra means the next onCreateView on the same intent builds a normal dialer
      // instead of tearing down again. The view is still inflated below because onActivityCreated
      // and onResume dereference the buttons.
      intent.removeExtra("make_immediate_call");
      parent.getSupportFragmentManager().beginTransaction().remove(this).commit();
      parent.finish();
    }

    View rootView = inflater.inflate(R.layout.dialer_activity, container, false);

    ButterKnife.bind(this, rootView);

    // Find the views
    mSourceTextView = rootView.findViewById(R.id.dialer_source_number);

    // Lower bound for the auto-fit shrinking as the typed number grows longer.
    mDialedNumberView.setMinTextSize(60);
    // Typed keys and the synthetic events from keyPressed are both interpreted through this
    // listener, which decides which characters land in the field.
    mDialedNumberView.setKeyListener(DialerKeyListener.getInstance());

    mDialedNumberView.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      // Fires on every change, including setText from last-number recall, long-press delete and
      // intent pre-fill, so button state, cursor and colour always follow the current text.
      @Override
      public void afterTextChanged(Editable s)
      {
        updateButtonEnabledness();
        updateCursorVisibility();

        checkEmergencyNumber(s.toString());
      }
    });

    // Brings the cursor back after updateCursorVisibility hid it at the end of the text.
    mDialedNumberView.setOnClickListener((view) -> mDialedNumberView.setCursorVisible(true));
    mDialedNumberView.setOnLongClickListener((view) -> {
      // Show the cursor but leave the long click unconsumed
      mDialedNumberView.setCursorVisible(true);
      return false;
    });

    mAddButton = rootView.findViewById(R.id.ctd_add);
    mCallButton = rootView.findViewById(R.id.ctd_call);
    mDeleteButton = rootView.findViewById(R.id.ctd_delete);
    View zeroButton = rootView.findViewById(R.id.ctd_0);
    View oneButton = rootView.findViewById(R.id.ctd_1);


    // Make sure we resize the voicemail icon to fit the button
    mDisplayMetrics = new DisplayMetrics();
    // The metrics must be filled before setupButton(1, ...) runs, because the voicemail icon size
    // is derived from heightPixels.
    parent.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    setupButton(1,  oneButton,                                   R.string.dialer_1_button_number,    R.string.dialer_1_button_text);
    setupButton(2,  rootView.findViewById(R.id.ctd_2),  R.string.dialer_2_button_number,    R.string.dialer_2_button_text);
    setupButton(3,  rootView.findViewById(R.id.ctd_3),  R.string.dialer_3_button_number,    R.string.dialer_3_button_text);
    setupButton(4,  rootView.findViewById(R.id.ctd_4),  R.string.dialer_4_button_number,    R.string.dialer_4_button_text);
    setupButton(5,  rootView.findViewById(R.id.ctd_5),  R.string.dialer_5_button_number,    R.string.dialer_5_button_text);
    setupButton(6,  rootView.findViewById(R.id.ctd_6),  R.string.dialer_6_button_number,    R.string.dialer_6_button_text);
    setupButton(7,  rootView.findViewById(R.id.ctd_7),  R.string.dialer_7_button_number,    R.string.dialer_7_button_text);
    setupButton(8,  rootView.findViewById(R.id.ctd_8),  R.string.dialer_8_button_number,    R.string.dialer_8_button_text);
    setupButton(9,  rootView.findViewById(R.id.ctd_9),  R.string.dialer_9_button_number,    R.string.dialer_9_button_text);
    setupButton(0,  zeroButton,                                   R.string.dialer_0_button_number,    R.string.dialer_0_button_text);
    // The index doubles as a key offset in NumberOnClickListener. KEYCODE_0 + 10 equals
    // KEYCODE_STAR and KEYCODE_0 + 11 equals KEYCODE_POUND, so indices 10 and 11 type * and #.
    setupButton(10, rootView.findViewById(R.id.ctd_star), R.string.dialer_star_button_number, R.string.dialer_star_button_text);
    setupButton(11, rootView.findViewById(R.id.ctd_hash), R.string.dialer_hash_button_number, R.string.dialer_hash_button_text);

    // With the field still empty, Add and Delete start hidden and disabled.
    updateButtonEnabledness();
    // Returning true consumes the long press, so only "+" is typed and the click's 0 is not also
    // entered.
    zeroButton.setOnLongClickListener( (v) ->
                                     {
                                       log.user("Long press 0 button (+)");
                                       keyPressed(v, KeyEvent.KEYCODE_PLUS);
                                       return true;
                                     } );

    // Add and Call stay disabled until onActivityCreated enables them.
    mAddButton.setEnabled(false);
    mAddButton.setOnClickListener( (v) ->
                                 {
                                   log.user("Press Add button with number ", mDialedNumberView.getText());
                                   // An empty field makes Add a no-op apart from the log line.
                                   if (mDialedNumberView.length() != 0)
                                   {
                                     log.d("new contact details to add");
                                     // Take haptic feedback from button
                                     v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                     try
                                     {
                                       // The -1 and null are passed as they stand; an
                                       // AccountException is handed back to the parent activity
                                       // through e.handle.
                                       contactsInterface.getHelper().handleAddToContactPressed(parent,
                                                                                               mDialedNumberView.getText().toString(),
                                                                                               -1,
                                                                                               null,
                                                                                               accountInterface);
                                     }
                                     catch (AccountException e)
                                     {
                                       log.i("Account error");
                                       e.handle(parent);
                                     }
                                   }
                                 } );

    mCallButton.setEnabled(false);
    mCallButton.setOnClickListener( (v) ->
                                  {
                                    // A non-empty field starts a call. An empty field instead
                                    // recalls the string stored under "last target number", or ""
                                    // if none is stored, and puts the caret at its end.
                                    if (mDialedNumberView.length() != 0)
                                    {
                                      String number = mDialedNumberView.getText().toString();
                                      log.user("Press Call button, call target: ", number);
                                      // Take haptic feedback from button
                                      v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                      AnalyticsAgent.logEvent("Dialer make call");
                                      callHelper.startCallForResult(number, null, TabEnum.DIALER.name(), false, this, MAKE_CALL_ACTIVITY_REQUEST_CODE);
                                      // Once we have started a call, disable the call button
                                      // we will enable it when we are done with the call
                                      v.setEnabled(false);
                                    }
                                    else
                                    {
                                      String savedNumber = CommonPreferences.getString("last target number", "");
                                      log.user("Press Call button, display target: ", savedNumber);
                                      AnalyticsAgent.logEvent("Dialer show last number");
                                      mDialedNumberView.setText(savedNumber);
                                      mDialedNumberView.setSelection(mDialedNumberView.length());
                                      // Clears any pressed state left on Delete, for the same
                                      // reason as in NumberOnClickListener.
                                      mDeleteButton.setPressed(false);
                                    }
                                  } );

    mDeleteButton.setOnClickListener( (v) ->
                                    {
                                      log.user("Press Delete button");
                                      // KEYCODE_DEL through onKeyDown removes the character before
                                      // the caret, or the selected text.
                                      keyPressed(v, KeyEvent.KEYCODE_DEL);
                                    } );

    mDeleteButton.setOnLongClickListener( (v) ->
                                        {
                                          log.user("Long press Delete button");
                                          // Clearing the text fires the watcher, which hides Add
                                          // and Delete again.
                                          mDialedNumberView.setText("");
                                          return true;
                                        } );

    rootView.findViewById(R.id.ctd_star).setOnLongClickListener( (v) ->
                                                               {
                                                                 log.user("Long press * button (,)");
                                                                 // Long press on * types a comma and long press on #
                                                                 // types a semicolon; each returns true so the plain
                                                                 // * or # is not also typed.
                                                                 keyPressed(v, KeyEvent.KEYCODE_COMMA);
                                                                 return true;
                                                               } );

    rootView.findViewById(R.id.ctd_hash).setOnLongClickListener( (v) ->
                                                               {
                                                                 log.user("Long press # button (;)");
                                                                 keyPressed(v, KeyEvent.KEYCODE_SEMICOLON);
                                                                 return true;
                                                               } );

    oneButton.setOnLongClickListener( (v) ->
                                    {
                                      String vm_num = getVmNumber();
                                      if (Strings.isEmpty(vm_num))
                                      {
                                        // Returning false leaves the long press unconsumed when
                                        // there is no voicemail number.
                                        return false;
                                      }
                                      else
                                      {
                                        log.user("Long press Voicemail button");
                                        // Take haptic feedback from button
                                        mCallButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                        AnalyticsAgent.logEvent("Dialer call VM");
                                        // The voicemail number is converted to E.164 before
                                        // dialling. The Call button, not the 1 key, is disabled,
                                        // because onActivityResult and onResume only re-enable the
                                        // Call button.
                                        callHelper.startCallForResult(KoinJavaComponent.get(PhoneNumbers.class).formatNumberAsE164(vm_num),
                                                              null,
                                                              TabEnum.DIALER.name(),
                                                              false,
                                                              this,
                                                              MAKE_CALL_ACTIVITY_REQUEST_CODE);
                                        // Once we have started a call, disable the call button
                                        // we will enable it when we are done with the call
                                        mCallButton.setEnabled(false);
                                        return true;
                                      }
                                    } );

    return rootView;
  }

  private String getVmNumber()
  {
    // An empty value means the 1 key gets no voicemail icon and its long press does nothing.
    return Constants.getString("access number");
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Both buttons are enabled here once the activity exists, after onCreateView had disabled
    // them.
    mCallButton.setEnabled(true);
    mAddButton.setEnabled(true);

    if (!Banana.blocked(Banana.Peel.TONES))
    {
      try
      {
        // Volume 100 is the top of ToneGenerator's 0 to 100 range on the DTMF stream. Construction
        // can throw, and a null generator simply turns key tones off.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
      }
      catch (RuntimeException e)
      {
        log.exception("Failed to get a tone generator", e);
        mToneGenerator = null;
      }
    }

    // Pre-fills only for a tel: URI and only when the field is empty, so text kept by the retained
    // instance is not overwritten. For example, "tel:123" places "123" with the caret at its end.
    if ((data != null) &&
        ("tel".equals(data.getScheme())) &&
        (mDialedNumberView.length() == 0))
    {
      String number = data.getSchemeSpecificPart();
      log.i("Dialer pre-populated with number from intent " + number);
      mDialedNumberView.setText(number);
      mDialedNumberView.setSelection(mDialedNumberView.length());
      updateButtonEnabledness();
      intent.setData(null);
    }
  }

  /**
   * Sends only an ACTION_DOWN event into the field's onKeyDown, so the field's key listener
   * inserts or deletes exactly as for a hardware key press.
   */
  private void keyPressed(View view, int keyCode)
  {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    mDialedNumberView.onKeyDown(keyCode, event);
  }

  /**
   * Maps a key index to a key code and, when tones are on, a DTMF tone of 100 ms.
   */
  private class NumberOnClickListener implements android.view.View.OnClickListener
  {
    private final int mNumber;

    private NumberOnClickListener(int number)
    {
      mNumber = number;
    }

    @Override
    public void onClick(View view)
    {
      log.user("Press ", mNumber, " button");
      keyPressed(view, KeyEvent.KEYCODE_0 + mNumber);

      // stopTone anything since the delete button could be down and in
      // auto-repeat mode
      mDeleteButton.setPressed(false);

      // Tones need both the system setting read in onResume and a generator that was created
      // successfully.
      if (mPlayDtmf && mToneGenerator != null)
      {
        int keyTag = DTMFToneTranslator.digitToToneType(mNumber);
        mToneGenerator.startTone(keyTag, 100);
      }
    }
  }

  /**
   * Sets the source line to the subscriber's formatted number and outgoing route. It does nothing
   * while accountInterface or the outgoing type is null, and it runs from both onResume and
   * onServiceConnected.
   */
  private void updateCTDSource()
  {
    log.d("updateCTDSource");
    if (accountInterface != null)
    {
      try
      {
        OutgoingType outgoingType = accountInterface.getOutgoingType();
        if (outgoingType != null)
        {
          String cp_username = KoinJavaComponent.<SipStore>get(SipStore.class).getCPUsername();
          String displayNumber = phoneNumbers.formatNumberToDisplay(cp_username);

          // Only the label changes here: for a native-voice subscriber on MOBILE, the local
          // outgoingType is swapped to VOIP before building the text.
          if (CallingModeCosOption.Companion.getForSubscriber(accountInterface).getSupportsNativeVoice() &&
              (outgoingType == OutgoingType.MOBILE))
          {
            log.v("Doing cellular calling and using default behaviour so update dialer text");
            // It is slightly nicer to display "via Wi-Fi" rather than
            // "via cellular" when doing cellular calling and using the default
            // "cellular if available" option.
            outgoingType = OutgoingType.VOIP;
            mSourceTextView.setText(outgoingType.getDialerName(parent, displayNumber));
          }
          else
          {
            // Just use the default behaviour for all other calling types
            mSourceTextView.setText(outgoingType.getDialerName(parent, displayNumber));
          }
        }
      }
      catch (AccountException e)
      {
        e.handle(parent);
      }
    }
  }

  /**
   * Add and Delete both follow whether the field has text. The Call button is left untouched, so
   * with an empty field it can still recall the last number. INVISIBLE rather than GONE keeps each
   * button's space in the layout.
   */
  private void updateButtonEnabledness()
  {
    boolean enabled = mDialedNumberView.length() > 0;

    // Make sure to hide/show the /disable/enable the buttons - if you do one
    // but not the other it looks like crap
    mAddButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    mAddButton.setEnabled(enabled);

    mDeleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    mDeleteButton.setEnabled(enabled);
  }

  @Override
  public void onResume()
  {
    try
    {
      // The tone setting counts as on only when it equals 1.
      mPlayDtmf = Settings.System.getInt(
          parent.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING) == 1;
    }
    catch (Settings.SettingNotFoundException e)
    {
      mPlayDtmf = true;
    }

    // Re-enables Call on every resume, in case a call started earlier never reported a result.
    mCallButton.setEnabled(true);

    updateCTDSource();
    super.onResume();
    // Runs after super.onResume so the cursor state matches the text the field has on return.
    updateCursorVisibility();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);
    // Refreshes the source line once the service binding gives the superclass a chance to provide
    // account details.
    updateCTDSource();
  }

  /**
   * Setup the different buttons (including voicemail)
   */
  private void setupButton(int number, View root, int integerResourceId, int letterResourceId)
  {
    // Each label is optional in a key's layout; a missing view is skipped.
    TextView tv = root.findViewById(R.id.ctd_button_number);
    if (tv != null)
    {
      tv.setText(getString(integerResourceId));
    }

    tv = root.findViewById(R.id.ctd_button_text);
    if (tv != null)
    {
      tv.setText(getString(letterResourceId));
    }

    // Only key 1 draws the voicemail glyph. With heightPixels 2000, percentSize is 30, gridSize is
    // 3.0 and circleSize is 13.5. The width is then (int)(67.5 + 3) + 1 = 71 and the height is 30.
    if (number == 1)
    {
      ImageView voicemailIconView = root.findViewById(R.id.vm_icon);

      if (Strings.isEmpty(getVmNumber()))
      {
        log.i("no vm number - hide icon");
        voicemailIconView.setVisibility(View.GONE);
      }
      else
      {
        int percentSize = (int)(mDisplayMetrics.heightPixels * 0.015);
        // Stroke width is a tenth of the icon height
        float gridSize = percentSize / 10.0f;
        // Circle diameter is what is left of the height after one stroke width
        float circleSize = (percentSize - gridSize) / 2;
        float totalLength = 5 * circleSize;

        int width = (int)(totalLength + gridSize) + 1;
        int height = percentSize;

        log.i("width ", width,
              " height ", height);

        Bitmap vmBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas vmCanvas = new Canvas(vmBitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int textColor = ContextCompat.getColor(parent, R.color.TEXT_COLOR_SECONDARY);
        mPaint.setColor(textColor);

        mPaint.setStrokeWidth(gridSize);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeJoin(Paint.Join.BEVEL);

        float leftEdge = gridSize/2;
        // We actually draw from the center of the stroke so move the rectangle to make sure it is fully in the bitmap
        float topEdge = leftEdge;
        float bottomEdge = topEdge + circleSize * 2;
        // 3 circle sizes in from the left
        float innerLeftEdge = leftEdge + 3 * circleSize;
        float rightEdge = leftEdge + circleSize * 5;

        // The left box uses bottomEdge as its right edge because leftEdge equals topEdge, giving a
        // square. With the numbers above, the circles span 1.5 to 28.5 and 42 to 69, and the
        // joining line runs from 15 to 55.5 at y 28.5.
        vmCanvas.drawOval(new RectF(leftEdge, topEdge, bottomEdge, bottomEdge), mPaint);
        vmCanvas.drawOval(new RectF(innerLeftEdge, topEdge, rightEdge, bottomEdge), mPaint);
        // center line
        vmCanvas.drawLine(leftEdge + circleSize * 1, bottomEdge, leftEdge + circleSize * 4, bottomEdge, mPaint);
        voicemailIconView.setImageBitmap(vmBitmap);
      }
    }

    // Set the click listeners on the buttons themselves
    root.setOnClickListener(new NumberOnClickListener(number));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
  {
    log.d("Creating menu bar");
    menuInflater.inflate(R.menu.dialer_activity_menu, menu);
  }

  @Override
  public void onDestroy()
  {
    // Frees the generator's native resources; it may already be null if tones were blocked or
    // creation failed.
    if (mToneGenerator != null)
    {
      mToneGenerator.release();
      mToneGenerator = null;
    }
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Result code 1 keeps the dialer and re-enables Call. Any other result for this request backs
    // out of the host through onBackPressed. The superclass still receives every result
    // afterwards.
    if (requestCode == MAKE_CALL_ACTIVITY_REQUEST_CODE)
    {
      // Resuming from make call activity
      if (resultCode == 1)
      {
        mCallButton.setEnabled(true);
      }
      else
      {
        log.d("Call completed so exiting DialerFragment");
        parent.onBackPressed();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Check if the destination number is a number that should be called
   * using native dialler.
   * If so, change text to red to warn user. Otherwise, ensure text is
   * standard colour.
   */
  private void checkEmergencyNumber(String number)
  {
    // Runs on every text change, so the normal colour comes back as soon as the text stops
    // matching a native-only number.
    if (CallHelper.isNativeOnlyNumber(number))
    {
      log.i("Currently entered number ", number, " to be called using native dialler - turn red");
      mDialedNumberView.setTextColor(ContextCompat.getColor(parent, R.color.ctd_target_text_native_number));
    }
    else
    {
      mDialedNumberView.setTextColor(ContextCompat.getColor(parent, R.color.ctd_target_text));
    }
  }
}
