/*
 * Backs the callback-number list: each MyPhone becomes a row showing its name and
 * display-formatted number, and tapping a row opens a small options dialog. The tap records the
 * row's name, number and position in the activity's shared MyPhonesConfig with the showing flag
 * set, so the activity can reopen the menu after rotation. Choosing Edit hands off to the
 * activity's edit dialog (id 13), which reads that same config, while Delete calls updateMyPhones
 * with a null phone.
 */
package com.cysadex.ctd.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class CallbackNumbersAdapter extends ArrayAdapter<MyPhone> {

    private static final Logger log = new Logger(CallbackNumbersAdapter.class);
    private final LayoutInflater inflater;
    private static final String OPTION_NAME = "optionname";
    /**
     * The owning activity; row clicks and menu callbacks read and write its mMyPhonesConfig, and
     * it shows the edit dialog and persists deletions.
     */
    private final CallbackNumbersActivity callbackNumbersActivity;
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    public CallbackNumbersAdapter(CallbackNumbersActivity context, int resource, List<MyPhone> cards) {
        super(context, resource, cards);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        callbackNumbersActivity = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        log.d("getView");
        // A recycled row in convertView is reused as is; setupView replaces only its texts and
        // click listener, so nothing from the previous item survives.
        MyPhone item = getItem(position);
        View view = convertView;
        if (view == null) {
            log.d("inflate a new view");
            view = inflater.inflate(R.layout.my_phones_row, null);
        } else {
            log.d("convert an existing view");
        }

        String name = item.getName();
        String number = item.getNumber();
        setupView(position, view, name, number);

        return view;
    }

    private void setupView(final int position, View view,
                           final String name, final String number) {

        TextView numberName = (TextView) getCachedView(view, R.id.phone_name);
        TextView numberText = (TextView) getCachedView(view, R.id.phone_number);

        numberName.setText(name);
        String formattedNumber = phoneNumbers.formatNumberToDisplay(number);
        numberText.setText(formattedNumber);

        // Clicking a My Phones element brings up the context menu.
        View container = getCachedView(view, R.id.my_phone_container);
        // The listener captures this row's position, name and number, so it must be reattached
        // each time a recycled row is bound to a different item.
        container.setOnClickListener(c -> {
            log.user("Clicked on my phone ", name, ":", number);

            // Store config of dialog in preparation for re-instating it after a rotation.
            callbackNumbersActivity.mMyPhonesConfig.setConfig(name, number, position, true);
            showContextMenu(callbackNumbersActivity.mMyPhonesConfig);
        });
    }

    /**
     * Displays the menu for editing or deleting a phone.
     */
    protected void showContextMenu(CallbackNumbersActivity.MyPhonesConfig config) {
        log.d("showContextMenu");
        AlertDialog.Builder builder = new AlertDialog.Builder(callbackNumbersActivity);
        builder.setTitle(config.mDialogName);

        final ArrayList<HashMap<String, String>> options = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put(OPTION_NAME, callbackNumbersActivity.getString(R.string.my_phones_edit));
        options.add(entry);

        // Position 0 is the account phone, so its list holds only Edit; for position 2 it holds
        // Edit then Delete, and a tap on index 1 deletes position 2.
        if (config.mDialogNumberPosition > 0) {
            // Only allow non-account number to be deleted
            log.d("allow user to delete non-account phone");
            entry = new HashMap<String, String>();
            entry.put(OPTION_NAME, callbackNumbersActivity.getString(R.string.my_phones_delete));
            options.add(entry);
        }
        builder.setAdapter(new SimpleAdapter(callbackNumbersActivity, options, R.layout.my_phones_context_row,
                        new String[] {OPTION_NAME},
                        new int[] {R.id.option_name}),
                (dlgInterface, which) -> {
                    log.user("Clicked on My Phones context item: ", which);
                    // We no longer have a pending long-press.
                    callbackNumbersActivity.mMyPhonesConfig.mShowingDialog = false;

                    // Index 0 is always Edit; any other index can only be Delete, which exists
                    // only for positions above 0.
                    if (which == 0) {
                        log.user("Editing My Phones context item: ", which, " for ", config.mDialogName,
                                ":", config.mDialogNumber);
                        // Edit dialog
                        callbackNumbersActivity.showDialog(13);
                    } else {
                        log.user("Deleting My Phones context item: ", config.mDialogName, ":", config.mDialogNumber);
                        // Passing null makes updateMyPhones remove the entry, save the list and,
                        // where needed, move the stored call-from choice.
                        callbackNumbersActivity.updateMyPhones(null, config.mDialogNumberPosition);
                        AnalyticsAgent.logEvent("MyPhones delete");
                    }
                }
        );
        // Dismissing the menu without choosing also clears the flag, so a later rotation does not
        // bring the menu back.
        builder.setOnCancelListener(dlgInterface -> {
            log.user("Removing Context Menu");
            // We can't have a pending long press.
            callbackNumbersActivity.mMyPhonesConfig.mShowingDialog = false;
        });
        builder.show();
    }

    /**
     * Caches each child lookup in the row's tags, keyed by its resource id, so a recycled row
     * finds its views without searching the hierarchy again.
     */
    private View getCachedView(View view, int resourceId) {
        View returnView = (View) view.getTag(resourceId);

        if (returnView == null) {
            returnView = view.findViewById(resourceId);
            view.setTag(resourceId, returnView);
        }

        return returnView;
    }
}
