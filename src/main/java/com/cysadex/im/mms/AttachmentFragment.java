package com.cysadex.im.mms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMProvider;
import com.cysadex.im.frontend.TextSender;
import com.cysadex.log.Logger;

/**
 * Fragment for displaying and interacting with an attachment in the MMS
 * composer, consisting of the name of the file and a set of buttons to
 * view the attachment, re-open the attachment picker menu to add a new
 * attachment, and remove the attachment.
 */
public class AttachmentFragment extends LoggedInFragment
{
  /**
   * Logger shared by the fragment and by the static view helpers below.
   */
  protected final static Logger log = new Logger(AttachmentFragment.class);

  /**
   * Cached copies of the "uri", "fileName" and "mimeType" arguments. They are refreshed by
   * refreshAttachmentDetails, so they go stale if the arguments change without a refresh.
   */
  protected Uri      mAttachmentUri;
  protected String   mAttachmentFileName;
  protected String   mAttachmentMimeType;

  // View, remove and replace buttons.
  protected Button mViewButton;
  protected Button mRemoveButton;
  protected Button mReplaceButton;

  // Text label for attachment name.
  protected TextView mFilename;

  // Attachment thumbnail/icon views.
  protected ImageView mThumbnail;
  protected ImageView mIcon;

  // Indicates if we're in the process of replacing/adding a new attachment.
  private boolean currentlyAddingAttachment;

  /**
   * Setup the Attachment Fragment with the specified Uri, and parse the
   * filename from it.
   * @param context The Android Context to use.
   * @param uri The Uri to the file of the attachment.
   */
  public void initialise(Context context, Uri uri)
  {
    // Derives the MIME type and display name from the content, then stores them the same way as
    // the explicit overload.
    String mimeType = AttachmentType.mimeTypeFromUri(context, uri);
    initialise(uri,
               IMProvider.filenameFromUri(context.getContentResolver(), uri),
               mimeType);
  }

  /**
   * Setup the Attachment Fragment with the specified attachment details.
   * @param uri The Uri to the file of the attachment.
   * @param fileName The name to use for the attachment.
   * @param mimeType The MIME type of the file.
   */
  public void initialise(Uri uri, String fileName, String mimeType)
  {
    // The keys "uri", "mimeType" and "fileName" must match those read in refreshAttachmentDetails
    // and saveToDraft. A null uri throws here because of toString().
    Bundle args = new Bundle();
    args.putString("uri", uri.toString());
    args.putString("mimeType", mimeType);
    args.putString("fileName", fileName);
    setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // Reads the arguments, so initialise or setArgsAndTarget must have run before the view is
    // created.
    refreshAttachmentDetails();

    // Inflate the fragment's view, find the control buttons.
    View view = inflater.inflate(R.layout.mms_attachment_fragment,
                                 container,
                                 false);
    mViewButton = (Button) view.findViewById(R.id.attachment_view_button);
    mRemoveButton = (Button) view.findViewById(R.id.attachment_remove_button);
    mReplaceButton = (Button) view.findViewById(
      R.id.attachment_replace_button);

    // Find the thumbnail views.
    mThumbnail = (ImageView) view.findViewById(
      R.id.mms_composer_attachment_image);
    mIcon = (ImageView) view.findViewById(R.id.mms_composer_attachment_icon);

    mFilename = (TextView) view.findViewById(R.id.mms_composer_attachment_file);

    // Runs after the buttons are found so they reflect currentlyAddingAttachment, including when
    // the flag was set before this view existed.
    checkButtonsEnabled();

    // Each button is optional in the layout; a missing one simply gets no listener and is skipped
    // when enabling.
    if (mViewButton != null)
    {
      mViewButton.setOnClickListener((l) ->
        {
          log.user("Clicked attachment view button");
          viewButtonClicked();
        });
    }

    if (mRemoveButton != null)
    {
      mRemoveButton.setOnClickListener((l) ->
        {
          log.user("Clicked attachment remove button");
          removeButtonClicked();
        });
    }

    if (mReplaceButton != null)
    {
      mReplaceButton.setOnClickListener((l) ->
        {
          log.user("Clicked attachment replace button");
          replaceButtonClicked();
        });
    }

    return view;
  }

  /**
   * Get the Uri of the attachment.
   * @return The Uri to the attachment file.
   */
  public Uri getAttachmentUri()
  {
    return mAttachmentUri;
  }

  /**
   * Get the name of the attachment file.
   * @return The name of the attachment file.
   */
  public String getAttachmentFileName()
  {
    return mAttachmentFileName;
  }

  /**
   * Get the MIME type of the attachment.
   * @return the MIME type of the attachment.
   */
  public String getAttachmentMimeType()
  {
    return mAttachmentMimeType;
  }

  public void viewButtonClicked()
  {
    // Goes through viewAttachment, so a missing viewer produces a toast rather than an exception.
    viewAttachment(getActivity(), mAttachmentUri);
  }

  public void replaceButtonClicked()
  {
    // Replacing and removing are delegated to the target fragment, which owns the composer state.
    getTextSender().replaceAttachment();
  }

  public void removeButtonClicked()
  {
    getTextSender().removeAttachment();
  }

  /** Hook for subclasses to clean up any state which belongs to the
      attachment being displayed; does nothing by default */
  public void beenRemoved()
  {
  }


  /**
   * The target fragment must implement TextSender. Any other type throws ClassCastException, and
   * no target at all throws NullPointerException at the call site.
   */
  private TextSender getTextSender()
  {
    return (TextSender) getTargetFragment();
  }

  /**
   * Starts an activity to view the attachment, or shows a toast if none can
   * be found.
   * @param activity The activity to use.
   * @param uri The Uri to the file of the attachment.
   */
  public static void viewAttachment(Activity activity, Uri uri)
  {
    viewUri(activity, uri, R.string.mms_attachment_cannot_be_viewed);
  }

  /**
   * Starts an activity to view the attachment, or shows a toast if none can
   * be found.
   * @param activity The activity to use.
   * @param uri The Uri to the file of the attachment.
   * @param errorStringId The String ID for the error to use if the Uri
   *                      cannot be viewed.
   */
  public static void viewUri(Activity activity, Uri uri, int errorStringId)
  {
    // Hides the keyboard before another activity takes over the screen.
    InputMethod.hideSoftInput(activity);

    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Lets the viewing app read a content Uri it has no permission for by itself, and lets it
    // persist that grant.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try
    {
      activity.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      // Thrown when no installed app handles ACTION_VIEW for this Uri or type; the user gets a
      // toast instead of a crash.
      new ToastDisplayer(activity).showToast(errorStringId, Toast.LENGTH_LONG);
    }
  }

  /**
   * Alternative to initialise that also sets the target fragment used by the replace and remove
   * buttons; request code 0 is not read back here.
   */
  public void setArgsAndTarget(Uri attachmentUri,
                                String fileName,
                                String mimeType,
                                Fragment target)
  {
    // Set the target fragment.
    setTargetFragment(target, 0);

    Bundle args = new Bundle();
    args.putString("uri", attachmentUri.toString());
    args.putString("mimeType", mimeType);
    args.putString("fileName", fileName);
    setArguments(args);
  }

  /**
   * Saves the attachment to the draft conversation, copying it into the
   * provider's draft attachments as necessary.
   *
   * @param context the context to work in
   * @param editor the SharedPreferences editor to use to record the current
   *               attachment's details
   * @param draftConversationID the ID for the draft conversation to which the
   *               same should be added.
   */
  public void saveToDraft(Context context,
                           SharedPreferences.Editor editor,
                           String draftConversationID)
  {
    // Only Uris outside the provider's own attachment storage are copied. One already under any of
    // the three provider prefixes is recorded as is, so repeated draft saves don't make extra
    // copies.
    String contentUriString = getArguments().getString("uri");

    if (contentUriString != null &&
        !contentUriString.startsWith(IMProvider.ATTACHMENT_FOR_DRAFT_CONTENT_URI.toString()) &&
        !contentUriString.startsWith(IMProvider.ATTACHMENT_FOR_IM_CONTENT_URI.toString())   &&
        !contentUriString.startsWith(IMProvider.ATTACHMENT_CONTENT_URI.toString()))
    {
      // When storage is full nothing is copied, and the original external Uri is still recorded in
      // the draft below.
      if (IMProvider.attachmentStorageIsFull(context))
      {
        log.w("Attachment storage is full!");
        // Show the toast on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The toast is posted via runOnUiThread whichever thread this runs on. The context
            // must be an Activity, or the cast throws.
            new ToastDisplayer(context).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG);
          }
        });
      }
      else
      {
        // Save a copy of this attachment for the draft
        Uri savedAttachmentUri =
          IMProvider.addAttachmentForDraft(context,
                                           Uri.parse(contentUriString),
                                           getArguments().getString("fileName"),
                                           getArguments().getString("mimeType"),
                                           draftConversationID);

        // Replacing the Uri with the provider copy means the next save sees a provider prefix and
        // skips copying.
        contentUriString = savedAttachmentUri.toString();
        log.i("Saved draft: ",
              draftConversationID,
              " with attachment:",
              contentUriString);
      }
    }

    // Store the attachment's Uri in the arguments, and record the
    // attachment's details in the editor
    getArguments().putString("uri", contentUriString);
    // Changes are only staged in the editor; nothing here commits or applies them.
    editor.putString("draftAttachmentUri",
                     getArguments().getString("uri"));
    editor.putString("draftAttachmentMimeType",
                     getArguments().getString("mimeType"));
    editor.putString("draftAttachmentFileName",
                     getArguments().getString("fileName"));
  }

  /**
   * If set to true, the attachment section will be displayed in a disabled,
   * greyed-out way, so the user doesn't try and attach multiple photos at once.
   * @param currentlyAddingAttachment Boolean for if we're adding an attachment
   */
  public void setCurrentlyAddingAttachment(boolean currentlyAddingAttachment)
  {
    // Set before refreshing, since checkButtonsEnabled reads this flag.
    this.currentlyAddingAttachment = currentlyAddingAttachment;

    // Refresh the attachment details now we've added an attachment
    refreshAttachmentDetails();

    // Make the buttons in the attachment section look enabled
    // or disabled.
    checkButtonsEnabled();
  }

  private void refreshAttachmentDetails()
  {
    // Picks up a Uri rewritten by saveToDraft.
    mAttachmentUri = Uri.parse(getArguments().getString("uri"));
    mAttachmentFileName = getArguments().getString("fileName");
    mAttachmentMimeType = getArguments().getString("mimeType");
  }

  private void checkButtonsEnabled()
  {
    // Null when the fragment is detached; the buttons are then left as they are.
    final Activity activity = (Activity) getActivity();
    if (activity != null)
    {
      // Make the buttons in the attachment section look enabled or disabled
      activity.runOnUiThread(() ->
      {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so this is callable
        // from any thread.
        Button[] buttons = {mViewButton, mRemoveButton, mReplaceButton};
        for (Button button : buttons)
        {
          if (button != null)
          {
            button.setEnabled(!currentlyAddingAttachment);
          }
        }
      });
    }
  }
}
