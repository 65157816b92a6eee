package com.cysadex.host;

import android.graphics.drawable.AnimatedVectorDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's render thread in running animated vector drawables (a radio button's
 * or a check box's check animation): the host's render thread leaves them running on their first
 * frame, so each runs on the main thread instead, on the device's clock, to its end.
 */
@Implements(className = "android.graphics.drawable.AnimatedVectorDrawable$VectorDrawableAnimatorRT",
        isInAndroidSdk = false)
public class DeviceVectorAnimator {
    @RealObject
    private Object realAnimator;

    @Implementation
    protected void start() {
        drawable().forceAnimationOnUI();
        drawable().start();
    }

    @Implementation
    protected void reverse() {
        drawable().forceAnimationOnUI();
        drawable().reverse();
    }

    private AnimatedVectorDrawable drawable() {
        return ReflectionHelpers.getField(realAnimator, "mDrawable");
    }
}
