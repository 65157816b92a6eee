package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMContactLookup;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.koin.java.KoinJavaComponent;

/**
 * Abstract base class for fragments for selecting recipients in a new Chat/Imdn message.
 */
public abstract class SelectByIMFragment extends LoggedInFragment
        implements ContactsChangeListener {
    private static final Logger log = new Logger(SelectByIMFragment.class);

    /*
     * Activity this fragment is attached to
     */
    protected Activity mActivity;

    protected IMSystem imSystem;

    /*
     * Address entry is accomplished using a ContactsEntryTextView.
     */
    protected ContactsEntryTextView mContactsEntryView;

    /*
     * List of recipients added thus far to this new message.
     *
     * Use a LinkedHashSet so we will reliably preserve order.
     */
    protected LinkedHashSet<IMRecipient> mRecipients = new LinkedHashSet<>();

    /*
     * List of recipients for which a contact lookup is still outstanding.
     * Remove addresses from here when the lookup is complete; callbacks for recipients no
     * longer in this set are ignored.
     */
    private final LinkedHashSet<IMRecipient> mPendingRecipients = new LinkedHashSet<>();

    protected final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    private boolean isTouched;

    protected boolean isForeground;

    // Whether updateRecipients should keep any text typed after the last recipient
    protected boolean keepTrailingText;

    // Start just past the dialog interval so the first bad address dialog is not suppressed.
    private long lastBadAddressDialogTime = SystemClock.elapsedRealtime() - 501L;

    /* Tracks contacts change */
    private ContentObserver mJidContentObserver;
    private ContactsChangeReceiver contactsChangeReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log.lifecycle("onAttach: ", activity);
        mActivity = activity;
        imSystem = IMSystemHolder.getIMSystem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBuddyListObserver();

        contactsChangeReceiver = new ContactsChangeReceiver(this, 30L);
        contactsChangeReceiver.register();

        // The fragment is kept across configuration changes, so mRecipients survives them as well.
        setRetainInstance(true);
        keepTrailingText = false;

        // Saved instance state (rotation) takes priority. Shared preferences are read only on a
        // fresh create.
        List<IMRecipient> recipients = null;
        if (savedInstanceState != null) {
            log.d("Instance state is used when the screen rotates");
            recipients = savedInstanceState.getParcelableArrayList("recipients");
        } else {
            log.d("See if we have persisted recipients across more major UI transitions");
            recipients = IMHelper.getRecipientsFromSharedPrefs(PREF_RECIPIENTS);
            if (recipients != null) {
                // Some of the recipients are likely just IDs, rather than names, so go ahead
                // and have a look these up in the background.
                for (IMRecipient recipient : recipients) {
                    // Do a lookup for this recipient but don't show an error for unknown
                    // contacts - we're hopefully just resurrecting some valid choices, and
                    // there's no need to confuse the user.
                    doContactLookup(recipient, false, false);
                }
            }
        }

        if (recipients != null) {
            log.d("add all the recipients");
            mRecipients.addAll(recipients);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // If we are pausing the activity make sure we store away these recipients in case we
        // get resumed.
        super.onPause();
        // An empty recipient set removes the stored preference instead of writing an empty array.
        storeRecipients();
        isForeground = false;
    }

    @Override
    public void onDestroy() {
        unregisterBuddyListObserver();
        if(contactsChangeReceiver != null) {
            log.d("remove contacts change receiver");
            contactsChangeReceiver.unregister();
            contactsChangeReceiver = null;
        }
        super.onDestroy();
    }

    // Observer that refreshes the recipients when the buddy list changes.
    protected void registerBuddyListObserver() {
        mJidContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onContactsUpdated();
            }
        };
    }

    protected void unregisterBuddyListObserver() {
        if (mJidContentObserver != null) {
            parent.getContentResolver().unregisterContentObserver(mJidContentObserver);
            mJidContentObserver = null;
        }
    }

    protected static String PREF_RECIPIENTS;

    public static final int REQUEST_CODE_PICK_IM_CONTACTS = 101;

    /**
     * Convert the recipients into a JSON array and save it in shared preferences.
     */
    private void storeRecipients() {
        log.d("storeRecipients");
        // When there are no recipients, the key is removed rather than storing "[]", so a later
        // restore gets nothing to add.
        if (!mRecipients.isEmpty()) {
            log.d("size is > 0");
            JSONArray recipients = new JSONArray();
            for (IMRecipient recipient : mRecipients) {
                try {
                    log.d("convert to JSON: ", recipient.getIdentifier());
                    recipients.put(recipient.toJson());
                } catch (JSONException e) {
                    // Can't happen
                    log.e("can't happen...");
                }
            }
            Constants.putString(PREF_RECIPIENTS, recipients.toString());
        } else {
            // Make sure we have no recipients persisted.
            log.d("Make sure we have no recipients persisted");
            Constants.remove(PREF_RECIPIENTS);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        //
        // Set up address entry interface
        //
        mContactsEntryView = view.findViewById(R.id.contactEntryBox);
        // This runs before the listeners below are attached. Its lookups run in the background and
        // normally finish after view setup.
        onContactsUpdated();

        setUpAutoComplete();
        setUpSpanControl();
        preventContextMenu();

        mContactsEntryView.setOnFocusChangeListener((view1, hasFocus) -> {
            log.d("onFocusChange");
            // Typed text is committed on focus loss only while resumed and not during a touch.
            if (!hasFocus && isForeground && !isTouched) {
                log.d("lost focus");
                highlightLastSpan(false);
                useCurrentContactText();
            }
        });

        mContactsEntryView.setOnEditorActionListener((textView, actionId, event) -> {
            log.d("Editor action: ", actionId, " with event: ", (event == null) ? "null" : event.getAction());
            // when the user pressed 'next' but they never entered text, only move on if there are recipients
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                log.user("Pressed action next");
                // With no text and no recipients, the action is consumed so focus stays in this
                // box. With recipients, returning false lets the IME move to the next field.
                if (Strings.isEmpty(mContactsEntryView.getText().toString())) {
                    log.d("empty string");
                    if (mRecipients.isEmpty()) {
                        log.d("The user needs to add at least one recipient");
                        return true;
                    } else {
                        log.d("Move to the next field");
                        return false;
                    }
                } else {
                    log.d("Attempt to add the text as a recipient.");
                    useCurrentContactText();
                    return true;
                }
            }
            // when the user pressed done, attempt to complete the message
            else if (((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_NULL)) &&
                    ((event != null) && event.getAction() == KeyEvent.ACTION_DOWN)) {
                log.user("Pressed action done/null/down");
                useCurrentContactText();
                // Move focus to the message box
                if (parent.findViewById(R.id.chat_entry) != null) {
                    parent.findViewById(R.id.chat_entry).requestFocus();
                }
                return true;
            }
            // When the user pressed something else that we don't care about (probably navigating
            // within the edit text box), silently ignore it.
            else {
                return false;
            }
        });

        // Optional Widgets that are specific to one sub-class.
        setContactPicker(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mContactsEntryView != null && mContactsEntryView.getAdapter() != null) {
            log.d("Destroy the old cursor.  Otherwise it doesn't get closed and we leak it.");
            ((CursorAdapter) mContactsEntryView.getAdapter()).changeCursor(null);
        }
    }

    private void setUpSpanControl() {
        setUpSpanBackspace();
        mContactsEntryView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(s);
                ClickableSpan[] spans = ViewUtils.getSpans(ssb, 0, ssb.length(), ClickableSpan.class);
                if (spans.length > 0) {
                    ClickableSpan lastSpan = spans[spans.length - 1];
                    int newInputStart = ssb.getSpanEnd(lastSpan);
                    String newInput = ssb.subSequence(newInputStart, ssb.length()).toString();
                    // Entering spaces at the end of the text should not interfere with typing
                    if (newInput.trim().isEmpty() && !newInput.endsWith("   "))
                        return;
                    // New input after the last recipient must be separated from it by " \n "
                    if (!newInput.startsWith(" \n ") && !newInput.startsWith("  \n ")) {
                        // Other characters are allowed, even if they replace whitespace
                        newInput = newInput.replaceAll("^\\s*", " \n ");
                        ssb.replace(newInputStart, ssb.length(), newInput);
                        // Recalculate where the cursor should be
                        int cursorPositionFromEnd = ssb.length() - mContactsEntryView.getText().length();
                        int newCursorPosition = mContactsEntryView.getSelectionStart() + cursorPositionFromEnd;
                        // setText fires afterTextChanged again. The rewrite always puts " \n " in
                        // front, so that nested call sees input that starts with it and skips
                        // this branch.
                        mContactsEntryView.setText(ssb);
                        // If the shifted position falls outside the new text, the cursor goes to
                        // the end.
                        if (newCursorPosition < 0 || newCursorPosition > ssb.length())
                            newCursorPosition = ssb.length();
                        mContactsEntryView.setSelection(newCursorPosition);
                        return;
                    }
                }
                // Otherwise the highlighting of the last span should revert.
                highlightLastSpan(false);
                mContactsEntryView.resetBackspace();
                mContactsEntryView.setCanBackspaceLastSpan(false);
            }

            // Before changing the text, restore the cursor if missing
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mContactsEntryView.isCursorVisible()) {
                    mContactsEntryView.setCursorVisible(true);
                    // Setting the text again with the cursor visible, then selecting the end, puts
                    // the caret after the existing content before the edit is applied.
                    mContactsEntryView.setText(s);
                    mContactsEntryView.setSelection(s.length());
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    private void setUpSpanBackspace() {
        mContactsEntryView.setOnKeyListener((v, keyCode, event) -> {
            // Only handle backspaces when there is nothing but whitespace after the cursor:
            // the first one highlights the last recipient, the second one removes it.
            EditText et = (EditText) v;
            Editable str = et.getText();
            // This is the selection end. It is -1 when the view has no selection, and that case is
            // ignored.
            int selectionStart = et.getSelectionEnd();
            if (selectionStart < 0)
                return false;
            // Backspace handling only applies when everything after the cursor is whitespace.
            String rightMostChar = str.toString().substring(selectionStart);
            if (rightMostChar.trim().isEmpty()) {
                // Only ACTION_UP is counted, so one key press adds one to the backspace count, not
                // two.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                    mContactsEntryView.addBackspace();
                    // The first DEL either arms the last chip or highlights it. Returning early
                    // after highlighting skips resetBackspace, so the count stays at 1 and the
                    // next DEL reaches 2 and removes the chip.
                    if (mContactsEntryView.getBackspaceCount() == 1) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        ClickableSpan[] spans = ViewUtils.getSpans(ssb, 0, ssb.length(), ClickableSpan.class);
                        if (spans.length > 0) {
                            ClickableSpan lastSpan = spans[spans.length - 1];
                            int lastSpanEndIndex = ssb.getSpanEnd(lastSpan);
                            String afterLastRecipient = str.toString().substring(lastSpanEndIndex);
                            if (afterLastRecipient.trim().isEmpty()) {
                                if (mContactsEntryView.getCanBackspaceLastSpan()) {
                                    // Highlight the last span
                                    log.user("Highlighted last recipient with backspace");
                                    highlightLastSpan(true);
                                    return false;
                                }
                                mContactsEntryView.setCanBackspaceLastSpan(true);
                            }
                        }
                    } else if (mContactsEntryView.getBackspaceCount() == 2) {
                        // Delete the recipient
                        log.user("Removed recipient with second backspace");
                        // The set keeps insertion order, so the last array element is the chip
                        // shown last.
                        mRecipients.remove(mRecipients.toArray()[mRecipients.size() - 1]);
                        mContactsEntryView.setLastHighlighted(false);
                        updateRecipients();
                    }
                    mContactsEntryView.resetBackspace();
                }
            }
            return false;
        });
    }

    /* Override the long-click so we can block the ActionMode */
    private void preventContextMenu() {
        mContactsEntryView.setLongClickable(false);
        mContactsEntryView.setOnTouchListener((view, motionEvent) -> {
            // isTouched is true only while clearFocus runs. That stops the focus listener from
            // committing typed text when the loss of focus comes from a touch.
            isTouched = true;
            ((ContactsEntryTextView)view).resetBackspace();
            highlightLastSpan(false);
            view.clearFocus();
            isTouched = false;
            return false;
        });
        mContactsEntryView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Intentionally blank
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRecipients();
        isForeground = true;
    }

    public boolean tidyContactsWhenSendPressed() {
        // Before sending make sure that any contact names typed were picked up as
        // recipients.
        return useCurrentContactText();
    }

    /**
     * Try to use the current contact text.
     *
     * @return true if this address is valid or was added while the user waits for a contact lookup
     * to confirm that the address exists.  False if this chat message is definitely invalid.
     */
    protected boolean useCurrentContactText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(mContactsEntryView.getText());
        ClickableSpan[] spans;
        // Remove all valid contact spans
        while (true) {
            spans = ViewUtils.getSpans(ssb, 0, ssb.length(), ClickableSpan.class);
            if (spans.length == 0 || ssb.toString().trim().isEmpty())
                break;
            int spanStartIndex = ssb.getSpanStart(spans[0]);
            // spans[0] is always the first remaining chip. Deleting it each time means the loop
            // stops once no chips remain or only whitespace is left.
            int spanEndIndex = ssb.getSpanEnd(spans[0]) + 1;
            // This +1 was added to account for the trailing space after the contact name span.
            // However if the chat ends with a span, it could overrun the string and we should
            // avoid this.
            if (spanEndIndex > ssb.length())
                spanEndIndex = ssb.length();

            ssb.delete(spanStartIndex, spanEndIndex);
        }
        String s = ssb.toString().trim();
        if (s.isEmpty()) {
            return true;
        }

        // Runs of spaces give empty tokens. useThisImAddress treats an empty token as credible, so
        // extra spaces never cause the bad address dialog.
        return checkTheseImAddresses(s.split(" "));
    }

    /**
     * Try to resolve each of these names into registered contacts.
     *
     * @param addresses The addresses to resolve.
     * @return true if all the addresses are valid or are being resolved, false if any of them are
     * definitely invalid.
     */
    private boolean checkTheseImAddresses(String[] addresses) {
        boolean valid = true;
        ArrayList<IMRecipient> invalidAddrs = new ArrayList<>();
        for (String address : addresses) {
            // Collect the addresses that could not be used so they can be reported together.
            if(!useThisImAddress(address)) {
                invalidAddrs.add(IMRecipient.fromJid(null, address));
            }
        }

        if (!invalidAddrs.isEmpty()) {
            // Avoid popping up more than one dialog from this failure
            if (SystemClock.elapsedRealtime() - lastBadAddressDialogTime > 500) {
                lastBadAddressDialogTime = SystemClock.elapsedRealtime();
                showBadAddressDialog(invalidAddrs);
            }
            valid = false;
        }
        return valid;
    }

    /**
     * Check whether the address is an SMS address (telephone number) or an IM-specific
     * address. Implemented by sub-classes.
     *
     * @return true if the address is an SMS address
     */
    protected abstract boolean isSms(String address);

    /**
     * Try to resolve this address or name to a registered contact.  If we find a contact
     * or if we need to do a contact lookup this function returns true, which means keep the
     * address, if there is no match, then return false, which means delete it.
     *
     * @param address The address or name to check.
     * @return true If we have a credible address
     */
    protected boolean useThisImAddress(String address) {
        // An empty or null address is treated as credible and adds nothing.
        boolean haveCredibleAddress = true;

        if (!Strings.isEmpty(address)) {
            IMRecipient recipient;

            // Initialise the recipient - do basic validation of address (esp phone numbers)
            if (isSms(address)) {
                recipient = IMRecipient.fromSms(null, address, phoneNumbers);
            } else {
                // Assume it is a Jabber ID input to Jabber chat
                recipient = IMRecipient.fromJid(null, address);

                // There is no break, so if several existing recipients show the same name, the
                // last one wins.
                for (IMRecipient r : mRecipients) {
                    // Check IMRecipient name match and use existing
                    if (r.getNameForDisplay(phoneNumbers).equals(address)) {
                        recipient = r;
                    }
                }
            }

            // Validate the address and check to see if there is a matching contact.  True if valid.
            if (imSystem.validateImRecipient(recipient)) {
                // SMS recipients are added straight away
                if (recipient.isSms()) {
                    // SMS recipients appear at once. The lookup that follows may swap in the
                    // national form or add a contact name.
                    addRecipient(recipient);
                }
                // Lookup contact to identify / update name
                haveCredibleAddress = doContactLookup(recipient, false, true);
            } else {
                haveCredibleAddress = false;
            }
        }

        return haveCredibleAddress;
    }

    protected abstract void showBadAddressDialog(List<IMRecipient> recipients);

    protected void showBadAddressDialog(IMRecipient recipient) {
        showBadAddressDialog(Collections.singletonList(recipient));
    }

    public void useTheseRecipients(List<IMRecipient> recipients) {
        log.d("useTheseRecipients");
        // A null list just clears all recipients.
        mRecipients.clear();
        if (recipients != null) {
            mRecipients.addAll(recipients);
        }
        onContactsUpdated();
    }

    protected boolean doContactLookup(final IMRecipient recipient,
                                      final boolean reportUnknownContact, final boolean synchronous) {
        log.d("doContactLookup", recipient.getIdentifier());

        // track the lookups we are still waiting for
        mPendingRecipients.add(recipient);

        // The lookup callback cannot assign a local variable, so its verdict goes into this
        // one-element array. Only a synchronous lookup has written to it by the time this method
        // returns.
        final boolean[] result = {true}; // Assume success

        final AbstractContactDetails contactDetails = new AbstractContactDetails() {
            boolean mDoneOnce;
            IMRecipient mRecipient = recipient;
            final AbstractContactDetails mContactDetails = this;

            @Override
            public void updateContactDetails(Context context) {
                log.d("updateContactDetails");

                log.i("Contact lookup returns ", id, ",", name, ",", number);

                // drop callback unless we are still waiting for it
                if (mPendingRecipients.remove(mRecipient)) {
                    log.d("dropped old lookup");
                    if (mRecipient.isSms()) {
                        // A local number whose lookup came back with the number as its name
                        // matched no contact. mDoneOnce limits the retry with the national form to
                        // one attempt. This callback object is reused for that second lookup.
                        if (!mDoneOnce && mRecipient.isLocalSmsNumber() && number != null &&
                                number.equals(name)) {
                            // No contact matched this local number, so retry the lookup once
                            // with its national form.
                            mDoneOnce = true;
                            IMRecipient national = mRecipient.getNationalSmsRecipient();
                            removeRecipient(mRecipient);
                            addRecipient(national);
                            mRecipient = national;
                            mPendingRecipients.add(mRecipient);
                            // The retry re-enters this same callback, so mRecipient must already
                            // point at the national recipient before the lookup is started.
                            BaseContactLookup lookup = new BaseContactLookup(parent, mContactDetails);
                            lookup.execute(mRecipient.getNumber());
                        }
                        else if (mRecipient.isLocalSmsNumber()) {
                            log.i("Promote 7 digit number to 10 digit number for sending message");
                            removeRecipient(mRecipient);
                            mRecipient = mRecipient.getNationalSmsRecipient();
                        }
                    }
                    Boolean addRecipient = true;
                    // SMS recipients are kept whether or not a contact matched. Other recipients
                    // are kept only when the lookup returned a contact id.
                    if (mRecipient.isSms() || id != null) {
                        log.d("got mID");
                        mRecipient = mRecipient.updateWithName(name);
                        // make sure that this address isn't already in the list (hasn't been deleted etc)
                        for (IMRecipient r : mRecipients) {
                            if (r.isIdenticalTo(mRecipient)) {
                                // We will attempt to replace the old version with the new unless the user is
                                // doing some autocomplete (in which case we don't want to jump around
                                // with the text box).
                                log.d("found match");
                                // A fully built list is not redrawn while keepTrailingText is set,
                                // so half-typed text is not moved under the user.
                                if (!keepTrailingText) {
                                    updateRecipients();
                                }
                                addRecipient = false; // We've found a match so don't add this.
                                break;
                            }
                        }
                    } else {
                        // The contact lookup failed to uncover a contact to match this recipient.
                        addRecipient = false;
                        result[0] = false;
                        if (reportUnknownContact) {
                            showBadAddressDialog(mRecipient);
                        }
                    }
                    if (addRecipient) {
                        log.d("not found match");
                        // The recipient is taken out before it is added back, so the copy carrying
                        // the looked-up name takes its place.
                        removeRecipient(mRecipient);
                        addRecipient(mRecipient);
                    }
                }
            }
        };

        // Set up the callback.
        contactDetails.reportUnknownContact = reportUnknownContact;

        // And lookup the data we need.
        if (recipient.isGroupContact()) {
            // This is an already resolved GroupContact suggested chat
            // so we don't need to do any looking up to match it.
            addRecipient(recipient);
        } else if (GroupChatManager.isGroupChatRoomId(recipient.getAddress())) {
            // This is a previously used room id which we know about and manage
            // so we don't need to do any looking up to match it.
            addRecipient(recipient);
        } else if (recipient.isSms()) {
            BaseContactLookup lookup = new BaseContactLookup(parent, contactDetails);
            lookup.execute(recipient.getNumber());
        } else {
            IMContactLookup lookup = new IMContactLookup(mActivity, contactDetails);
            if (synchronous) {
                lookup.executeSynchronously(recipient.getAddress());
            } else {
                lookup.execute(recipient.getAddress());
            }
        }
        // An asynchronous lookup has not reported yet, so it is always treated as credible here.
        // SMS, group-contact and room-id recipients never take the synchronous path, so they also
        // return true even when "synchronous" is set.
        return synchronous? result[0]: true;
    }

    /**
     * Add the given recipient to the list of recipients.
     */
    protected abstract void addRecipient(IMRecipient recipient);


    protected void clearAddresses() {
        mRecipients.clear();
    }

    /**
     * Remove the given recipient from the list of recipients, and from the list seen by the user.
     */
    @SuppressWarnings("WeakerAccess")
    protected void removeRecipient(IMRecipient recipient) {
        // The view is rebuilt only when the recipient was actually present.
        boolean wasRecipient = mRecipients.remove(recipient);
        log.i("removeRecipient ", recipient, " ", wasRecipient);

        if (wasRecipient) {
            updateRecipients();
        }
    }

    /**
     * Initialise the ContactsEntryTextView UI with the list of recipients.
     */
    protected void updateRecipients() {
        log.d("updateRecipients");
        if (getActivity() != null) {
            log.d("got Activity");
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (final IMRecipient recipient : mRecipients) {
                // Append the names and text which need rewrapping.
                if (ssb.length() != 0) {
                    // Chips are separated by two spaces. Only text after the last chip is treated
                    // as new input.
                    ssb.append("  ");
                }
                int start = ssb.length();
                String nameForDisplay = recipient.getNameForDisplay(phoneNumbers);
                // Names longer than 30 characters are cut to their first 30 and wrapped in the
                // ellipsis string. For example, a 42-character name shows as the first 30 plus the
                // ellipsis.
                if (nameForDisplay.length() > 30) {
                    nameForDisplay =
                            getActivity().getString(R.string.im_recipient_elipsis,
                                    nameForDisplay.substring(0, 30));
                }
                ssb.append(nameForDisplay);
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        log.user("Show context dialog for participant ", recipient);
                        ViewRemoveDialog dialog =
                                ViewRemoveDialog.newInstance(SelectByIMFragment.this,
                                        recipient,
                                        phoneNumbers);
                        dialog.show(getFragmentManager(), "dialog");

                        mContactsEntryView.setSelection(mContactsEntryView.getText().length());
                    }
                };
                // Two spans cover the same range. The clickable span opens the dialog and the
                // image span draws the chip. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either
                // edge out of the chip.
                ssb.setSpan(span, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView recipientView = createRecipientView(nameForDisplay);
                Drawable d = convertViewToDrawable(recipientView);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ssb.setSpan(new CenteredImageSpan(d), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int cursorPositionFromEnd = 0;
            boolean shouldHighlightLastSpan = false;

            if (ssb.length() > 0) {
                // Make sure we have a trailing space so the user knows what to do next.
                ssb.append(" \n ");
            }

            // The last recipient can be backspaced unless we keep trailing text after it
            mContactsEntryView.setCanBackspaceLastSpan(true);

            // Include any text the user has entered which we are not turning into a recipient.
            // If we're in auto-complete mode we really should just replace the span which
            // contains the name but it isn't worth the complexity that that involves.  So
            // we do this by deleting all spans and then replacing any which we still need.
            if (keepTrailingText) {
                // Only text after the last chip is carried over, with its leading whitespace
                // stripped. Text typed between chips is dropped because the chips are rebuilt from
                // mRecipients.
                SpannableStringBuilder origSsb = new SpannableStringBuilder(mContactsEntryView.getText());
                ClickableSpan[] spans = ViewUtils.getSpans(origSsb, 0, origSsb.length(),
                        ClickableSpan.class);
                if (spans.length > 0) {
                    ClickableSpan lastSpan = spans[spans.length - 1];
                    int lastSpanEndIndex = origSsb.getSpanEnd(lastSpan);
                    String afterLastRecipient = origSsb.toString().substring(
                            lastSpanEndIndex).replaceAll("^\\s+", "");
                    if (!afterLastRecipient.isEmpty()) {
                        // Remember where the cursor is.  It probably isn't at the end of
                        // the string, because we're in amongst the text, completing a name.
                        cursorPositionFromEnd = mContactsEntryView.getText().length() -
                                mContactsEntryView.getSelectionStart();
                        ssb.append(afterLastRecipient);
                        mContactsEntryView.setCanBackspaceLastSpan(false);
                    }
                    // A highlight survives the rebuild only if the user had pressed backspace
                    // once.
                    shouldHighlightLastSpan = mContactsEntryView.isLastHighlighted() &&
                            (mContactsEntryView.getBackspaceCount() == 1);
                }
            }
            // From the first rebuild on, every later rebuild keeps trailing text. Only onCreate
            // resets this flag to false.
            keepTrailingText = true;

            mContactsEntryView.setText(ssb);
            int newCursorPosition = mContactsEntryView.getText().length() -
                    (cursorPositionFromEnd > 0 ? cursorPositionFromEnd : 0);
            // A negative position is clamped to 0.
            mContactsEntryView.setSelection(newCursorPosition < 0 ? 0 : newCursorPosition);
            mContactsEntryView.setMovementMethod(IMRecipientMovementMethod.getInstance());

            // If we one of the spans was highlighted because we are waiting to delete it we need to do this again.
            if (shouldHighlightLastSpan) {
                highlightLastSpan(true);
            }

            setUpAction();
        }
        else {
            log.d("Activity isn't valid - store the recipients in case we get destroyed.");
            // Without an activity the view cannot be rebuilt, so the list is persisted instead.
            storeRecipients();
        }
    }

    /**
     * Highlight the last span to notify user of deletion action
     */
    private void highlightLastSpan(boolean highlightSpan) {
        // Un-highlighting when nothing is highlighted is a no-op, which avoids resetting the text.
        if (!highlightSpan && !mContactsEntryView.isLastHighlighted())
            return;

        mContactsEntryView.setLastHighlighted(highlightSpan);

        // Replace the image of the last contact chip in the TextView
        Editable contactText = mContactsEntryView.getText();
        SpannableStringBuilder lastSsb = new SpannableStringBuilder(contactText);
        CenteredImageSpan[] spans = ViewUtils.getSpans(lastSsb, 0, lastSsb.length(),
                CenteredImageSpan.class);
        if (spans.length > 0) {
            CenteredImageSpan lastSpan = spans[spans.length - 1];
            int start = lastSsb.getSpanStart(lastSpan);
            int end = lastSsb.getSpanEnd(lastSpan);
            lastSsb.removeSpan(lastSpan);

            // The chip image is redrawn from the text under the span, which is the displayed name
            // and may already be truncated.
            TextView oldView =  createRecipientView(contactText.toString().substring(start, end),
                    highlightSpan);
            Drawable d = convertViewToDrawable(oldView);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            lastSsb.setSpan(new CenteredImageSpan(d), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This adds a trailing space on every call and moves the cursor to the end.
            mContactsEntryView.setText(lastSsb.append(" "));
            mContactsEntryView.setSelection(mContactsEntryView.getText().length());
        }
    }

    public Set<IMRecipient> getRecipients() {
        return mRecipients;
    }

    /**
     * Update the list of which participants have been nominated to receive this chat.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, final Intent data) {
        log.d("onActivityResult");

        super.onActivityResult(reqCode, resultCode, data);

        if ((reqCode == REQUEST_CODE_PICK_IM_CONTACTS) && (resultCode == Activity.RESULT_OK)) {
            log.d("participant pick result ", data);
            log.i("User changed IM contact choices");

            ArrayList<IMRecipient> recipients =
                    data.getParcelableArrayListExtra("recipients");
            mRecipients.clear();
            mRecipients.addAll(recipients);
            onContactsUpdated();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.d("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // This saves a copy in the set's order. onCreate reads it back on rotation.
        outState.putParcelableArrayList("recipients", new ArrayList<>(mRecipients));
    }

    private TextView createRecipientView(String name) {
        return createRecipientView(name, false);
    }

    private TextView createRecipientView(String name, boolean highLight) {
        log.d("createRecipientView");
        TextView view = new TextView(getActivity());
        view.setText(name);
        view.setTextAppearance(highLight ? R.style.chatRecipTextAppearance_Highlighted :
                R.style.chatRecipTextAppearance);
        view.setBackgroundResource(R.drawable.recipient_background_shape);
        int padding = getResources().getDimensionPixelSize(R.dimen.chat_recip_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);

        return view;
    }

    private Drawable convertViewToDrawable(View view) {
        log.d("convertViewToDrawable");
        // UNSPECIFIED lets the view take its natural size before it is rendered into a bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);

        Resources res = parent.getResources();
        return new BitmapDrawable(res, view.getDrawingCache());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.new_msg_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide the attachment menu option
        menu.findItem(R.id.chat_attach).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.chat_attach:
                // Typed names are committed first so they count as recipients before the
                // attachment chooser opens.
                useCurrentContactText();
                log.user("Clicked chat_attach");
                // This assumes the fragment with id text_chat is a TextSender.
                TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
                textSender.displayAttachmentTypeChooser(false);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onContactsUpdated() {
        log.i("handling contact change");

        // This empties the pending set before any new lookups start, so results still in flight
        // from earlier lookups are dropped by their callbacks.
        mPendingRecipients.clear();

        if (getActivity() != null) {
            log.d("got Activity");
            getActivity().runOnUiThread(() -> {
                log.d("This is a set of recipients which we require a contact match for.");
                LinkedHashSet<IMRecipient> pending = new LinkedHashSet<>();
                LinkedHashSet<IMRecipient> updatedList = new LinkedHashSet<>();
                // SMS recipients are rebuilt from their number alone, which discards any old name.
                // All other recipients are held back and only return to mRecipients when their
                // lookup finds a contact. Failures are reported because reportUnknownContact is
                // true.
                for (IMRecipient recipient : mRecipients) {
                    log.d("add pending recipient: ", recipient);
                    if (recipient.isSms()) {
                        updatedList.add(IMRecipient.fromSms(null, recipient.getNumber(), phoneNumbers));
                    } else {
                        pending.add(recipient);
                    }
                }

                mRecipients = updatedList;

                for (IMRecipient recipient : pending) {
                    doContactLookup(recipient, true, false);
                }
                // This also starts a lookup for every rebuilt SMS recipient, so the lookup can
                // fill its contact name back in.
                for (IMRecipient number : mRecipients) {
                    doContactLookup(number, true, false);
                }
            });
        }
    }

    /**
     * A dialog fragment for viewing a recipient to allow you to remove or view it
     * <p/>
     * SMS participants you can remove or add to contacts.
     * <p/>
     * Contact participants of any type can be removed or viewed in the Contacts app.
     */
    public static class ViewRemoveDialog extends MaxDialogFragment {

        private static final String ARG_TITLE = "title";
        private static final String ARG_RECIPIENT = "recipient";

        public static ViewRemoveDialog newInstance(SelectByIMFragment parent,
                                                   IMRecipient recipient, PhoneNumbers phoneNumbers) {
            log.d("newInstance (ViewRemoveDialog)");

            Bundle args = new Bundle();
            args.putParcelable(ARG_RECIPIENT, recipient);
            args.putString(ARG_TITLE, recipient.getNameForDisplay(phoneNumbers));

            ViewRemoveDialog viewRemoveDialog = new ViewRemoveDialog();
            // The target fragment is how the button handlers reach this fragment's removeRecipient
            // and its activity.
            viewRemoveDialog.setTargetFragment(parent, 0);
            viewRemoveDialog.setArguments(args);
            return viewRemoveDialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            final IMRecipient recipient = getArguments().getParcelable(ARG_RECIPIENT);
            FragmentActivity parent = getActivity();
            AlertDialog alertDialog;

            //noinspection ConstantConditions
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(getArguments().getString(ARG_TITLE));
            builder.setNegativeButton(R.string.mms_attachment_remove_button, (dialog, which) -> {
                // Remove this address from the list of recipients.
                log.user("Remove participant ", recipient);
                ((SelectByIMFragment) getTargetFragment()).removeRecipient(recipient);
            });
            // Contacts get a view button and plain SMS numbers get an add-to-contacts button. Any
            // other recipient only gets remove.
            if (recipient.isContact()) {
                builder.setNeutralButton(R.string.mms_view_recipient_button, (dialog, which) -> {
                    // Call the contact app to show this contact.
                    log.user("View Contact for participant ", recipient);
                    ((IMChooserParent)((SelectByIMFragment)getTargetFragment())
                            .getActivity()).onViewContactPressed(recipient);
                });
            }
            else if (recipient.isSms()) {
                builder.setNeutralButton(R.string.mms_add_recipient_to_contacts_button, (dialog, which) -> {
                    log.user("Add contact from participant ", recipient);
                    ((IMChooserParent)((SelectByIMFragment)getTargetFragment())
                            .getActivity()).onAddContactPressed(recipient.getNumber());
                });
            }
            alertDialog = builder.create();
            return (alertDialog);
        }
    }

    protected abstract void setUpAction();

    /**
     * Set up the auto-complete widget to prompt us as we type names.  The required
     * set-up depends on the type of messaging we are doing.
     */
    protected abstract void setUpAutoComplete();

    /**
     * Hook to set up optional widgets that are specific to one sub-class.
     */
    protected abstract void setContactPicker(View view);
}
