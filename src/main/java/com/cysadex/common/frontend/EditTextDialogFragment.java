/*
 * Dialog fragment that asks the user for one line of text. newInstance stores the title, preset
 * text, input type, length limit and an optional regex of allowed characters in the arguments
 * bundle. onCreateDialog reads them back to build an AlertDialog around an inflated EditText. The
 * host activity, cast to the callback in onAttach, receives the entered text when OK is pressed. A
 * dismiss listener set from outside runs before the fragment's own dismiss handling, and
 * onActivityCreated asks for the soft keyboard to show with the dialog.
 */
package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView.BufferType;

import com.cysadex.common.frontend.CharacterValidationFilter.CharacterValidationRule;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.regex.Pattern;

public class EditTextDialogFragment extends MaxDialogFragment
{
    /**
     * Argument keys shared by newInstance and onCreateDialog, so both sides must use the same
     * constant.
     */
    private static final String KEY_DEFAULT_TEXT = "default_text";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_MAX_CHARS = "max_chars";
    private static final String KEY_ALLOWED_CHARACTERS = "allowed_chars";
    private static final String KEY_TITLE = "title";

    private EditTextDialogCallback callback;
    private OnDismissListener dismiss;

    private static final Logger log = new Logger(EditTextDialogFragment.class);

    public static EditTextDialogFragment newInstance(String title,
                                                     String defaultText,
                                                     int inputType,
                                                     int maxChars,
                                                     String allowedCharacters)
    {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_DEFAULT_TEXT, defaultText);
        bundle.putInt(KEY_INPUT_TYPE, inputType);
        bundle.putInt(KEY_MAX_CHARS, maxChars);
        bundle.putString(KEY_ALLOWED_CHARACTERS, allowedCharacters);
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the activity does not implement the callback, the exception is only logged and
            // callback is left unset.
            callback = (EditTextDialogCallback)getActivity();
        }
        catch (ClassCastException e)
        {
            log.exception("Activity must implement EditTextDialogCallback", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(bundle.getString(KEY_TITLE));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.edit_text_dialog, null);
        dialog.setView(view);

        final EditText text = (EditText)view.findViewById(R.id.text);
        text.setInputType(bundle.getInt(KEY_INPUT_TYPE));
        text.setText(bundle.getString(KEY_DEFAULT_TEXT), BufferType.EDITABLE);

        int maxChars = bundle.getInt(KEY_MAX_CHARS);
        final String allowedCharactersString = bundle.getString(KEY_ALLOWED_CHARACTERS);

        // Without an allowed-characters pattern only the length is limited. With one, each typed
        // character must also match the whole pattern on its own, e.g. "[0-9]" accepts '7' but
        // rejects 'a'.
        if (allowedCharactersString == null)
            text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        else
            text.setFilters(new InputFilter[]
            {
                    new InputFilter.LengthFilter(maxChars),
                    new CharacterValidationFilter(new CharacterValidationRule()
                    {
                        @Override
                        public boolean isCharacterValid(char ch)
                        {
                            // Pattern.matches compiles the regex again for every character
                            // checked.
                            return Pattern.matches(allowedCharactersString, String.valueOf(ch));
                        }
                    })
            });

        // The field takes focus while the dialog is being built, so it is active when the dialog
        // appears, in line with the visible keyboard mode set later.
        text.setSelectAllOnFocus(true);
        text.requestFocus();
        text.setSelection(0);

        // The text is read when OK is clicked, not when the dialog is built. The dialog is passed
        // along so the callback knows which dialog answered. There is no negative button, so
        // cancelling sends nothing.
        dialog.setPositiveButton(R.string.global_OK, (d, id) -> callback.onTextSelected(d, text.getText().toString()));
        return dialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The external listener is optional and runs before the fragment's own dismiss handling.
        if(dismiss!=null)
        {
            dismiss.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // The dialog window exists once onCreateDialog has run, so the keyboard can be set to open
        // together with the dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public OnDismissListener getDismiss() {
        return this.dismiss;
    }

    public void setDismissListener(OnDismissListener onDismiss) {
        this.dismiss = onDismiss;
    }


    public interface EditTextDialogCallback
    {
        public void onTextSelected(DialogInterface dialog, String text);
    }
}
