package com.cysadex.call.frontend;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.util.Strings;

/**
 * DTMFButtonView is a simple view containing a textView with a given number/value and an optional
 * one showing a description string (empty/null by default).
 */
public class DTMFButtonView extends LinearLayout {
    private String numberValue;

    public DTMFButtonView(Context context) {
        super(context);
        init();
    }

    /**
     * The styleable indices are positional: 0 hides an empty label, 1 is the label, 2 overrides
     * the number and 3 is the DTMF value. They must match the DTMFButtonView declaration order.
     */
    public DTMFButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTMFButtonView);

        // This is null when the attribute is unset and always null for the single-argument
        // constructor.
        numberValue = a.getString(3);

        boolean hideEmptyLabel = a.getBoolean(0, false);
        String buttonLabel = a.getString(1);

        // If the number override isn't set, use the default dtmf value.
        String buttonNumber = a.getString(2);
        // The shown digit falls back to the DTMF value, but getNumberValue() always returns the
        // value.
        if (buttonNumber == null) {
            buttonNumber = numberValue;
        }

        // Retrieve the elements of the view so they can be updated.
        TextView buttonNumberTv = (TextView) findViewById(R.id.ctd_button_number);
        TextView buttonLabelTv = (TextView) findViewById(R.id.ctd_button_text);

        // Set the values in the TextViews.
        buttonNumberTv.setText(buttonNumber);
        buttonLabelTv.setText(buttonLabel);

        // Hide the text view if the value is empty.
        if (hideEmptyLabel && Strings.isEmpty(buttonLabel)) {
            buttonLabelTv.setVisibility(GONE);
        }

        // The TypedArray must not be read after recycle().
        a.recycle();
    }

    /**
     * This must run before findViewById, because the child TextViews only exist once the layout is
     * inflated.
     */
    private void init() {
        inflate(getContext(), R.layout.in_call_dtmf_btn, this);
    }

    public String getNumberValue() {
        return numberValue;
    }

}
