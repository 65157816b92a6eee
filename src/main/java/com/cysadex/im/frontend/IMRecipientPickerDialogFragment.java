/*
 * Shows a dialog that lists possible IM recipients, passed in its arguments as parcelables, with
 * each row showing the recipient's labelled address and an SMS or IM icon. The result goes to the
 * target fragment, which must implement IMRecipientPickerSelectionListener. A row tap sets
 * mUserChoseRecipient, calls onAddressSelected and dismisses the dialog, so the onDismiss that
 * follows stays quiet. Cancel, or any other dismissal while the flag is unset, leads onDismiss to
 * call onAddressNotSelected.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class IMRecipientPickerDialogFragment extends MaxDialogFragment {
    /**
     * Argument key under which newInstance stores the recipient list and onCreateDialog reads it
     * back.
     */
    private static final String POTENTIAL_RECIPIENTS = "potential_recipients";

    private static final Logger log = new Logger(IMRecipientPickerDialogFragment.class);

    private Dialog mDialog;
    private List<IMRecipient> mPotentialRecipients;
    /**
     * Starts false and is set only by a row tap, before the dismiss, so onDismiss can tell a
     * selection from a cancel.
     */
    private boolean mUserChoseRecipient;
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
    private IMRecipientPickerSelectionListener mListener;
    private Context context;

    /**
     * Create a new instance of IMRecipientPickerDialogFragment, providing the potential recipients
     * to choose from.
     */
    public static IMRecipientPickerDialogFragment newInstance(ArrayList<IMRecipient> potentialRecipients) {
        // No target fragment is set here; the caller has to set one before showing the dialog,
        // because onCreateDialog casts getTargetFragment to the listener and a missing target
        // leaves mListener null.
        IMRecipientPickerDialogFragment dlgFragment = new IMRecipientPickerDialogFragment();
        Bundle args = new Bundle(1);
        args.putParcelableArrayList(POTENTIAL_RECIPIENTS, potentialRecipients);
        dlgFragment.setArguments(args);
        return dlgFragment;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mUserChoseRecipient) {
            log.user("Clicked to cancel/dismiss");
            mListener.onAddressNotSelected();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Throws ClassCastException if the target fragment does not implement
        // IMRecipientPickerSelectionListener.
        mListener = (IMRecipientPickerSelectionListener) getTargetFragment();

        mPotentialRecipients = getArguments().getParcelableArrayList(POTENTIAL_RECIPIENTS);

        context = getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.im_recipient_picker_dialog_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.integrated_chat_picker_dialog_title);
        builder.setView(root);

        ListView listView = root.findViewById(R.id.list);
        // The display strings are built once, in the same order as mPotentialRecipients, so a
        // row's position in getView points to the same recipient in both.
        CharSequence[] displayRecipients = new CharSequence[mPotentialRecipients.size()];

        for (int i = 0; i < mPotentialRecipients.size(); ++i) {
            displayRecipients[i] = mPotentialRecipients.get(i).
                                      getAddressWithLabelForDisplay(context, phoneNumbers);
        }

        // Cancel only dismisses the dialog; the not-selected callback comes from onDismiss because
        // mUserChoseRecipient is still false.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        listView.setAdapter(new ArrayAdapter<CharSequence>(getActivity(),
                                                     R.layout.im_recipient_picker_dialog_list_item,
                                                     R.id.recipientPickerText,
                                                     displayRecipients) {
            @Override
            @NonNull
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView fills the row text from displayRecipients at the same position;
                // the icon and click listener are set again on each call because a recycled
                // convertView may belong to another recipient.
                View row = super.getView(position, convertView, parent);

                ImageView image = row.findViewById(R.id.recipientPickerImage);
                int imageResource = (mPotentialRecipients.get(position).isSms() ? R.drawable.sms : R.drawable.im);
                image.setImageResource(imageResource);

                // The order inside the handler matters: the flag is set before dismiss, because
                // dismiss runs onDismiss, which would otherwise also report onAddressNotSelected.
                row.setOnClickListener(v -> {
                    final IMRecipient chosenRecipient = mPotentialRecipients.get(position);
                    log.user("Choose recipient: ", chosenRecipient.getAddressWithLabelForDisplay(context, phoneNumbers));
                    mUserChoseRecipient = true;
                    mListener.onAddressSelected(chosenRecipient);
                    mDialog.dismiss();
                });
                return row;
            }
        });
        listView.setDivider(null);

        // The dialog is kept in mDialog so the row click handler can dismiss it.
        mDialog = builder.create();
        return mDialog;
    }
}
