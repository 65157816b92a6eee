/*
 * Runs a normal translate animation and, on each frame, reads the X translation out of that
 * frame's transformation matrix and passes it to an optional listener. Only frames applied after
 * setTranslateListener are reported.
 */
package com.cysadex.util.frontend;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A version of TranslateAnimation that reports the current X translation to a listener.
 */
public class CustomTranslateAnimation extends TranslateAnimation {

    /**
     * Reused buffer for the 3x3 matrix, so no array is allocated on each frame.
     */
    private final float[] matrixValues = new float[9];
    private TranslateListener listener;

    public CustomTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }

    public CustomTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
                                    int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    public CustomTranslateAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTranslateListener(TranslateListener typingAnimation) {
        listener = typingAnimation;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The superclass call writes this frame's translation into t, which is read below.
        super.applyTransformation(interpolatedTime, t);
        if (listener != null) {
            t.getMatrix().getValues(matrixValues);
            float currentX = matrixValues[Matrix.MTRANS_X];
            // The float offset is truncated toward zero, so 12.9 px reports 12 and -0.5 reports 0.
            listener.xChanged((int) currentX);
        }
    }

    public interface TranslateListener {
        void xChanged(int newX);
    }

}
