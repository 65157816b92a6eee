/*
 * Runs the chat sign-in screen, which either shows an address and password form or, in CommPortal
 * provisioning mode, hides the form and signs in automatically unless the user has signed out. A
 * sign-in is started by sending a LOGIN intent to AppService, and a progress dialog is shown while
 * it runs. The result comes back as a local broadcast to LoginResultReceiver, which is registered
 * only between onResume and onPause. On success the chat tab opens and the activity finishes; on
 * failure an error dialog built from the result replaces the progress dialog. Entered values
 * persist through Constants under "im_address", "im_password" and "remember password".
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.util.PasswordBox;

import org.koin.java.KoinJavaComponent;

public class IMChatSignInFragment extends LoggedInFragment
{
  private static final Logger log = new Logger(IMChatSignInFragment.class);

  /**
   * Set from getActivity() in onCreate and used later to start AppService for sign-in.
   */
  private Context context;

  private PasswordBox mPassword;
  private CheckBox mRememberPassword;
  private Button mLoginButton;
  private TextView mSigIn;
  private EditText mChatAddress;
  private Toolbar mToolbar;
  private ImageView mChatDisabledImage;
  private ImageView mChatIcon;

  /**
   * Created once in onCreate; it only receives results while registered, which is from onResume
   * until onPause.
   */
  private LoginResultReceiver loginResultReceiver;
  private PPSData mPpsData;
  /**
   * True only when PPS data exists and enforces the domain. When true, doLogin appends the
   * configured domain to addresses without '@', and the address field leaves out the email-address
   * input variation.
   */
  private boolean imEnforceDomain;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    context = getActivity();

    mPpsData = KoinJavaComponent.get(SipStore.class).getPPSData();
    imEnforceDomain = ((mPpsData != null) && (mPpsData.imEnforceDomain));

    loginResultReceiver = new LoginResultReceiver();

    setHasOptionsMenu(true);
    // The default false means a fresh install counts as not signed out, so CommPortal mode signs
    // in as soon as the fragment is created.
    boolean signedOut = Constants.getBoolean("signed out", false);
    if(IMHelper.isCommPortalProvisioningMethod() &&
              !signedOut)
    {
      // We are not currently signed out of IM and are using CommPortal method
      // Start SignIn Animation right now
      showSignInProgressDialog();
      // The "user driven login" extra is false here and true in doLogin, so AppService can tell an
      // automatic sign-in from one the user started.
      Intent intent = new Intent(context, AppService.class)
        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGIN")
        .putExtra("user driven login", false);
      context.startService(intent);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.login, container, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState)
  {
    super.onViewCreated(v, savedInstanceState);
    mLoginButton = v.findViewById(R.id.submit_button);
    mChatAddress = v.findViewById(R.id.number_entry_box);
    mPassword = v.findViewById(R.id.password_entry_box);
    mRememberPassword = v.findViewById(R.id.rememberPassword);
    mSigIn = v.findViewById(R.id.enable_chat_and_sms);
    mChatDisabledImage = v.findViewById(R.id.chat_disabled_image);
    mChatIcon = v.findViewById(R.id.sign_in_chat_icon);

    // Hide the toolbar on this screen
    mToolbar = (Toolbar) getActivity().findViewById(R.id.login_toolbar);
    mToolbar.setVisibility(View.GONE);

    // The checkbox writes its state to the "remember password" preference at once, and that
    // preference decides below whether the saved password is filled in.
    mRememberPassword.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean rememberPassword = mRememberPassword.isChecked();

        log.user("Remember password checkbox ", (rememberPassword) ? "checked" : "not checked");
        Constants.putBoolean("remember password", rememberPassword);
      }
    });

    mLoginButton.setText(ResourceVariants.get(R.string.chat_submit_button));
    mChatIcon.setVisibility(View.VISIBLE);

    mLoginButton.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick(View v) {
        doLogin("Pressed Sign In");
      }
      });

    // In CommPortal mode this text is the only sign-in control left visible, so it starts the same
    // login as the button.
    mSigIn.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View v ) {
        doLogin("Pressed Sign In");
      }
    });

    // Suggestions are turned off for the address. The email variation is added only when the
    // domain is not enforced, since with an enforced domain the user may type just the part before
    // '@'.
    int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    if (!imEnforceDomain)
    {
      inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    mChatAddress.setHint(R.string.chat_address_placeholder);
    mChatAddress.setInputType(inputType);
    mChatAddress.setKeyListener(TextKeyListener.getInstance());
    mChatAddress.addTextChangedListener(new LoginTextWatcher());

    // INVISIBLE hides the form but keeps its layout space. maybeEnableLoginButton still returns
    // true in this mode, so the hidden button stays enabled.
    if (IMHelper.isCommPortalProvisioningMethod(mPpsData))
    {
      mPassword.setVisibility(View.INVISIBLE);
      mChatAddress.setVisibility(View.INVISIBLE);
      mRememberPassword.setVisibility(View.INVISIBLE);
      mLoginButton.setVisibility(View.INVISIBLE);
      mChatDisabledImage.setVisibility(View.VISIBLE);
      mSigIn.setVisibility(View.VISIBLE);
      mChatIcon.setVisibility(View.INVISIBLE);
      
      ImageView splash = v.findViewById(R.id.g_splash);
      splash.setVisibility(View.GONE);

    }

    // Pre-fill the address from the last sign-in attempt
    String currentEntry = Constants.getString("im_address", "");
    mChatAddress.setText(currentEntry);

    // The default true means the first run fills in the stored password and shows the box checked.
    boolean rememberPassword =
                    Constants.getBoolean("remember password", true);
    if (rememberPassword)
    {
        // Pre-fill the password from the last sign-in attempt
        String currentPasswordEntry = Constants.getString("im_password", "");
        mPassword.getPassword().setText(currentPasswordEntry);
    }

    View viewAfterLayout = getView();
    if (viewAfterLayout != null)
    {
      mRememberPassword.setChecked(rememberPassword);
      // Skips the checkbox's animated transition, so the restored checked state appears at once.
      viewAfterLayout.jumpDrawablesToCurrentState();
    }

    // Both entry fields share this watcher type, so any edit re-checks whether the button should
    // be enabled.
    mPassword.getPassword().addTextChangedListener(new LoginTextWatcher());
    maybeEnableLoginButton();

    // The keyboard's Done action signs in like the button. Returning false for other actions
    // leaves them to the default handling.
    mPassword.getPassword().setOnEditorActionListener( new OnEditorActionListener() {
      @Override
      public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        if ( actionId == EditorInfo.IME_ACTION_DONE ) {
          doLogin("Pressed Done, Sign In");
          return true;
        } else {
          return false;
        }
      }
      });
    
    if (!IMHelper.isIntegratedSmsEnabled())
    {
      // Without integrated SMS, use intro text that doesn't mention SMS
      TextView mNumberEntryHintText = v.findViewById(R.id.number_entry_hint);
      mNumberEntryHintText.setText(R.string.chat_intro_text);
    }

    ImageView splash = v.findViewById(R.id.g_splash);
    splash.setVisibility(View.GONE);
    
    // Hides the account-help links and texts of the shared login layout, which this screen does
    // not use.
    int[] buttonIdsToHide = {
        R.id.createAccountLink,
        R.id.forgottenDetailsLink,
        R.id.forgottenDetailsText,
        R.id.phoneHelpdeskLink,
        R.id.resetAccountLink,
        R.id.phoneHelpdeskNoTelephonyText
    };

    for (int buttonId : buttonIdsToHide)
    {
      v.findViewById(buttonId).setVisibility(View.GONE);
        }

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Never leave the saved state empty
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState.isEmpty())
    {
      savedInstanceState.putBoolean("bug:fix", true);
    }
  }

  /**
   * Builds the final address, checks it and either starts the sign-in or shows BadAddressDialog.
   * It returns without feedback if no IMSystem exists yet.
   */
  private void doLogin(String loginType)
  {
    InputMethod.hideSoftInput(getActivity());
    // Only the address is trimmed; the password is used exactly as typed.
    String address = mChatAddress.getText().toString().trim();
    String password = mPassword.getPassword().getText().toString();
    log.user(loginType, ": ", address);


    // The domain is only used when imEnforceDomain is true, and that requires mPpsData to be
    // non-null.
    String domain = "@" + ((mPpsData == null) ? null : mPpsData.imDomain);
    // If this isn't a SIP Address, and we enforce the domain, add the domain
    if ( !address.contains("@") && (imEnforceDomain) )
    {
      address += domain;
    }

    IMSystem imSystem = IMSystemHolder.getIMSystem();
    if (imSystem == null)
    {
      log.e("IMSystem was null when we tried to sign in");
      return;
    }
    if(IMHelper.isCommPortalProvisioningMethod() ||
            ( imSystem.validateLoginAddress(address) &&
          !(imEnforceDomain && !address.endsWith(domain)) ) )
    {
      // In CommPortal mode the fields are hidden, so nothing is stored; otherwise both values are
      // saved, whatever the remember checkbox says, so the form is filled in next time.
      if (!IMHelper.isCommPortalProvisioningMethod())
      {
        Constants.putString("im_password" , password);
        Constants.putString("im_address" , address);
      }
      // Disabled so it cannot be pressed again while the sign-in runs. maybeEnableLoginButton
      // turns it back on after a failure or on resume.
      mLoginButton.setEnabled(false);
      showSignInProgressDialog();
      Intent intent = new Intent(context, AppService.class)
              .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGIN")
              .putExtra("user driven login", true);
      context.startService(intent);
    }
    else
    {
      showPopup(new BadAddressDialog());
    }
  }

  /**
   * Removes any fragment tagged "dialog" in the same transaction that shows the new one, so one
   * such popup is shown at a time. show() commits the transaction.
   */
  private void showPopup(DialogFragment dialogFragment)
  {
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    Fragment prev = fragmentManager.findFragmentByTag("dialog");
    if (prev != null)
    {
      ft.remove(prev);
    }
    dialogFragment.show(ft, "dialog");
  }

  @Override
  public void onDestroy()
  {
    // Only drops the reference; the receiver is unregistered in onPause.
    if (loginResultReceiver != null)
    {
      loginResultReceiver = null;
    }
    
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Registering only while resumed means results sent while paused are not delivered to this
    // fragment.
    if (loginResultReceiver != null)
    {
      loginResultReceiver.register();
    }
    
    // Remove any sign-in progress dialog still showing from before
    if (signInProgressDialog != null)
    {
      log.i("Hide Sign In Progress Dialog");
      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.remove(signInProgressDialog);
      ft.commit();
    }

    maybeEnableLoginButton();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (loginResultReceiver != null)
    {
      loginResultReceiver.unregister();
    }
  }

  /**
   * Only onTextChanged does work, re-checking the button on each edit.
   */
  private class LoginTextWatcher implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      maybeEnableLoginButton();
    }
  }

  /**
   * Enabled in CommPortal mode, otherwise only when both fields are non-empty. For example,
   * address "a" with an empty password leaves the button disabled.
   */
  private void maybeEnableLoginButton()
  {
    boolean enableButton = (IMHelper.isCommPortalProvisioningMethod(mPpsData)) ||
                                   (mChatAddress.getText().length() > 0 &&
                                   mPassword.getPassword().getText().length() > 0);
     mLoginButton.setEnabled(enableButton);
  }

  /**
   * Static, so the fragment framework can recreate it without a fragment instance around it.
   */
  public static class BadAddressDialog extends MaxDialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      Dialog loginErrorDialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.chat_invalid_address)
              .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener()
                              {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                  log.user("Clicked OK after invalid chat address popup");
                                  dialog.dismiss();
                                }
                              }
              )
              .create();
      // Touching outside the dialog dismisses it, as OK does.
      loginErrorDialog.setCanceledOnTouchOutside(true);
      return loginErrorDialog;
    }
  }

  /**
   * Holds the progress dialog shown most recently, so onResume and the result receiver can remove
   * it.
   */
  private SignInProgressDialog signInProgressDialog;

  /**
   * A Dialog which shows that we are signing in to the chat service
   */
  public static class SignInProgressDialog extends MaxDialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getString(R.string.please_wait));
      // It cannot be dismissed by the user, so it stays until code removes it after a result or on
      // resume.
      progressDialog.setCancelable(false);
      return progressDialog;
    }

  }

  private void showSignInProgressDialog()
  {
    log.i("Show Sign In Progress Dialog");
    signInProgressDialog = new SignInProgressDialog();
    showPopup(signInProgressDialog);
  }

  /**
   * Inner, not static, because it reads the fragment's progress dialog and activity and calls
   * maybeEnableLoginButton.
   */
  class LoginResultReceiver extends MaxLocalBroadcastReceiver
  {
    LoginResultReceiver()
    {
      super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.result.LOGIN");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The receiver is constructed for this one action; anything else is ignored.
      if (!"com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.result.LOGIN".equals(intent.getAction()))
      {
        // Unknown intent, should never happen.
        return;
      }

      if (!intent.hasExtra("login result"))
      {
        // Intent must contain the login result.
        return;
      }

      Bundle extras = intent.getExtras();
      // The result is carried as a serialized ChatConnectionResult; only SUCCESS counts as signed
      // in, and every other value takes the error path.
      ChatConnectionResult result =
              (ChatConnectionResult) extras.getSerializable("login result");

      if (result == ChatConnectionResult.SUCCESS)
      {
        log.i("Successfully signed in to IM");
        AnalyticsAgent.logEvent("IM sign in");
        // Clears the signed-out flag, so later onCreate calls in CommPortal mode sign in
        // automatically.
        IMHelper.setSignedOutState(false);
        // Hide the sign-in progress dialog
        FragmentManager fragmentManager =
                                getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The transaction is committed only if there is a progress dialog to remove; otherwise it
        // is left uncommitted.
        if (signInProgressDialog != null)
        {
          ft.remove(signInProgressDialog);
          ft.commit();
        }

        long mailboxId = MailboxId.get();
        // Opens the chat tab for the current mailbox, then finishes the activity that hosts the
        // sign-in screen.
        PrimaryUIManager.showTab(getActivity(), TabEnum.CHAT, mailboxId, 0);
        getActivity().finish();
      }
      else
      {
        log.w("Error signing in to IM: ", result);
        AnalyticsAgent.logEvent("IM sign in error");
        // Re-enables the button that doLogin disabled, subject to the usual field checks.
        maybeEnableLoginButton();
        FragmentManager fragmentManager =
                                getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (signInProgressDialog != null)
        {
          log.i("Hide Sign In Progress Dialog");
          // The removal and the error dialog share one transaction, which show() commits, so the
          // progress dialog is replaced by the error dialog in one step.
          ft.remove(signInProgressDialog);
        }

        DialogFragment dialog =
                ChatLoginErrorDialogFragment.newInstance(result);
        // Sets this fragment as the dialog's target fragment.
        dialog.setTargetFragment(IMChatSignInFragment.this, 0);
        dialog.show(ft, ChatLoginErrorDialogFragment.TAG);
      }
    }
  }

  public static class ChatLoginErrorDialogFragment extends MaxDialogFragment
  {
    public static final String TAG = "ChatLoginErrorDialogFragment";
    private static final String CHAT_LOGIN_RESULT_KEY = "ChatLoginResult";

    /**
     * The result goes into the arguments Bundle, so the dialog can still read it if the framework
     * recreates it.
     */
    public static ChatLoginErrorDialogFragment newInstance(ChatConnectionResult result)
    {
      ChatLoginErrorDialogFragment dialog = new ChatLoginErrorDialogFragment();

      Bundle args = new Bundle();
      args.putSerializable(CHAT_LOGIN_RESULT_KEY, result);
      dialog.setArguments(args);

      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);

      Bundle args = getArguments();
      ChatConnectionResult result =
              (ChatConnectionResult) args.getSerializable(CHAT_LOGIN_RESULT_KEY);

      AlertDialog.Builder alertDialogBuilder =
              new AlertDialog.Builder(getActivity());
      alertDialogBuilder.setTitle(R.string.im_login_failed_title);

      // The message text comes from the result's own resource id, so each failure kind chooses its
      // wording.
      alertDialogBuilder.setMessage(result.getLoginErrorResId());

      alertDialogBuilder.setPositiveButton(
              R.string.global_OK,
              new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      // The handler only logs the click; the AlertDialog closes itself when a
                      // button is pressed.
                      log.user("Clicked OK after chat login error popup");
                  }
              });

      return alertDialogBuilder.create();
    }
  }
}
