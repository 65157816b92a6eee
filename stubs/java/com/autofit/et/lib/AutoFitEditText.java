// Stand-in for the AutoFitEditText library's AutoFitEditText: an EditText that keeps its text on
// one line by shrinking the text size, down to a minimum (in pixels), when the text gets wider
// than the view, and grows it back up to the size it was given as the text gets shorter.
package com.autofit.et.lib;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoFitEditText extends EditText
{
    private final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float maxTextSize;
    private float minTextSize;
    private boolean fitting;

    public AutoFitEditText(Context context)
    {
        super(context);
        init();
    }

    public AutoFitEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AutoFitEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
        setSingleLine(true);
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                fitText();
            }
        });
    }

    /** The smallest text size, in pixels, the text may shrink to. */
    public void setMinTextSize(float minTextSize)
    {
        this.minTextSize = Math.min(minTextSize, maxTextSize);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText()
    {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (fitting || available <= 0)
        {
            return;
        }
        String text = getText() == null ? "" : getText().toString();
        measurePaint.set(getPaint());

        // Largest size from maxTextSize down to minTextSize at which the text fits
        float size = maxTextSize;
        measurePaint.setTextSize(size);
        while (size > minTextSize && measurePaint.measureText(text) > available)
        {
            size = Math.max(minTextSize, size - 1);
            measurePaint.setTextSize(size);
        }

        if (size != getTextSize())
        {
            fitting = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            fitting = false;
        }
    }
}
