/*
 * Builds a list dialog showing the chat addresses passed in through its arguments, followed by
 * four fixed entries: no address, add a new address, link with an existing address, and cancel.
 * Callers create it with newInstance so that the arguments bundle holds the address array, which
 * onCreateDialog reads back. The host activity must implement ChatAddressSelectionListener,
 * because it receives the chosen address, or an empty string for the "none" entry. The add-new
 * entry opens a second dialog, and the link entry starts an activity for a result on the host
 * activity.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

// Dialog to ask the user which chat address they wish to link with.
public class SelectChatAddressDialog extends MaxDialogFragment
{
    private static final Logger log = new Logger(SelectChatAddressDialog.class);

    private static final String CHAT_ADDRESSES_TAG = "chat_addresses";

    private ChatAddressSelectionListener mListener;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so state must
     * travel in the arguments bundle set by newInstance.
     */
    public SelectChatAddressDialog() {}

    public static SelectChatAddressDialog newInstance(String[] chatAddresses)
    {
        Bundle args = new Bundle(1);
        args.putStringArray(CHAT_ADDRESSES_TAG, chatAddresses);
        SelectChatAddressDialog dialog = new SelectChatAddressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_select_address_title);

        String[] chatAddresses = getArguments().getStringArray(CHAT_ADDRESSES_TAG);

        // Build up a dialog with the list of connected chat addresses plus the option to
        // add a new one.
        String addNewChatAddress = getString(R.string.contacts_add_new_chat_address);
        String linkWithExistingChatAddress = getString(R.string.contacts_link_with_chat_address);
        String cancel = getString(R.string.global_Cancel);
        String noChatAddress = getString(R.string.contacts_link_none);

        // The four extra slots come after the addresses; with two addresses, indices 0–1 are
        // addresses, 2 is none, 3 is add new, 4 is link existing and 5 is cancel.
        final CharSequence[] selections = new CharSequence[chatAddresses.length + 4];
        System.arraycopy(chatAddresses, 0, selections, 0, chatAddresses.length);
        // The cast throws ClassCastException if the host activity does not implement the listener.
        mListener = (ChatAddressSelectionListener) getActivity();

        selections[chatAddresses.length] = noChatAddress;
        selections[chatAddresses.length + 1] = addNewChatAddress;
        selections[chatAddresses.length + 2] = linkWithExistingChatAddress;
        selections[chatAddresses.length + 3] = cancel;

        builder.setItems(selections, (DialogInterface.OnClickListener) (dialog, which) -> {
            if (which < chatAddresses.length)
            {
                log.user("Choose chat address: ", chatAddresses[which]);
                mListener.onChatAddressSelected(chatAddresses[which]);
                dialog.dismiss();
            }
            else if (which == chatAddresses.length)
            {
                log.user("Link with no chat address");
                // An empty string tells the listener that no chat address was chosen.
                mListener.onChatAddressSelected("");
                dialog.dismiss();
            }
            else if (which == chatAddresses.length + 1)
            {
                log.user("Add a new chat address");
                dialog.dismiss();
                AddNewChatAddressDialog.newInstance(null)
                        .show(getActivity().getSupportFragmentManager(), "AddNewChatAddressDialog");
            }
            else if (which == chatAddresses.length + 2)
            {
                log.user("Link with existing chat address");
                Intent chooseChatAddressIntent = new Intent(getActivity(), ChooseChatAddressActivity.class);
                // The result goes to the host activity's onActivityResult with request code 0, not
                // to this fragment.
                getActivity().startActivityForResult(chooseChatAddressIntent, 0);
                dialog.dismiss();
            }
            else
            {
                log.user("Cancel");
                // The dialog is cancelled rather than dismissed, and the listener is not called.
                dialog.cancel();
            }
        });
        return builder.create();
    }
}
