/*
 * Shows a dialog with one email-style text field, prefilled from the address given to newInstance,
 * where the user types a chat address. On the positive button the text is normalized with IMUtils,
 * wrapped as an IMRecipient and checked. A valid address goes to the hosting activity through
 * ChatAddressSelectionListener; an invalid one closes this dialog and opens
 * InvalidChatAddressDialog with the raw text. The hosting activity must implement
 * ChatAddressSelectionListener or the cast in the click handler fails.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

public class AddNewChatAddressDialog extends MaxDialogFragment {

    private static final Logger log = new Logger(AddNewChatAddressDialog.class);

    /**
     * Bundle key for the prefilled address, not a log tag.
     */
    private static final String TAG = "chatAddress";

    /**
     * The address travels in the arguments bundle rather than a field, so onCreateDialog can read
     * it back after the fragment is recreated; a null or empty address leaves the field blank.
     */
    public static AddNewChatAddressDialog newInstance(String chatAddress) {
        Bundle args = new Bundle(1);
        args.putString(TAG, chatAddress);

        AddNewChatAddressDialog dialog = new AddNewChatAddressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by super is discarded; an AlertDialog is built instead.
        super.onCreateDialog(savedInstanceState);

        String add = getString(R.string.contacts_add_new_chat_address_confirm);
        String cancel = getString(R.string.global_Cancel);
        View enteredChatAddressView = getActivity().getLayoutInflater().
                inflate(R.layout.contact_add_chat_address, null);
        EditText input = (EditText) enteredChatAddressView.findViewById(R.id.contact_add_chat_address_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String chatAddress = getArguments().getString(TAG);
        // Strings.isEmpty covers null as well as empty, and the prefill is trimmed so surrounding
        // spaces from the caller are not shown.
        if (!Strings.isEmpty(chatAddress)) {
            input.setText(chatAddress.trim());
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_add_new_chat_address_title)
                .setView(enteredChatAddressView)
                .setPositiveButton(add, (dialoginterface, i) -> {
                    String enteredChatAddress = input.getText().toString();
                    log.user("Entered: ", enteredChatAddress);

                    // Validity is judged on the normalized form, and that normalized form is what
                    // the activity receives.
                    String normalizedJid = IMUtils.normalizeAddress(enteredChatAddress);
                    IMRecipient imRecipient = IMRecipient.fromJid(null, normalizedJid);
                    if (IMUtils.isValidImRecipient(imRecipient)) {
                        // Send the chat address back to the parent Activity
                        ChatAddressSelectionListener activity = (ChatAddressSelectionListener) getActivity();
                        activity.onChatAddressSelected(normalizedJid);
                        dialoginterface.dismiss();
                    } else {
                        log.w("Entered address was invalid: ", normalizedJid);
                        dialoginterface.dismiss();
                        // The invalid-address dialog gets the text as typed, not the normalized
                        // form, so the user sees their own input.
                        InvalidChatAddressDialog dialog1 = InvalidChatAddressDialog.newInstance(enteredChatAddress);
                        dialog1.show(getActivity().getSupportFragmentManager(), "InvalidChatAddressDialog");
                    }
                })
                .setNegativeButton(cancel, (dialoginterface, i) -> {
                    log.user("Cancelled add new chat address");
                    // cancel rather than dismiss, so any cancel listener on the dialog runs before
                    // it closes.
                    dialoginterface.cancel();
                })
                .create();

        // Make the keyboard appear for this dialog
        Window window = dialog.getWindow();
        // Set on the window after create() so the soft keyboard opens as soon as the dialog gains
        // focus.
        window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }
}
