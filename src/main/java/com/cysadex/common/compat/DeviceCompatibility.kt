/*
 * Holds device checks built from Build fields: the emulator flag is computed once when the object
 * loads, while video support is recomputed on each read.
 */
package com.cysadex.common.compat

import android.os.Build
import com.cysadex.log.Logger

object DeviceCompatibility {
    private val log = Logger(DeviceCompatibility::class.java)

    @JvmField
    val isEmulator: Boolean = (Build.PRODUCT.startsWith("sdk")
            || Build.PRODUCT.startsWith("google_sdk")
            || Build.MODEL.startsWith("sdk")
            || Build.MODEL.startsWith("google_sdk"))

    @JvmStatic
    val isVideoSupported: Boolean
        get() {
            /**
             * Video on the SM-P900 is not supported
             */
            if ("SM-P900".equals(Build.MODEL, ignoreCase = true)) {
                log.i("Video not supported on device: " + Build.MODEL)
                // Only that model, matched ignoring case, gets false; every other model reports
                // support.
                return false
            }
            return true
        }
}
