/*
 * Shows a dialog that cannot be cancelled and lists the offline recipients by name, with its title
 * and text chosen by whether it is for a meeting. newInstance stores both recipient lists and the
 * meeting flag in the arguments and records the target fragment. onCreateDialog reads them back,
 * turns the offline recipients into display names for CustomList, and on OK passes the online list
 * to the target fragment. The target must implement the listener interface. show does nothing when
 * a fragment with the same tag is already present, so repeated calls don't stack dialogs.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Displays a dialog box telling the user that offline contacts can't be added.
 */
public class IMCannotAddContactsDialogFragment extends MaxDialogFragment implements AdapterView.OnItemClickListener
{
  private static final Logger log = new Logger(IMCannotAddContactsDialogFragment.class);

  /**
   * Argument keys written by newInstance and read by onCreateDialog; the two must use the same
   * constants.
   */
  private static final String OFFLINE_BUDDIES = "offlineBuddies";
  private static final String ONLINE_BUDDIES = "onlineBuddies";
  private static final String FOR_MEETING = "forMeeting";

  /**
   * Dialog fragment listener.
   */
  public interface IMCannotAddContactsDialogFragmentListener
  {
    /**
     * Receives the online recipients exactly as they were given to newInstance.
     */
    void onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment dialog, List<IMRecipient> onlineBuddies);
  }

  public static IMCannotAddContactsDialogFragment newInstance(Fragment targetFragment,
                                                              ArrayList<IMRecipient> offlineBuddies,
                                                              ArrayList<IMRecipient> onlineBuddies,
                                                              boolean forMeeting)
  {

    IMCannotAddContactsDialogFragment fragment = new IMCannotAddContactsDialogFragment();
    // The target fragment receives the OK callback; onCreateDialog casts it to the listener
    // interface, so a target that doesn't implement it fails with a ClassCastException on OK.
    fragment.setTargetFragment(targetFragment, 0);
    // The user must interact with the dialog to proceed
    fragment.setCancelable(false);

    Bundle args = new Bundle(2);
    args.putParcelableArrayList(OFFLINE_BUDDIES, offlineBuddies);
    args.putParcelableArrayList(ONLINE_BUDDIES, onlineBuddies);
    args.putBoolean(FOR_MEETING, forMeeting);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Overridden so that we don't add the fragment twice.
   */
  @Override
  public void show(FragmentManager manager, String tag)
  {
    Fragment fragment = manager.findFragmentByTag(tag);

    // If we have any other fragment at all with the tag we want, don't show
    if (fragment == null)
    {
      super.show(manager, tag);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    // The arguments are set only by newInstance, so the fragment must be created through it or
    // these reads have nothing to read.
    ArrayList<IMRecipient> buddies = getArguments().getParcelableArrayList(OFFLINE_BUDDIES);

    final List<IMRecipient> participants = getArguments().getParcelableArrayList(ONLINE_BUDDIES);
    boolean forMeeting = getArguments().getBoolean(FOR_MEETING);

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogContent = inflater.inflate(R.layout.im_cannot_add_contacts_dialog_fragment, null);

    TextView textview = (TextView) dialogContent.findViewById(R.id.firstPara);
    textview.setText(forMeeting?
        R.string.meeting_offline_contacts_dialog_body1 :
        R.string.cannot_add_offline_contacts_dialog_first_para_text);

    textview = (TextView) dialogContent.findViewById(R.id.secondPara);
    textview.setText(forMeeting?
        R.string.meeting_offline_contacts_dialog_body2 :
        R.string.cannot_add_offline_contacts_dialog_second_para_text);

    List<String> displayNames = getDisplayNamesForRecipients(buddies);
    ListView list = (ListView) dialogContent.findViewById(R.id.list);
    // The offline suffix is added to each name only outside the meeting case; in the meeting case
    // the plain names are shown.
    CustomList adapter = new CustomList(getActivity(), displayNames, !forMeeting);
    list.setAdapter(adapter);
    // Taps reach onItemClick, which ignores them, so the list only displays names.
    list.setOnItemClickListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setInverseBackgroundForced(true)
      .setView(dialogContent)
      .setPositiveButton(R.string.global_OK, (dialog, which) -> {
          log.user("Clicked OK");
          IMCannotAddContactsDialogFragmentListener listener = (IMCannotAddContactsDialogFragmentListener) getTargetFragment();
          listener.onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment.this, participants);
      })
      .setTitle(forMeeting ?
          R.string.meeting_offline_contacts_dialog_title :
          R.string.im_cannot_add_offline_contact_dialog_title);

    return builder.create();
  }

  /**
   * Turn recipients into display names.
   */
  private List<String> getDisplayNamesForRecipients(List<IMRecipient> contacts)
  {
    // Names are added in the same order as the recipients, so list positions line up; three
    // recipients yield three names.
    List<String> names = new ArrayList<String>(contacts.size());
    PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    for (IMRecipient contact : contacts)
    {
      names.add(contact.getNameForDisplay(phoneNumbers));
    }

    return names;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Do nothing
  }

  /**
   * List adapter that optionally marks each entry as offline.
   */
  private class CustomList extends ArrayAdapter<String>
  {
    /**
     * Kept as an Activity because getView needs its getLayoutInflater.
     */
    private final Activity context;
    private final List<String> offlineBuddies;
    private final boolean showPresence;

    public CustomList(Activity context, List<String> offlineBuddies, boolean showPresence)
    {
      // The same list goes to the superclass, so the item count the list asks for matches the
      // entries getView reads.
      super(context, R.layout.im_cannot_add_contacts_dialog_list_item, offlineBuddies);
      this.context = context;
      this.offlineBuddies = offlineBuddies;
      this.showPresence = showPresence;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      LayoutInflater inflater = context.getLayoutInflater();
      // A fresh row is inflated for every position; the view passed in is not reused.
      View rowView = inflater.inflate(R.layout.im_cannot_add_contacts_dialog_list_item, null, true);
      TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

      String displayText = offlineBuddies.get(position);

      if (showPresence)
      {
        // getString here is the enclosing fragment's; for example, the name "Ann" becomes "Ann ("
        // followed by the offline presence text and ")".
        displayText += " (" + getString(R.string.im_presence_offline) + ")";
      }

      txtTitle.setText(displayText);
      return rowView;
    }
  };
}
