package com.cysadex.im.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * The recipient entry box of the new message and meeting invite screens: recipients show as
 * chips (spans) followed by the text being typed, completed from the contacts. It keeps the state
 * of deleting the last chip with backspace: how many backspaces were pressed in a row, whether
 * the last chip may be deleted that way, and whether it is highlighted for deletion.
 */
public class ContactsEntryTextView extends MultiAutoCompleteTextView
{
    private int mBackspaceCount;
    private boolean mCanBackspaceLastSpan;
    private boolean mLastHighlighted;

    public ContactsEntryTextView(Context context)
    {
        super(context);
    }

    public ContactsEntryTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ContactsEntryTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /** Counts one more backspace pressed after the last chip. */
    public void addBackspace()
    {
        mBackspaceCount++;
    }

    public int getBackspaceCount()
    {
        return mBackspaceCount;
    }

    /** Starts counting backspaces again, after any other edit or touch. */
    public void resetBackspace()
    {
        mBackspaceCount = 0;
    }

    public boolean getCanBackspaceLastSpan()
    {
        return mCanBackspaceLastSpan;
    }

    public void setCanBackspaceLastSpan(boolean canBackspaceLastSpan)
    {
        mCanBackspaceLastSpan = canBackspaceLastSpan;
    }

    public boolean isLastHighlighted()
    {
        return mLastHighlighted;
    }

    public void setLastHighlighted(boolean lastHighlighted)
    {
        mLastHighlighted = lastHighlighted;
    }
}
