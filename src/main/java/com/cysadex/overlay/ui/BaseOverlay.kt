package com.cysadex.overlay.ui

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.cysadex.log.Logger

/**
 * Common base of the overlays drawn over other apps. The overlay's own window ignores touches
 * (FLAG_NOT_TOUCHABLE, added by the subclass); a [Glass] window over the touchable part of it
 * passes touches and keys on to the [Glass.GlassTarget] set with [setupGlassDelegate].
 *
 * Overlays are created on the main thread (they observe LiveData), and all work on their views is
 * done through [handler], on the main looper.
 */
abstract class BaseOverlay(val context: Context, layoutRes: Int, gravity: Int) : OverlayInterface {
    protected val log = Logger(javaClass)

    protected val handler = Handler(Looper.getMainLooper())

    protected val windowManager: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * The root view of the overlay, inflated from the layout resource.
     */
    protected val overlayLayout: View = LayoutInflater.from(context).inflate(layoutRes, null)

    /**
     * Gravity of the overlay's window, which the glass window uses too so the two line up.
     */
    protected val glassGravity: Int = gravity

    /**
     * The part of the overlay (in its window's coordinates) that should take touches.
     */
    protected val touchableRect = Rect()

    protected var glass: Glass? = null

    protected var glassDelegate: Glass.GlassTarget? = null

    protected var shown = false

    /**
     * Set the target to which the glass passes touches and keys.
     */
    fun setupGlassDelegate(glassDelegate: Glass.GlassTarget) {
        this.glassDelegate = glassDelegate
    }

    override fun isShown(): Boolean {
        return shown
    }

    /**
     * Make the overlay visible and put the glass over it.
     */
    override fun show() {
        shown = true
        handler.post {
            log.d("Show overlay")
            overlayLayout.visibility = View.VISIBLE
            if (glass == null) {
                glass = Glass(context, glassDelegate, touchableRect, glassGravity)
            }
            updateGlass()
        }
    }

    /**
     * Remove the overlay's window and its glass.
     */
    override fun destroy() {
        shown = false
        handler.post {
            log.d("Destroy overlay")
            windowManager.removeView(overlayLayout)
            cleanupGlass()
        }
    }

    /**
     * Move the glass over the visible overlay, or out of the way when it is hidden.
     */
    open fun updateGlass() {
        glass?.also {
            if (overlayLayout.visibility == View.VISIBLE) {
                overlayLayout.getGlobalVisibleRect(touchableRect)
            } else {
                touchableRect.setEmpty()
            }
            it.updateArea(touchableRect, !touchableRect.isEmpty)
        }
    }

    /**
     * Remove the glass window, if there is one.
     */
    protected fun cleanupGlass() {
        glass?.destroy()
        glass = null
    }
}
