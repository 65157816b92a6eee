/*
 * Lists contacts, asking the base list to keep only those with a chat address and to grey out
 * merged contacts, and returns one chosen address to the starting activity as an Intent extra. A
 * short click on a merged contact shows AlreadyLinkedDialog. Otherwise the contact's chat
 * addresses are loaded and ChooseChatAddressDialog is shown. That dialog reaches this fragment as
 * its target fragment and calls setResultAndFinish, which sets parent's result and finishes it.
 * Group and large BG contacts are excluded by the list settings, and their click handlers throw
 * IllegalStateException.
 */
package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentTransaction;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.Arrays;
import java.util.List;

/**
 * List of contacts with at least one chat address.
 * <p>
 * Upon selection of a contact display a dialog for selecting which of that contact's chat addresses to
 * link with this chat.
 */
public class ChooseChatAddressFragment extends AbstractContactsListFragment {

    private static final Logger log = new Logger(ChooseChatAddressFragment.class);

    private List<String> chatAddresses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String[] savedChatAddresses = savedInstanceState.getStringArray("chat_addresses");
            if (savedChatAddresses != null) {
                // Arrays.asList gives a fixed-size list backed by the restored array.
                chatAddresses = Arrays.asList(savedChatAddresses);
            }
        }
    }

    /**
     * Display a dialog to pick one of the chat addresses for the contact that the user has requested.
     *
     * @param lookupUri URI for the contact
     */
    private void pickAndChooseChatAddress(Uri lookupUri) {
        log.d("pickAndChooseChatAddress for ", lookupUri);
        try {
            // Both isMergedContact and getChatAddresses can throw ContactNotFoundException, which
            // the catch below only logs.
            if (contactDisplayUtils.isMergedContact(lookupUri)) {
                // The dialog is shown through a transaction on the back stack, so Back pops the
                // dialog rather than leaving the activity.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack(null);

                AlreadyLinkedDialog dialogFragment = AlreadyLinkedDialog.newInstance();
                // The target fragment is how the dialog finds this fragment again, including after
                // recreation.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(ft, "AlreadyLinkedDialogFragment");
            } else {
                chatAddresses = contactDisplayUtils.getChatAddresses(lookupUri);
                // With no addresses nothing is shown and no result is set; the user stays on the
                // list.
                if (chatAddresses.isEmpty()) { // Should be weeded out by list display
                    log.e("User unexpectedly selected contact with no chat address");
                } else {
                    log.user("Picked contact with a chat address: ", chatAddresses);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ChooseChatAddressDialog dialogFragment =
                        ChooseChatAddressDialog.newInstance(chatAddresses);
                    dialogFragment.setTargetFragment(this, 0);
                    // The literal matches ChooseChatAddressDialog.TAG.
                    dialogFragment.show(ft, "ChooseNumberDialogFragment");
                }
            }
        } catch (ContactNotFoundException e) {
            log.e("User managed to select a contact which couldn't be found!");
        }
    }

    /**
     * Send the result back to the Activity that started this.
     *
     * @param chosenChatAddress The address that we want to link the chat to
     */
    private void setResultAndFinish(String chosenChatAddress) {
        // A null address reports RESULT_CANCELED; the dialog's item handler always passes the
        // selected array entry.
        if (chosenChatAddress != null) {
            log.i("User has chosen a chat address: ", chosenChatAddress);

            // Return the chosen address to the calling activity
            Intent data = new Intent();
            // The calling activity must read the address under this exact extra key.
            data.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChatAddressKey", chosenChatAddress);
            parent.setResult(Activity.RESULT_OK, data);
        } else {
            log.i("User has cancelled choosing a chat address");
            parent.setResult(Activity.RESULT_CANCELED);
        }
        // parent finishes in both branches, so a choice always closes the activity.
        parent.finish();
    }

    @Override
    protected void handleUserShortClickOnContact(Uri contactLookupUri) {
        pickAndChooseChatAddress(contactLookupUri);
    }

    @Override
    protected void handleUserShortClickOnGroupContact(long groupId) {
        // Group contacts are not shown here (showGroupContacts is false), so a click on one is
        // treated as impossible.
        throw new IllegalStateException();
    }

    @Override
    protected void handleUserShortClickOnLargeBGContact(View view, ContactsListData data) {
        // We don't allow BG contacts to be displayed
        throw new IllegalStateException();
    }

    @Override
    boolean onlyShowContactsWithNumbers() { return false; }

    @Override
    boolean showLargeBGContacts() { return false; }

    @Override
    boolean showGroupContacts() { return false; }

    @Override
    boolean onlyShowContactsWithChatAddresses() { return true; }

    @Override
    boolean greyOutMergedContacts() { return true; }

    @Override
    protected boolean contextMenuSupported() {
        return false;
    }

    public static class AlreadyLinkedDialog extends MaxDialogFragment {

        private static final String TAG = "AlreadyLinkedDialogFragment";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            // OK only dismisses; no result is set and the user stays on the list.
            return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.contacts_already_linked_chat)
                .setPositiveButton(getString(R.string.global_OK),
                    (dialog, which) -> dialog.dismiss())
                .create();
        }

        public static AlreadyLinkedDialog newInstance() {
            return new AlreadyLinkedDialog();
        }
    }

    public static class ChooseChatAddressDialog extends MaxDialogFragment {

        private static final String CHAT_ADDRESS_ARRAY_KEY = "chatAddresses";

        private static final String TAG = "ChooseNumberDialogFragment";

        public static ChooseChatAddressDialog newInstance(List<String> chatAddresses) {
            ChooseChatAddressDialog fragment = new ChooseChatAddressDialog();

            Bundle args = new Bundle();
            // The list is copied into a String[] because that is what the Bundle stores; the
            // arguments survive recreation.
            args.putStringArray(CHAT_ADDRESS_ARRAY_KEY, chatAddresses.toArray(new String[chatAddresses.size()]));
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            Bundle args = getArguments();
            // Read from the arguments, not a field, so the dialog can be rebuilt after recreation.
            final String[] chatAddresses = args.getStringArray(CHAT_ADDRESS_ARRAY_KEY);

            String cancelString = getString(R.string.global_Cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The adapter shows the same array the click handler indexes, so which (the tapped
            // row) picks the matching address.
            builder.setAdapter(new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, chatAddresses),
                (dialog, which) -> {
                    log.user("Chose to link with chat address: ", chatAddresses[which]);
                    ((ChooseChatAddressFragment) getTargetFragment()).setResultAndFinish(chatAddresses[which]);
                    dialog.dismiss();
                })
                .setTitle(R.string.contacts_select_address_to_link_title)
                .setNegativeButton(cancelString, (dialog, which) -> {
                    log.user("Cancelled pick to link with chat address dialog");
                    // Cancelling only closes the dialog; the activity stays open on the list with
                    // no result set.
                    dialog.cancel();
                });
            return builder.create();
        }
    }
}
