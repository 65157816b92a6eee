package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cysadex.call.OutgoingType;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

/**
 * Displays a dialog fragment used to ask the user which method to use
 * for an outgoing call.
 */
public class AskDialogFragment extends MaxDialogFragment {
    public static final String TAG = "AskDialogFragment";
    private static final String IS_VOIP_ALLOWED = "is_voip_allowed";
    private static final String IS_CTD_ALLOWED = "is_ctd_allowed";
    private static final Logger log = new Logger(AskDialogFragment.class);

    /**
     * returns a new instance of the AskDialogFragment with
     * true/false is allowed flags for VoIP and click-to-dial calls.
     *
     * @param accountManagementInterface used to determine allowed/disallowed
     *                                   outgoing call types
     */
    public static AskDialogFragment newInstance(AccountManagementInterface accountManagementInterface) {
        // Both flags default to false. A null interface, or an AccountException, leaves the
        // affected call types disallowed. If the first query throws, the VoIP flag is never
        // queried and stays false.
        AskDialogFragment df = new AskDialogFragment();
        Bundle args = new Bundle();
        boolean isCtdAllowed = false;
        boolean isVoipAllowed = false;

        try {
            if (accountManagementInterface != null) {
                isCtdAllowed = accountManagementInterface.isPhoneRemoteAllowed();
            }
            if (accountManagementInterface != null) {
                isVoipAllowed = accountManagementInterface.isVoipAllowed();
            }
        } catch (AccountException e) {
            log.w("Unable to get account information for ask dialog");
        }

        // Kept in the arguments rather than in fields, so the flags survive the fragment being
        // re-created.
        args.putBoolean(IS_VOIP_ALLOWED, isVoipAllowed);
        args.putBoolean(IS_CTD_ALLOWED, isCtdAllowed);

        df.setArguments(args);
        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();

        boolean isVoipAllowed = args.getBoolean(IS_VOIP_ALLOWED);
        boolean isCtdAllowed = args.getBoolean(IS_CTD_ALLOWED);
        // The host must be a MakeCallActivity, or this cast fails.
        final MakeCallActivity makeCallActivity = (MakeCallActivity) getActivity();

        // Create an array of the allowed call types
        ArrayList<String> callDisplay = new ArrayList<>(4);
        final ArrayList<OutgoingType> callTypes = new ArrayList<>(4);
        // The list follows IMPORTANCE_ORDER. callDisplay and callTypes are filled together, so a
        // list position maps straight to its call type.
        for (OutgoingType type : OutgoingType.IMPORTANCE_ORDER) {
            if (type.isAllowed(isVoipAllowed, isCtdAllowed)) {
                callDisplay.add(type.getFriendlyName(makeCallActivity));
                callTypes.add(type);
            }
        }

        // Change ArrayList to an array for use by the dialog's choice list.
        String[] selectorList = new String[callDisplay.size()];
        callDisplay.toArray(selectorList);

        // Build the dialog, using the selector list, and set its handler.
        // If dialog is canceled by pressing the Cancel button, then finish the activity.
        // If dialog is canceled with the back button, then finish the activity.
        return new AlertDialog.Builder(makeCallActivity, R.style.dialogRadioButtons)
                .setTitle(R.string.make_call_dialog_title)
                .setSingleChoiceItems(selectorList, -1, (dialog, whichButton) -> {
                    makeCallActivity.outgoingCallType = callTypes.get(whichButton);
                    makeCallActivity.makeCall();
                })
                .setNegativeButton(getString(R.string.global_Cancel), (dialog, which) -> {
                    log.user("Cancelled select call method with cancel button");
                    dialog.dismiss();
                    // RESULT_FIRST_USER tells the caller the choice was cancelled. onCancel sets
                    // the same result for the back button.
                    makeCallActivity.setResult(Activity.RESULT_FIRST_USER);
                    makeCallActivity.finish();
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Runs when the dialog is cancelled, such as with the back button. The Cancel button path
        // sets its own result above.
        log.user("Cancelled select call method with back button");
        Activity activity = getActivity();
        dialog.dismiss();
        activity.setResult(Activity.RESULT_FIRST_USER);
        activity.finish();
    }
}
