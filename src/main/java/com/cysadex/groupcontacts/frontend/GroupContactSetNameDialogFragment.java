/*
 * Shows a non-cancelable alert dialog with one text field, prefilled with the given name, and
 * reports either the entered name or a cancel to a listener. newInstance stores the listener and,
 * when it is a Fragment, also registers it as the target fragment. onCreateDialog falls back to
 * that target when the listener field is null after recreation. The confirm button's handler is
 * attached in onStart, so a click with an empty field leaves the dialog open; only a non-empty
 * name is delivered, and then the dialog is dismissed.
 */
package com.cysadex.groupcontacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

/**
 * Dialog for entering a group contact name. The result goes only to the listener given to
 * newInstance, found again through the target fragment after recreation.
 */
public class GroupContactSetNameDialogFragment extends MaxDialogFragment {
    private static final Logger log = new Logger(GroupContactSetNameDialogFragment.class);

    private String mName;
    private EditText mEditText;
    private GroupContactSetNameDialogFragmentListener mListener;

    public interface GroupContactSetNameDialogFragmentListener {
        void onSetGroupContactNamePositiveClick(String name);
        void onSetGroupContactNameNegativeClick();
    }

    public static GroupContactSetNameDialogFragment newInstance(
            GroupContactSetNameDialogFragmentListener listener,
            String name) {
        GroupContactSetNameDialogFragment f = new GroupContactSetNameDialogFragment();
        f.mListener = listener;
        // The listener fragment is kept as the target too, so a recreated dialog finds it again.
        if (listener instanceof Fragment) {
            f.setTargetFragment((Fragment) listener, 0);
        }
        f.mName = name;
        // Back presses and outside touches do not close the dialog, so it ends only through one of
        // its two buttons.
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (mListener == null) {
            // The cast throws ClassCastException if the target fragment does not implement the
            // listener; a null target leaves mListener null, and both callbacks check for that.
            mListener = (GroupContactSetNameDialogFragmentListener) getTargetFragment();
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.group_contact_set_name_dialog_fragment, null);
        mEditText = (EditText) view.findViewById(R.id.group_contact_name);

        if (mName != null) {
            mEditText.setText(mName);
            // Puts the cursor at the start of the prefilled name instead of selecting it.
            mEditText.setSelection(0);
        }

        // The confirm button gets an empty handler here only so that the button exists.
        // AlertDialog dismisses itself after any of its own button handlers, so the real handler
        // is set on the Button in onStart.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.group_contact_set_name_dialog_confirm_button_text, (dialogInterface, i) -> { })
                .setNegativeButton(R.string.group_contact_set_name_dialog_cancel_button_text,
                        (dialogInterface, i) -> {
                            log.user("Clicked Cancel on Set Name");
                            if (mListener != null) {
                                mListener.onSetGroupContactNameNegativeClick();
                            }
                        })
                .setTitle(R.string.group_contact_set_name_dialog_title)
                .create();

        // Asks for the soft keyboard to be shown when the dialog window opens, so the user can
        // type at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getButton returns a usable button only once the dialog has been shown, which happens in
        // super.onStart.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(
                    view -> {
                        String displayName = mEditText.getText().toString();
                        // Only a hash of the typed name is written to the log.
                        log.user("Set Group Contact name to: ", LogHasher.logHasher(displayName));
                        // Empty text, for example "", does nothing and keeps the dialog open. A
                        // single space has length 1, so it passes and is delivered as the name.
                        if (displayName.length() > 0) {
                            if (mListener != null) {
                                mListener.onSetGroupContactNamePositiveClick(displayName);
                            }
                            dismiss();
                        }
                    }
            );
        }
    }
}
