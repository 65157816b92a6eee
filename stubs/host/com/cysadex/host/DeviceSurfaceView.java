package com.cysadex.host;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's window compositor as a SurfaceView sees it (Robolectric's SurfaceView
 * never gets a surface): once the view is in a window and laid out, its surface is created and
 * sized, and the holder's callbacks hear of it as on a device. A VideoView keeps Robolectric's
 * player, which plays without a surface. (Not a shadow of SurfaceView: a VideoView's shadow must stay
 * Robolectric's, and a SurfaceView shadow's methods run on it too.)
 */
final class DeviceSurfaceView {
    private static final Set<SurfaceView> surfaced = Collections.newSetFromMap(new WeakHashMap<>());

    private DeviceSurfaceView() {
    }

    /** Gives each SurfaceView within a window's views that is laid out and has none yet its surface. */
    static void surfaces(View view) {
        if (view instanceof SurfaceView && !(view instanceof VideoView) && view.isAttachedToWindow()
                && view.getWidth() > 0 && surfaced.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
