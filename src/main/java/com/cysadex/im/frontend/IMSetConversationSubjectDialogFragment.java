/*
 * Shows a non-cancelable dialog for setting a conversation's subject and reports the outcome to a
 * target fragment that must implement SetConversationSubjectDialogFragmentListener. newInstance
 * puts the conversation id and current subject into the arguments, and onCreateDialog reads them
 * back, prefills the text field and builds the dialog. onStart then swaps in its own click handler
 * for the positive button, so an empty field leaves the dialog open, while a non-empty subject is
 * reported with the conversation id before the dialog is dismissed. Cancel tells the listener
 * through its negative callback.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

public class IMSetConversationSubjectDialogFragment extends MaxDialogFragment
{
    public interface SetConversationSubjectDialogFragmentListener {
        /**
         * Receives the conversation id from the arguments and the text exactly as typed; only the
         * length is checked, so a subject made of spaces is still passed on.
         */
        void onSetConversationSubjectPositiveClick(String conversationId, String subject);
        void onSetConversationSubjectNegativeClick();
    }

    private SetConversationSubjectDialogFragmentListener mListener;
    private EditText mEditText;
    private String mSubject;
    private String mConversationId;

    private static final Logger log = new Logger("IM-SetConversationSubjectDialogFragment", null);

    public static IMSetConversationSubjectDialogFragment newInstance(Fragment targetFragment, String convId, String subject)
    {
        IMSetConversationSubjectDialogFragment dialogFragment = new IMSetConversationSubjectDialogFragment();
        dialogFragment.setTargetFragment(targetFragment, 0);
        // The conversation id and subject are kept in the arguments so they survive recreation.
        Bundle args = new Bundle();
        args.putString("convId", convId);
        args.putString("subject", subject);
        dialogFragment.setArguments(args);
        // With cancelling turned off, the back key and touches outside do not close the dialog, so
        // it closes only through one of the two buttons.
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        // Throws ClassCastException if the target fragment does not implement the listener;
        // without a target, mListener is null.
        mListener = (SetConversationSubjectDialogFragmentListener) getTargetFragment();
        mConversationId = getArguments().getString("convId");
        mSubject = getArguments().getString("subject");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.im_set_conversation_subject_dialog_fragment, null);

        // Set initial text
        mEditText = root.findViewById(R.id.conversation_subject);
        // A null subject leaves the field empty; otherwise setSelection puts the cursor after the
        // existing text so typing adds to it.
        if (mSubject != null) {
            mEditText.setText(mSubject);
            mEditText.setSelection(mSubject.length());
        }

        // Set up dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(root)
            .setPositiveButton(R.string.im_group_chat_set_subject_dialog_confirm_button_text, (dialogInterface, k) -> {
                /* Handled by the click listener set in onStart, so the dialog stays open on an empty subject */
            })
            .setNegativeButton(R.string.im_group_chat_set_subject_dialog_cancel_button_text, (dialogInterface, i) -> {
                log.user("Clicked Cancel on Set Subject");
                mListener.onSetConversationSubjectNegativeClick();
            })
            .setTitle(R.string.set_subject_dialog_title)
            .create();

        // Ensure the keyboard is shown as soon as the dialog appears
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The dialog's buttons can be looked up only once the dialog has been shown, which
        // DialogFragment does by the time super.onStart returns; looking them up in onCreateDialog
        // would return null.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's listener stops AlertDialog from closing itself on this
            // button, which is why the handler calls dismiss itself.
            positiveButton.setOnClickListener(v -> {
                String subject = mEditText.getText().toString();
                log.user("Set Subject to: ", subject);
                // We know if there is no subject, we aren't able to set the conversation one
                if (subject.length() > 0)
                {
                    mListener.onSetConversationSubjectPositiveClick(mConversationId, subject);
                    IMSetConversationSubjectDialogFragment.this.dismiss();
                }
            });
        }
    }
}
