/*
 * An ImageSpan that centres its drawable on the text line. getSize copies the paint's font
 * metrics, so the line height follows the text rather than the image, and draw shifts the image
 * vertically to the centre. The drawable is held through a weak reference and fetched again from
 * getDrawable if it has been collected.
 */
package com.cysadex.im.frontend;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * An ImageSpan that vertically centres its drawable against the text line.
 */

public class CenteredImageSpan extends ImageSpan
{
  private WeakReference<Drawable> drawableRef;

  public CenteredImageSpan(Drawable b) {
    super(b);
    drawableRef = new WeakReference<Drawable>(b);
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end,
                     Paint.FontMetricsInt fm) {
    Drawable d = getCachedDrawable();
    Rect rect = d.getBounds();

    if (fm != null) {
      Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
      fm.ascent = pfm.ascent;
      fm.descent = pfm.descent;
      fm.top = pfm.top;
      fm.bottom = pfm.bottom;
    }

    // The width is the right edge of the bounds, which equals the image width when the left edge
    // is 0.
    return rect.right;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end,
                   float x, int top, int y, int bottom, Paint paint) {
    Drawable b = getCachedDrawable();
    canvas.save();

    int drawableHeight = b.getIntrinsicHeight();
    int fontAscent = paint.getFontMetricsInt().ascent;
    int fontDescent = paint.getFontMetricsInt().descent;


    // For example, with bottom 100, bounds bottom 40, height 40, ascent -30 and descent 8, this
    // gives 100 - 40 + (40 - 8 - 30) / 2 = 61.
    int transY = bottom - b.getBounds().bottom+
      (drawableHeight - fontDescent + fontAscent) / 2;

    canvas.translate(x, transY);
    b.draw(canvas);
    canvas.restore();
  }
  // Returns the drawable, cached through a weak reference.
  private Drawable getCachedDrawable() {
    WeakReference<Drawable> wr = drawableRef;
    Drawable d = null;
    if (wr != null)
      d = wr.get();
    if (d == null) {
      d = getDrawable();
      drawableRef = new WeakReference<Drawable>(d);
    }
    return d;
  }
}
