/*
 * Manages the recipient entry for a new message on top of SelectByIMFragment. It chooses an
 * autocomplete adapter and the SMS-or-IM rules from the type of the first chosen recipient, and it
 * limits how many recipients may be added. setUpAction passes the current recipients, with group
 * contacts expanded, to the TextSender fragment and removes each recipient once a send to it
 * succeeds. Typed recipient text is throttled and forwarded to the RecipientTextChangedListener
 * set from outside. Bad addresses are mapped to one InvalidRecipientReason, whose warning is then
 * shown.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.SpaceTokenizer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for choosing the recipients of a new message.
 * It consists only of a contact picker.
 */
public class IMNewMsgFragment extends SelectByIMFragment
{
  private static final Logger log = new Logger(IMNewMsgFragment.class);

  /**
   * Set through setRecipientTextChangeListener; while it is null, text changes are dropped.
   */
  private RecipientTextChangedListener recipientTextChangeListener;
  /**
   * Holds the text-change subscription for the life of the view; cleared in onDestroyView.
   */
  private final CompositeDisposable compositeDisposable = new CompositeDisposable();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate so the value is in place while the superclass's onCreate
    // runs.
    PREF_RECIPIENTS = "imRecipients";
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    // The superclass's view is discarded, and this fragment's own layout is returned instead.
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.im_new_msg, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Subscribed once per created view and cleared in onDestroyView, so a recreated view gets a
    // fresh subscription.
    compositeDisposable.add(contactsEntryChangesDisposable());
  }


  @Override
  public void onDestroyView()
  {
    // clear rather than dispose keeps the composite usable for the next onViewCreated.
    compositeDisposable.clear();
    super.onDestroyView();
  }

  @Override
  protected void setContactPicker(View view)
  {
    View btn = view.findViewById(R.id.pickContactButton);
    btn.setOnClickListener((View v) -> {
      log.user("Clicked 'Add Participants' button");

      Intent newIntent = new Intent(getActivity(), IMAddParticipantsActivity.class);
      // A copy of the current recipients goes with the request, and request code 101 returns to
      // this fragment's onActivityResult.
      newIntent.putParcelableArrayListExtra("recipients", new ArrayList<>(this.mRecipients));
      startActivityForResult(newIntent, 101);
    });
  }

  @Override
  protected void setUpAutoComplete()
  {
    // Set up auto-complete using the autocomplete recipient adapter
    log.d("setUpAutoComplete");
    // Only the first recipient's type is read; first stays true when there are no recipients.
    boolean first = true;
    boolean firstIsSms = false;
    for (IMRecipient r : mRecipients)
    {
      if (first)
      {
        firstIsSms = r.isSms();
        first = false;
      }
    }

    // If the user has not selected a destination, or the first destination has been an sms number
    // Then we show sms in the auto-complete list.
    IMAutocompleteRecipientAdapter adapter = null;
    // Three cases: no recipients with integrated SMS, a first recipient that is SMS with
    // integrated SMS, and everything else, which also gets the IM hint; e.g. an IM first recipient
    // falls to the last case even with integrated SMS on.
    if (IMHelper.isIntegratedSmsEnabled() && first)
    {
      adapter =
          new IMAutocompleteRecipientAdapter(mActivity, true, true, true, /* showAddContactOption */ false);
    }
    else if (IMHelper.isIntegratedSmsEnabled() && firstIsSms)
    {
      adapter =
          new IMAutocompleteRecipientAdapter(mActivity, false, true, false, /* showAddContactOption */ false);
    }
    else
    {
      adapter =
          new IMAutocompleteRecipientAdapter(mActivity, true, false, true, /* showAddContactOption */ false);

      // Use the IM recipient hint
      this.mContactsEntryView.setHint(R.string.chat_new_im_recipient_hint);
    }

    this.mContactsEntryView.setAdapter(adapter);
    this.mContactsEntryView.setTokenizer(new SpaceTokenizer());

    // Effectively final copy so the click lambda can use whichever adapter was chosen.
    final IMAutocompleteRecipientAdapter effectiveAdapter = adapter;

    this.mContactsEntryView.setOnItemClickListener((parent, view, position, id) -> {
      // Retrieve the recipient we clicked on
      IMRecipient r = effectiveAdapter.getRecipientForPosition(position);
      log.user("Select participant from suggestions: ", r);

      // We won't trail any text, since we've got a recipient now.
      keepTrailingText = false;

      // SMS recipients are added straight away.
      if (r.isSms())
      {
        // Non-SMS picks go only through doContactLookup, which SMS picks also get after being
        // added.
        addRecipient(r);
      }
      doContactLookup(r, true, false);
    });
  }

  @Override
  protected void addRecipient(IMRecipient recipient)
  {
    log.d("addRecipient");

    // Accepts the recipient when group chat is on, when there are none yet, or when the first one
    // is SMS; e.g. with group chat off and an IM first recipient, a second one is refused with a
    // toast.
    if (IMHelper.isGroupChatEnabled() || (mRecipients.size() == 0) || mRecipients.iterator()
                                                                                 .next().
                                                                                     isSms())
    {
      this.mRecipients.add(recipient);

      if (recipient.isSms())
      {
        // We're doing a straight-match on an SMS recipient so update the state accordingly.
        keepTrailingText = false;
      }

      updateRecipients();
    }
    else
    {
      // We already have at least one recipient - fail.
      new ToastDisplayer(parent).showToast(R.string.chat_too_many_recipients, 15);
    }
  }

  /**
   * Set up the 'action' button
   */
  @Override
  protected void setUpAction()
  {
    log.d("setUpAction");

    // Does nothing unless a TextSender fragment with id text_chat is present.
    TextSender sender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
    if (sender != null)
    {
      final GroupContactHelper groupContactHelper = new GroupContactHelper(getActivity());

      // The TextSender gets group contacts expanded into their members, plus a flag saying whether
      // any group contact was in the list.
      sender.setRecipients(groupContactHelper.unpackRecipients(mRecipients).toArray(new IMRecipient[0])
          , groupContactHelper.doesRecipientsIncludeGroupContact(mRecipients),
                           new TextSenderListener()
      {
        public void onSendSuccess(String[] jids)
        {
          for (String jid : jids)
          {
            log.d("Sent to ", jid, " successfully");
            // Convert to common JID format. This means that it will match the
            // format of recipient.getJid().
            String commonJid = imSystem.convertJidToJid(jid, false);
            boolean removed = false;
            // The labelled break leaves both loops right after the first match, so mRecipients is
            // not iterated further once removeRecipient has run; a group contact is removed as a
            // whole when any one of its members matches.
            remove_loop:
            for (IMRecipient recipient : mRecipients)
            {
              for (IMRecipient unpacked : groupContactHelper.unpackRecipients(Arrays.asList(recipient)))
              {
                String imAddress = unpacked.getJid(imSystem);
                String convertedAddress = imSystem.convertJidToJid(imAddress, false);
                if (convertedAddress.equals(commonJid))
                {
                  removeRecipient(recipient);
                  removed = true;
                  log.d("Removed ", imAddress);
                  break remove_loop;
                }
              }
            }

            if (!removed)
            {
              // A jid with no matching recipient is only logged.
              log.e("Failed to find: ", jid);
            }
          }
        }

        public void onRecipientListChanged(IMRecipient[] recipients)
        {
          // Replaces the whole list with the sender's version, then lets the superclass react to
          // the change.
          mRecipients.clear();
          mRecipients.addAll(Arrays.asList(recipients));
          onContactsUpdated();
        }

        // Buddy list observation is paused and resumed at the sender's request.
        public void inhibitBuddyChangeListeners()
        {
          unregisterBuddyListObserver();
        }

        public void restartBuddyChangeListeners()
        {
          registerBuddyListObserver();
        }
      });

      // In this page we send to multiple recipients.
      sender.setConversationDetails(IMConversationType.MESSAGE_COMPOSER,
                                    null,
                                    null,
                                    null,
                                    false,
                                    null,
                                    null);
    }
  }

  @Override
  protected boolean isSms(String address)
  {
    // Always false when SMS is disabled. Otherwise a new address must match the first recipient's
    // type, and only with no recipients is the address itself tested, so "12345" with an empty
    // list depends on IMUtils.isValidSmsNumber alone.
    boolean isSms = false;
    if (IMHelper.isSmsEnabled())
    {
      boolean firstIsSms = false;
      boolean first = true;
      for (IMRecipient r : mRecipients)
      {
        if (first)
        {
          firstIsSms = r.isSms();
          first = false;
        }
      }

      if (!first)
      {
        isSms = firstIsSms;
      }
      else
      {
        isSms = IMUtils.isValidSmsNumber(address);
      }
    }

    return isSms;
  }

  /**
   * Handles showing the relevant bad address dialog to the user, based on the list of
   * recipients which have a bad address.
   *
   * @param recipients The recipients which have a bad address.
   */
  @Override
  protected void showBadAddressDialog(List<IMRecipient> recipients)
  {
    log.d("Show bad address dialog");

    // Build a list of the invalidRecipientReasons for the recipients
    ArrayList<InvalidRecipientReason> invalidRecipientReasons = new ArrayList<>();
    for (IMRecipient imRecipient : recipients)
    {
      InvalidRecipientReason recipientInvalidReason = getInvalidRecipientReasonFromRecipient(imRecipient);
      // Duplicates are skipped so the list holds distinct reasons; e.g. two invalid phone numbers
      // give a single INVALID_PHONE_NUMBER.
      if (!invalidRecipientReasons.contains(recipientInvalidReason))
      {
        invalidRecipientReasons.add(recipientInvalidReason);
      }
    }

    if (invalidRecipientReasons.size() > 1)
    {
      log.w("More than one invalidRecipientReason for recipients.");
      log.w("Reasons = ", invalidRecipientReasons);
      // Fall back to the invalid first IM recipient warning
      InvalidRecipientReason.INVALID_FIRST_IM_RECIPIENT.showWarning((FragmentActivity) mActivity, recipients, phoneNumbers);
    }
    else if (invalidRecipientReasons.isEmpty())
    {
      // An empty recipients list, for example, gives no reasons, so nothing is shown.
      log.w("No reasons found for invalid recipients.");
      log.w("Recipients = ", recipients);
    }
    else
    {
      // Show the warning for the only reason
      InvalidRecipientReason invalidRecipientReason = invalidRecipientReasons.get(0);
      invalidRecipientReason.showWarning((FragmentActivity) mActivity, recipients, phoneNumbers);
    }
  }

  /**
   * @param recipient Recipient that has a bad address.
   * @return The reason the recipient is invalid.
   */
  private InvalidRecipientReason getInvalidRecipientReasonFromRecipient(IMRecipient recipient)
  {
    InvalidRecipientReason invalidRecipientReason;
    // With integrated SMS, the reason depends on whether a recipient is already selected, on this
    // recipient's type and on whether group chat is on; otherwise the IM system decides alone.
    // E.g. one recipient chosen, group chat off and a bad non-SMS address give
    // RECIPIENT_ALREADY_SELECTED.
    if (IMHelper.isIntegratedSmsEnabled())
    {
      if (mRecipients.size() >= 1)
      {
        if (recipient.isSms())
        {
          log.i("Recipient is an invalid phone number.");
          invalidRecipientReason = InvalidRecipientReason.INVALID_PHONE_NUMBER;
        }
        else if (IMHelper.isGroupChatEnabled())
        {
          log.i("Recipient has an invalid address and can't be added to the group chat.");
          invalidRecipientReason = InvalidRecipientReason.INVALID_SECOND_IM_RECIPIENT;
        }
        else
        {
          log.i("Recipient is invalid because group chat is disabled and an address has already been selected.");
          invalidRecipientReason = InvalidRecipientReason.RECIPIENT_ALREADY_SELECTED;
        }
      }
      else
      {
        log.i("Recipient has an invalid address.");
        invalidRecipientReason = InvalidRecipientReason.INVALID_FIRST_IM_RECIPIENT;
      }
    }
    else
    {
      invalidRecipientReason = imSystem.getInvalidRecipientReason();
    }
    return invalidRecipientReason;
  }


  private Disposable contactsEntryChangesDisposable()
  {
    // throttleLast emits only the latest text in each 150 ms window, so typing "a", "ab", "abc"
    // within one window forwards just "abc"; both scheduling calls keep the work on the main
    // thread.
    return RxTextView.textChanges(mContactsEntryView)
                       .throttleLast(150, TimeUnit.MILLISECONDS)
                       .subscribeOn(AndroidSchedulers.mainThread())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe((charSequence) -> updateRecipientChangeListener(charSequence));
  }

  private void updateRecipientChangeListener(CharSequence charSequence)
  {
    if (recipientTextChangeListener != null) recipientTextChangeListener.onRecipientTextChanged(charSequence.toString());
  }

  /**
   * Replaces any earlier listener; passing null stops the forwarding.
   */
  public void setRecipientTextChangeListener(RecipientTextChangedListener listener)
  {
    this.recipientTextChangeListener = listener;
  }

  /**
   * Implemented by TextSender, which IMNewActivity registers here.
   */
  public interface RecipientTextChangedListener
  {
    void onRecipientTextChanged(String text);
  }
}
