package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.common.Constants;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * A confirmation dialog with an optional "Don't ask again" box. Its choice is stored under
 * mPreferenceName and checked by show().
 */
public class ConfirmDialogFragment extends MaxDialogFragment {

    private static final Logger log = new Logger(ConfirmDialogFragment.class);

    private CheckBox mDontAskAgainCheckbox;
    private String mMessage, mTitle, mPreferenceName, mPositiveButtonText;
    private DialogInterface.OnClickListener mListener;

    /**
     * Creates a dialog fragment to confirm an action.
     *
     * @param fragTarget         The calling/targetFragment of the dialog.
     * @param titleId            The title of the dialog.
     * @param messageId          The message text contained in the dialog.
     * @param positiveStringId   The positive button text. Negative button is automatic.
     * @param listener           The listener to act when positive button clicked.
     * @param preferenceName     If not null, the SharedPreferences field associated with the
     *                           user checking "Don't ask again".
     * @return                   The confirm dialog fragment.
     */
    public static ConfirmDialogFragment newInstance(Fragment fragTarget, int titleId, int messageId,
            int positiveStringId, DialogInterface.OnClickListener listener, String preferenceName) {
        // Resolves the string resources through the target fragment, so it must already be
        // attached.
        return newInstance(fragTarget,
                fragTarget.getString(titleId),
                fragTarget.getString(messageId),
                fragTarget.getString(positiveStringId),
                listener,
                preferenceName);
    }

    /**
     * Creates a dialog fragment to confirm an action.
     *
     * @param fragTarget           The calling/targetFragment of the dialog.
     * @param title                The title text of the dialog.
     * @param message              The message text contained in the dialog.
     * @param positiveButtonString Nullable string to set as the positive button text.
     * @param listener             The listener to act when positive button clicked.
     * @param preferenceName       If not null, the SharedPreferences field associated with the user
     *                             checking "Don't ask again".
     * @return                     The confirm dialog fragment.
     */
    public static ConfirmDialogFragment newInstance(Fragment fragTarget, String title,
            String message, String positiveButtonString,
            DialogInterface.OnClickListener listener, String preferenceName) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        // Request code 0 is fixed. Results go to the listener, not onActivityResult.
        dialog.setTargetFragment(fragTarget, 0);
        dialog.mTitle = title;
        dialog.mMessage = message;
        // A null button label falls back to the generic confirm string.
        dialog.mPositiveButtonText = (positiveButtonString != null) ?
                positiveButtonString :
                fragTarget.getString(R.string.global_Confirm);
        dialog.mListener = listener;
        dialog.mPreferenceName = preferenceName;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // A dialog the system recreated has no listener (the caller's action cannot be saved), so
        // it closes rather than ask a question whose answer nothing would act on.
        if (mListener == null) {
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.confirm_dialog_fragment, null);
        mDontAskAgainCheckbox = ((CheckBox) dialogView.findViewById(R.id.dontAskAgainCheckBox));
        // The box always starts unchecked; any earlier choice only matters through show().
        mDontAskAgainCheckbox.setChecked(false);
        ((TextView)dialogView.findViewById(R.id.text)).setText(mMessage);

        builder.setTitle(mTitle)
                .setView(dialogView)
                                        .setPositiveButton(mPositiveButtonText,
                                                (dialog, id) -> {
                                                    // Only the positive button saves the checkbox, so
                                                    // cancelling never suppresses future prompts.
                                                    if (mPreferenceName != null) {
                                                        Constants.putBoolean(
                                                                mPreferenceName,
                                                                mDontAskAgainCheckbox.isChecked());
                                                    }
                                                    mListener.onClick(dialog, id);
                                                })
                                        .setNegativeButton(R.string.global_Cancel,
                                                (dialog, id) -> {
                                                    log.user("Dialog dismissed");
                                                    // Cancel only dismisses; the listener is not told.
                                                    dialog.dismiss();
                                                })
                .setInverseBackgroundForced(true);
        return builder.create();
    }

    /**
     * Call this instead of the inherited show(manager, tag), because this one honours "Don't ask
     * again" and finds the manager from the target fragment.
     */
    public void show() {
        if(Constants.getBoolean(mPreferenceName, false)) {
            // The dialog is skipped and the listener runs as if confirmed with id 0. The dialog
            // argument is whatever getDialog returns, which is null when the fragment was never
            // shown.
            mListener.onClick(getDialog(), 0);
        } else {
            show(getTargetFragment().getFragmentManager(), "confirm_dialog_fragment");
        }
    }
}
