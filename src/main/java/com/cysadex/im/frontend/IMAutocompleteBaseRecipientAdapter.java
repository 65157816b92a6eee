/*
 * Base for the autocomplete dropdown adapters. It inflates the two-line dropdown row and caches
 * its four subviews in a Holder set as the view tag, which subclasses read back in bindView. It
 * also resolves an optional text color once for them.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public abstract class IMAutocompleteBaseRecipientAdapter extends CursorAdapter {
    static class Holder {
        TextView mBig;
        TextView mSmall;
        TextView mInitials;
        FrameLayout mType;
    }

    protected final Context context;
    protected final int mTextColor;

    public IMAutocompleteBaseRecipientAdapter(Context context, int textColor) {
        super(context, null, 0);
        this.context = context;
        // textColor is a color resource id resolved to a color value; 0 skips the lookup and
        // leaves mTextColor at 0.
        this.mTextColor = (textColor != 0)? ContextCompat.getColor(context, textColor) : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.two_line_dropdown_list_item,
                        parent, false);

        // cache views for faster scrolling
        Holder holder = new Holder();

        holder.mBig = view.findViewById(android.R.id.text1);
        holder.mSmall = view.findViewById(android.R.id.text2);
        holder.mInitials = view.findViewById(R.id.dropdown_list_contact_initials);
        holder.mType = view.findViewById(R.id.layout_contact_type);

        view.setTag(holder);

        return view;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Choosing a suggestion converts its row to an empty string rather than to any of the
        // row's text.
        return "";
    }

    public abstract IMRecipient getRecipientForPosition(int position);
}
