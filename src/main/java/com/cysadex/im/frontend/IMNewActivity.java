/*
 * Starts a new message from one of three kinds of intent: an ACTION_SEND share with text and an
 * optional media stream, a URI naming a recipient with an optional body, or an intent carrying a
 * "recipients" list. onCreate reads the input and then either opens an existing conversation or
 * calls completeCreate. completeCreate puts recipients into the IMNewMsgFragment and puts text or
 * an attachment into the TextSender fragment, and it makes the TextSender listen to recipient text
 * changes. onStart asks to become the default SMS app when branding requires it, and
 * onActivityResult leaves for the contacts tab if that is still required.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

public class IMNewActivity extends LoggedInActivity implements IMChooserParent
{
  private final static Logger log = new Logger(IMNewActivity.class);
  /**
   * Fetched in onCreate and used to turn URI parts into IM addresses, JIDs and conversation ids.
   */
  private IMSystem imSystem;

  /**
   * Regex that splits a URI's scheme-specific part into recipient and body; e.g. "12345?body=hi"
   * and "12345;body=hi" both give ["12345", "hi"].
   */
  public static final String SMS_URI_BODY_SEPARATOR = "[?;]body=";
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

  // Bindviews
  @BindView(R.id.im_new_message_toolbar) Toolbar toolbar;

  /**
   * Request code that pairs the default-SMS-app prompt launched in onStart with its handling in
   * onActivityResult.
   */
  private static final int DEFAULT_SMS_REQ = 1;

  private IMLogoutReceiver imLogoutReceiver;

  /**
   * Hides the TextSender's attachment picker whenever the root view has shrunk enough to suggest a
   * soft keyboard; it is registered only by setUpViewTreeObserver.
   */
  final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
    View rootView = findViewById(R.id.im_new_activity_root);
    // Difference between the window's root height and this layout's height; e.g. 1920 - 1100 = 820
    // exceeds 100, while a layout that fills the window gives about 0.
    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
    // If more than 100 pixels, its probably a keyboard...
    if (heightDiff > 100)
    {
      TextSender textSender = (TextSender) getSupportFragmentManager()
                                                .findFragmentById(R.id.text_chat);
      // Hide the integrated plus picker when the keyboard is displayed.
      textSender.getView()
                .findViewById(R.id.integrated_attachment_picker)
                .setVisibility(View.GONE);
      // Keeps the attachment area scrolled to the bottom after the picker collapses.
      textSender.scrollAttachmentToBottom();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    setContentView(R.layout.im_new);
    // ButterKnife.bind must follow setContentView because it looks up the toolbar in the inflated
    // layout, and setupToolbar then needs that bound field.
    ButterKnife.bind(this);

    setupToolbar();
    imSystem = IMSystemHolder.getIMSystem();
    // Registered here and unregistered in onDestroy.
    imLogoutReceiver = new IMLogoutReceiver(this);
    imLogoutReceiver.register();

    // On recreation the intent is not processed again, so neither its recipient nor its text is
    // applied a second time.
    if (savedInstanceState != null)
    {
      // Nothing more to do when recreated from a saved state
      return;
    }

    String action = intent.getAction();
    Uri uri = intent.getData();
    // Default body from EXTRA_TEXT; a body inside the URI replaces it below.
    String body = intent.getStringExtra(Intent.EXTRA_TEXT);

    if (Intent.ACTION_SEND.equals(action))
    {
      log.i("action equals ACTION_SEND");
      // handleMediaSendIntent replaces the activity's intent, and completeCreate then reads the
      // attachment and text from that replacement.
      handleMediaSendIntent(intent);
      completeCreate();
    }
    else if (uri != null)
    {
      String recipient = uri.getSchemeSpecificPart();

      // 'body' might be specified in the URI
      String[] pieces = recipient.split(SMS_URI_BODY_SEPARATOR);
      // Only the text after the first separator is used as the body; with no separator the whole
      // part is the recipient.
      if (pieces.length > 1)
      {
        recipient = pieces[0];
        body = pieces[1];
      }

      // Check for multiple recipients
      if (recipient.contains(";") || recipient.contains(","))
      {
        // Multiple recipients are only logged; the whole string, separators included, still goes
        // on as one address.
        log.w("URI contains multiple recipients - only one currently supported");
      }

      // Perform any IM-specific transformations on the address
      recipient = this.imSystem.formImAddressFromURIPart(recipient);

      // Checks off the main thread whether a non-deleted chat already exists for this address, so
      // the activity can jump straight into it instead of composing a new one.
      new AsyncTask<String, Void, Object[]>()
      {
        @Override
        protected Object[] doInBackground(String... addressAndBody)
        {
          Object[] result = null;
          String address = addressAndBody[0];
          String body = addressAndBody[1];

          String jid = imSystem.imAddressToJid(address);
          String[] participants = {jid};
          String conversationId = imSystem.conversationIdForJid(jid);

          Uri chatUri = IMUtils.getChatUriForConversation(conversationId);

          // try-with-resources closes the cursor whatever the outcome, and result stays null
          // unless at least one row is found.
          try (Cursor chatCursor = ManagedCursor.query(getContentResolver(),
                                                       chatUri,
                                                       new String[] {BaseColumns._ID},
                                                       "deleted=0",
                                                       null,
                                                       null))
          {
            if (chatCursor != null && chatCursor.moveToFirst())
            {
              // Array slots are 0 participants, 1 conversation id and 2 body, read back by
              // position in onPostExecute.
              result = new Object[] {participants, conversationId, body};
            }
          }
          return result;
        }

        @Override
        protected void onPostExecute(Object[] result)
        {
          if (result != null && result[0] != null)
          {
            // A conversation already exists, so open it instead
            IMConversationHelper.showWithConversationId(IMNewActivity.this,
                                                       null,
                                                       (String) result[1],
                                                       (String) result[2]);
            // Finished so the composer does not stay behind the opened conversation.
            IMNewActivity.this.finish();
          }
          else
          {
            // No existing chat, so completeCreate re-reads the recipient and body from the
            // intent's URI itself.
            completeCreate();
          }
        }
      }.execute(recipient, body, null, null, null);

    }
    else
    {
      // Neither a share nor a URI; completeCreate may still find a "recipients" list in the
      // extras.
      completeCreate();
    }
  }

  private void setupToolbar()
  {
    // The toolbar field must already be bound by ButterKnife.bind.
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener((View view) -> onBackPressed());
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Checked on every start; a non-null intent means the app must still become the default SMS
    // app, and that intent prompts the user.
    Intent needToBecomeDefaultSmsApp = KoinJavaComponent.get(BrandingUtils.class).needToBecomeDefaultSmsApp();
    if (needToBecomeDefaultSmsApp != null)
    {
      startActivityForResult(needToBecomeDefaultSmsApp, DEFAULT_SMS_REQ);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // We asked the user whether to change our default SMS application state. Tell our service.
    if (requestCode == DEFAULT_SMS_REQ)
    {
      // Sent whatever the user chose, so the service can update its SMS capability to match.
      startService(new Intent(this, AppService.class)
                       .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TOGGLE_SMS_SIP_CAPABILITY"));

      if (KoinJavaComponent.get(BrandingUtils.class).needToBecomeDefaultSmsApp() != null)
      {
        // Still not the default SMS app, so return to the contacts tab of the main UI
        startActivity(new Intent(this, PrimaryUIManager.getMainUIClass())
                          .putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId", TabEnum.CONTACTS));
        finish();
      }
    }
  }

  /**
   * Turns an ACTION_SEND intent into a replacement intent that holds only EXTRA_TEXT and, when the
   * stream is acceptable, an AttachmentParcel under "mms attachment extra". Images have no size
   * limit. Audio and video are limited to 2097152 bytes (2 MiB), so a 3 MB clip is refused with a
   * top toast. NONE and UNKNOWN types drop the stream without a toast.
   */
  private void handleMediaSendIntent(Intent intent)
  {
    Context context = this;
    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    String mimeType = null;
    String originalMimeType = intent.getType();
    if (uri != null)
    {
      // The MIME type is resolved from the URI, with the intent's declared type passed in too, and
      // the result decides the attachment type.
      mimeType = AttachmentType.mimeTypeFromUri(context, uri, originalMimeType);
      AttachmentType type = AttachmentType.fromMimeType(mimeType);

      long contentSize = IMProcessor.getAttachmentSize(context, uri);
      log.i("attachment size: ", contentSize);

      long maxSize = 0;
      int resourceIdMessageToShow = 0;
      switch (type)
      {
        case IMAGE:
          maxSize = Long.MAX_VALUE;
          break;
        case AUDIO:
          resourceIdMessageToShow = R.string.mms_audio_attachment_too_large_to_send;
          maxSize = 2097152L;
          break;
        case VIDEO:
          resourceIdMessageToShow = R.string.mms_video_attachment_too_large_to_send;
          maxSize = 2097152L;
          log.i("maxSize: ", maxSize);
          break;
        case NONE:
        case UNKNOWN:
          uri = null;
      }

      // The uri check keeps the NONE/UNKNOWN case, whose uri was already cleared, from showing a
      // toast.
      if (uri != null && contentSize > maxSize)
      {
        new ToastDisplayer(context).showToastTop(resourceIdMessageToShow, Toast.LENGTH_LONG);
        uri = null;
      }
      TextSender.maybeShowGifWillBeSentAsImageToast(mimeType, this);
    }

    Intent updated = new Intent();
    updated.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
    if (uri != null)
    {
      log.i("handleMediaSendIntent with url ", " mimeType ", mimeType, " was ", originalMimeType);
      AttachmentParcel parcel = new AttachmentParcel(uri.toString(), mimeType, IMProvider.filenameFromUri(getContentResolver(), uri));
      updated.putExtra("mms attachment extra", parcel);
    }
    // After this the original data, type and stream are gone from getIntent(), so completeCreate
    // sees no data URI or recipient list, only text and the parcel.
    setIntent(updated);
  }

  /**
   * Runs once the initial intent is understood, either directly from onCreate or after the
   * background chat lookup, and assumes both fragments are in the inflated layout.
   */
  private void completeCreate()
  {
    // Hide the integrated attachment picker.
    TextSender textSender = (TextSender) getSupportFragmentManager()
                                              .findFragmentById(R.id.text_chat);
    textSender.getView()
              .findViewById(R.id.integrated_attachment_picker)
              .setVisibility(View.GONE);

    IMNewMsgFragment newMsgFragment = (IMNewMsgFragment) getSupportFragmentManager()
                                                              .findFragmentById(R.id.im_new_msg);

    // From here on the TextSender hears each throttled change to the recipient entry text.
    newMsgFragment.setRecipientTextChangeListener(textSender);

    Intent intent = getIntent();
    Uri newUri = intent.getData();
    String body = intent.getStringExtra(Intent.EXTRA_TEXT);

    if (newUri != null)
    {
      // The intent carries the recipient in its URI.

      String recipient = newUri.getSchemeSpecificPart();

      // 'body' might be specified in the URI
      String[] pieces = recipient.split(SMS_URI_BODY_SEPARATOR);
      if (pieces.length > 1)
      {
        recipient = pieces[0];
        body = pieces[1];
      }

      // Perform any IM-specific transformations on the address
      String imAddress = this.imSystem.formImAddressFromURIPart(recipient);

      // Existing recipients are cleared so the URI's address is the only one; if the fragment
      // rejects it, a bad-address dialog is shown for that address.
      newMsgFragment.clearAddresses();
      if (!newMsgFragment.useThisImAddress(imAddress))
      {
        newMsgFragment.showBadAddressDialog(IMRecipient.fromJid(null, imAddress));
      }

      // Move focus away from the recipient field.
      textSender.requestFocus();

    }
    else
    {
      // Used by intents that pass a prepared recipient list instead of a URI.
      ArrayList<IMRecipient> recipients = intent.getParcelableArrayListExtra(
          "recipients");
      if (recipients != null)
      {
        newMsgFragment.useTheseRecipients(recipients);

        // Clear any draft text and attachment if asked to.
        if (intent.getBooleanExtra("clear_draft", false))
        {
          textSender.useThisTextAndAttachment(null, null, null, null);
        }
      }
    }

    String initialText = body;
    AttachmentParcel attachmentToSend = intent.getParcelableExtra("mms attachment extra");
    // A draft is set only when there is text or an attachment, so an empty intent leaves the
    // TextSender's current content alone.
    if (initialText != null || attachmentToSend != null)
    {

      textSender.useThisTextAndAttachment(body, attachmentToSend);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // The toolbar's home item just finishes, without going through onBackPressed as the navigation
    // icon does.
    case android.R.id.home:
      log.user("Home selected");
      finish();
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onViewContactPressed(IMRecipient recipient)
  {
    log.user("view contact pressed: ", recipient);
    try
    {
      if (recipient.isSms())
      {
        this.contactsInterface.getHelper().handleViewContactPressed(this,
                                                                    recipient.getNumber(),
                                                                    this.accountInterface);
      }
      else if (recipient.isGroupContact())
      {
        new GroupContactHelper(this).startViewGroupContactActivity(recipient.getContactId(), true);
      }
      else
      {
        IMContactsHelper.viewContact(this,
                                     new JidDisplayResult(recipient.getNameForDisplay(this.phoneNumbers),
                                                          recipient.getAddress(),
                                                          recipient.getContactId()),
                                     true,
                                     false,
                                     false);
      }
    }
    catch (AccountException e)
    {
      // An AccountException is only logged, so nothing is opened for that recipient.
      log.i("Account error");
    }
  }

  @Override
  public void onAddContactPressed(String address)
  {
    try
    {
      this.contactsInterface.getHelper().handleAddToContactPressed(this,
                                                                   address,
                                                                   -1,
                                                                   null,
                                                                   this.accountInterface);
    }
    catch (AccountException e)
    {
      // An AccountException is only logged, so no add-contact screen appears.
      log.i("Account error");
    }
  }

  /**
   * Returns true when the new-message fragment is missing, and otherwise returns that fragment's
   * own answer.
   */
  public boolean tidyContactsWhenSendPressed()
  {
    IMNewMsgFragment imNewFrag = (IMNewMsgFragment) getSupportFragmentManager().findFragmentById(R.id.im_new_msg);
    return imNewFrag == null || imNewFrag.tidyContactsWhenSendPressed();
  }

  private void setUpViewTreeObserver()
  {
    View activityRootView = findViewById(R.id.im_new_activity_root);
    ViewTreeObserver vto = activityRootView.getViewTreeObserver();
    // Adds layoutListener, which then runs on each global layout pass of the root view.
    vto.addOnGlobalLayoutListener(layoutListener);
  }

  @Override
  protected void onDestroy()
  {
    // Unregisters the receiver registered in onCreate; the null check covers an onCreate that did
    // not get that far.
    if (imLogoutReceiver != null)
    {
      imLogoutReceiver.unregister();
    }
    super.onDestroy();
  }

}
