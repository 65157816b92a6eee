/*
 * Keeps a checked flag on the button and merges state_checked into its drawable state while the
 * flag is set, so a state-list drawable can show the checked look.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button with a checked flag, exposed as state_checked to its drawables. Each click
 * flips the flag.
 */
public class CheckableImageButton extends AppCompatImageButton implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public CheckableImageButton(Context context)
	{
		super(context);
	}

	public CheckableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckableImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean b)
	{
		// Returning early on an unchanged value avoids a needless drawable refresh.
		if (checked == b)
			return;

		this.checked = b;
		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// Asks for one extra slot, which the merged state_checked needs. Without that slot
		// mergeDrawableStates would have no room.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	@Override
	public boolean performClick()
	{
		// The flag is toggled before super.performClick, so click listeners read the new checked
		// state.
		toggle();
		return super.performClick();
	}
}
