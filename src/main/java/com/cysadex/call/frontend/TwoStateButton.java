/*
 * Button that keeps a checked flag, flips it on every click, and exposes it to drawable selectors
 * as state_checked for its background and compound drawables.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

public class TwoStateButton extends AppCompatButton implements Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public TwoStateButton(Context context)
	{
		super(context);
		init();
	}

	public TwoStateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TwoStateButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	protected void init()
	{
		setClickable(true);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean b)
	{
		// Unchanged values return early so no drawable refresh is triggered.
		if (checked == b)
			return;

		this.checked = b;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int space)
	{
		// One extra slot is requested so the checked state can be merged in without overflowing
		// the array.
		int[] drawableState = super.onCreateDrawableState(space + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		int[] state = getDrawableState();
		// Pushes the current state to each non-null compound drawable and to the background.
		for (Drawable d : getCompoundDrawables())
		{
			if (d != null)
				d.setState(state);
		}

		Drawable bg = getBackground();
		if (bg != null)
			bg.setState(state);
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	@Override
	public boolean performClick()
	{
		// Every click flips the checked state
		toggle();
		// toggle runs before super.performClick, so click listeners already see the new checked
		// value.
		return super.performClick();
	}
}
