package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Dialog listing a contact's numbers. Map keys are the text shown in the list, and map values are
 * the numbers passed to the callback.
 */
public class ChooseNumberDialog extends MaxDialogFragment {

    /**
     * Callback interface for receiving the result of a number dialog.
     */
    public interface ChooseNumberCallback {
        /**
         * Handle the selected number.
         * @param number - The selected number to handle.
         * @param name - The display name set for the contact associated with the number
         */
        void handleResult(String number, String name);
    }

    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String NUMBERS_MAP_KEY  = "numbersMap";
    private static final Logger log = new Logger(ChooseNumberDialog.class);
    public static final String TAG = "ChooseNumberDialogFragment";
    /**
     * Set only by create() and not kept in the arguments.
     */
    private ChooseNumberCallback callback;

    /**
     * Shows the ChooseNumberDialog for the contact referred to by lookupUri, if the contact has one or more numbers.
     * The callback will be called when the user selects a number.
     * @param activity - The activity that is acting as a FragmentActivity.
     * @param lookupUri - Android URI of the contact that we need to show the dialog for.
     * @param callback - The callback to invoke when the user selects a number.
     * @param alwaysShowDialog - True if the dialog should always be shown; False if the dialog should only
     *                           appear if there are 2 or more numbers to choose from (and will skip for a
     *                           single number instead).
     */
    public static void maybeShowDialog(FragmentActivity activity, Uri lookupUri,
                                       ChooseNumberCallback callback, boolean alwaysShowDialog) {

        // Fetched from Koin because this static method has no injected fields.
        ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
        try {
            String displayName = contactDisplayUtils.getDisplayName(lookupUri);
            Map<String, String> displayNumbers = contactDisplayUtils.getPhoneNumbersToDisplay(lookupUri);
            if (displayNumbers.isEmpty()) { // Should be weeded out by list display
                log.e("User unexpectedly selected contact with no phone numbers");
            } else if ((displayNumbers.size() == 1) && (!alwaysShowDialog)) {
                log.user("Picked contact with ", displayNumbers.size(), " number(s), do not show dialog");

                // There is only one number for this contact, so no need to show a dialog
                String[] numbersArray = displayNumbers.values().toArray(new String[displayNumbers.size()]);

                callback.handleResult(numbersArray[0], displayName);
            } else {
                log.user("Picked contact with ", displayNumbers.size(), " number(s), show dialog");

                // Show fragment dialog to pick number
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // On the back stack, so pressing back pops the dialog.
                ft.addToBackStack(null);
                create(displayName, displayNumbers, callback).show(ft, TAG);
            }
        } catch (ContactNotFoundException e) {
            log.e("Contact not found in lookup URI.");
        }
    }

    /**
     * Creates a dialog for the given display name and numbers.
     */
    private static ChooseNumberDialog create(String displayName, Map<String, String> numbersMap, ChooseNumberCallback callback) {
        Bundle args = new Bundle();
        args.putString(DISPLAY_NAME_KEY, displayName);
        // Copied into a HashMap, which is Serializable whatever Map type the caller passed.
        args.putSerializable(NUMBERS_MAP_KEY, new HashMap<>(numbersMap));

        ChooseNumberDialog chooseNumberDialog = new ChooseNumberDialog();
        chooseNumberDialog.callback = callback;
        chooseNumberDialog.setArguments(args);
        return chooseNumberDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle arguments = getArguments();
        final String displayName = arguments.getString(DISPLAY_NAME_KEY);

        @SuppressWarnings("unchecked") /* deliberately cast to Map<String,String> */
        final Map<String, String> numbersMap = (Map<String, String>) arguments.getSerializable(NUMBERS_MAP_KEY);

        // Because the adapter being used to display the list of numbers cannot infer which number is related to an
        // item in its list, extract the keys of the numbersMap into an array.
        final String[] numbersArray = numbersMap.keySet().toArray(new String[numbersMap.size()]);

        log.i("Created ChooseNumberDialog for: name=" + displayName + ", numbers=" + Arrays.toString(numbersArray));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setAdapter(new ArrayAdapter<>(getActivity(), R.layout.choose_number_item, numbersArray),
                (dialog, which) -> {
                    log.user("Selected number: " + numbersArray[which]);
                    // `which` indexes numbersArray; its key is looked up to get the number
                    // returned.
                    if (callback != null) {
                        callback.handleResult(numbersMap.get(numbersArray[which]), displayName);
                    } else {
                        log.e("No callback for the selected number; dialog was recreated");
                    }
                })
            .setTitle(displayName);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
