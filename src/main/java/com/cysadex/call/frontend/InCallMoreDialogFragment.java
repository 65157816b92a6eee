/*
 * Builds the in-call "more options" menu as an AlertDialog. It reads the option labels from a
 * string-array resource and removes the switch and video labels when the host activity's button
 * helper disallows them. A tapped item is routed back to the activity by comparing its text with
 * those two labels. The fragment must be attached to an InAudioCallActivity, because getActivity
 * is cast to that type.
 */
package com.cysadex.call.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a dialog listing the extra in-call actions (such as switch and video)
 * that are currently allowed, grouped in one menu.
 */
public class InCallMoreDialogFragment extends MaxDialogFragment {
    private static final Logger log = new Logger(InCallMoreDialogFragment.class);

    /**
     * Shows each option as one text row using the platform's select_dialog_item layout.
     */
    private static class MoreOptionsAdapter extends ArrayAdapter<String> {
        public MoreOptionsAdapter(final Context context, final String[] options) {
            super(context, android.R.layout.select_dialog_item, options);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Context context = getActivity();
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        InAudioCallActivity callActivity = (InAudioCallActivity) getActivity();
        Resources resources = context.getResources();

        String[] optionsString = resources.getStringArray(R.array.in_call_more_options);
        // Arrays.asList gives a fixed-size list that rejects remove, so the labels are copied into
        // an ArrayList first.
        List<String> options = new ArrayList<String>(Arrays.asList(optionsString));

        if (!callActivity.mButtonsHelper.isSwitchAllowed()) {
            // remove(Object) drops the first entry equal to the label, and does nothing if the
            // array lacks it.
            options.remove(resources.getString(R.string.switch_btn));
        }

        if (!callActivity.mButtonsHelper.isVideoAllowed()) {
            options.remove(resources.getString(R.string.video));
        }

        String[] optionsFinal = options.toArray(new String[1]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        MoreOptionsAdapter adapter = new MoreOptionsAdapter(context, optionsFinal);

        builder.setTitle(R.string.more_options_title)
               .setAdapter(adapter, (dialog, index) -> {
                   log.user("Clicked on item ", index);
                   // Note that strings are compared
                   if (optionsFinal[index].equals(resources.getString(R.string.video))) {
                       callActivity.onVideoClicked();
                   }
                   else if (optionsFinal[index].equals(resources.getString(R.string.switch_btn))) {
                       callActivity.onSwitchClicked();
                   }
                   else {
                       log.e("Unknown item ", optionsFinal[index]);
                   }
               });

        return builder.create();
    }
}
