package com.cysadex.host;

import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.AnimatedVectorDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's render thread in running animated vector drawables (a radio button's
 * or a check box's check animation): the host's render thread leaves them running on their first
 * frame, so a state change's animation runs on the main thread instead, on the device's clock, to
 * its end. Others (a progress bar's spinner, which the bar starts again at each end) stay with the
 * render thread: on the main thread their endless frames would move the host's clock far ahead of
 * real time.
 */
@Implements(className = DeviceVectorAnimator.RT,
        isInAndroidSdk = false)
public class DeviceVectorAnimator {
    static final String RT = "android.graphics.drawable.AnimatedVectorDrawable$VectorDrawableAnimatorRT";

    @RealObject
    private Object realAnimator;

    @Implementation
    protected void start() {
        run("start");
    }

    @Implementation
    protected void reverse() {
        run("reverse");
    }

    private void run(String method) {
        if (drawable().getCallback() instanceof AnimatedStateListDrawable) {
            drawable().forceAnimationOnUI();
            ReflectionHelpers.callInstanceMethod(drawable(), method);
        } else {
            Shadow.directlyOn(realAnimator, RT, method);
        }
    }

    private AnimatedVectorDrawable drawable() {
        return ReflectionHelpers.getField(realAnimator, "mDrawable");
    }
}
