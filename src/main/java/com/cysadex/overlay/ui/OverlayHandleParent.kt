/*
 * Holds the overlay handle and, on its first layout pass only, moves the handle to its saved
 * coordinates.
 */
package com.cysadex.overlay.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class OverlayHandleParent @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var handle: OverlayHandle? = null
    private var initialised = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        handle = findViewById(R.id.overlay_handle)
    }

    /**
     * The initialised flag stops later layouts from undoing a drag. This runs once this view's
     * size is set, so the handle's clamp can use it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!initialised) {
            handle!!.setLayoutParamsFromSavedCoordinates()
            initialised = true
        }
        super.onLayout(changed, left, top, right, bottom)
    }
}
