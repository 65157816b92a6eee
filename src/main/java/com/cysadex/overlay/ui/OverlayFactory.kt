package com.cysadex.overlay.ui

import android.content.Context

import com.cysadex.overlay.IncomingCallOverlay

/**
 * Creates the call state overlays that the toggler shows over other apps.
 */
object OverlayFactory {
    /**
     * The overlay shown during a native call: a handle that expands into the in-call options.
     */
    @JvmStatic
    fun createInCallOverlay(context: Context): OverlayInterface {
        return InCallOverlay(context)
    }

    /**
     * The overlay shown while a native call rings, giving its diversion details.
     */
    @JvmStatic
    fun createIncomingCallOverlay(context: Context): OverlayInterface {
        return IncomingCallOverlay(context)
    }
}
