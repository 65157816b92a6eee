/*
 * Provides a floating handle view that can be dragged around its parent and remembers where it was
 * left. A threshold drag handler, created in onFinishInflate, receives events from
 * handleTouchEvent and calls back into onDragPositionUpdate and onDragEnd. Each position update
 * sets the margins again, clamped to the parent's bounds. When the drag ends, the top-left corner
 * is saved to AppDataRepository, and setLayoutParamsFromSavedCoordinates restores that corner
 * later. A release without a visible drag expands the overlay given to setOverlay. The touch code
 * force-unwraps dragHandler, so onFinishInflate must run before any touch arrives.
 */
package com.cysadex.overlay.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.cysadex.common.AppDataRepository
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.overlay.drag.InterceptingDragHandler
import com.cysadex.overlay.drag.OnDragEndListener
import com.cysadex.overlay.drag.OnDragUpdateListener
import com.cysadex.overlay.drag.ThresholdDragHandler

import kotlin.math.pow
import kotlin.math.sqrt

import org.koin.core.component.KoinComponent

/**
 * One logger for the whole file, declared at top level.
 */
private val log = Logger(OverlayHandle::class.java)

class OverlayHandle @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), OnDragUpdateListener,
    OnDragEndListener, KoinComponent {
    // The smallest gap kept from the parent's edges when clamping; the right and bottom limits
    // also subtract it.
    private val minimumMargin = getDimension(R.dimen.overlay_handle_miminum_margin)

    private val maxWidth = getDimension(R.dimen.overlay_handle_size)
    private val maxHeightWithSingleButton = getDimension(R.dimen.overlay_handle_size)
    private val maxHeightWithMergeButton = maxHeightWithSingleButton * 2 + getDimension(R.dimen.overlay_merge_button_margin)

    // Stays null until setOverlay is called; until then a click only runs the default click
    // handling.
    private var inCallOverlay: InCallOverlay? = null
    private var defaultHandle: View? = null
    private var dragHandler: InterceptingDragHandler? = null

    private fun getDimension(resourceId: Int): Int {
        return context.resources.getDimension(resourceId).toInt()
    }

    override fun onFinishInflate() {
        defaultHandle = findViewById(R.id.overlay_default_icon)

        dragHandler = object :
            ThresholdDragHandler(null, this, this) {
            // Uses the straight-line distance from the drag start. Example: moving 18 px in x and
            // 24 px in y gives 30, which meets the threshold of 30.
            override fun isDragOverThreshold(event: MotionEvent, startDragRawX: Float, startDragRawY: Float): Boolean {
                val dragDelta = sqrt(
                    (event.rawX - startDragRawX)
                        .pow(2) +
                            (event.rawY - startDragRawY).pow(
                                2
                            )
                )
                return dragDelta >= DRAG_THRESHOLD
            }
        }

        // Set after dragHandler exists, so the force-unwraps in handleTouchEvent do not see null.
        setOnTouchListener { _, event ->
            handleTouchEvent(event)
        }

        super.onFinishInflate()
    }

    fun setLayoutParamsFromSavedCoordinates() {
        // Puts the handle's right edge overlay_handle_default_x away from the screen's right edge.
        // Example: width 1080, default_x 16 and size 56 give 1008.
        val defaultX =
            resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.overlay_handle_default_x).toInt() - resources.getDimension(R.dimen.overlay_handle_size).toInt()
        val defaultY = resources.getDimension(R.dimen.overlay_handle_default_y).toInt()

        val overlayPositionX = getKoin().get<AppDataRepository>().getOverlayPositionX(defaultX)
        val overlayPositionY = getKoin().get<AppDataRepository>().getOverlayPositionY(defaultY)
        log.v("Lay out at saved coordinates $overlayPositionX, $overlayPositionY")
        // The stored position goes through the same clamp as a drag. If the parent has no size
        // yet, only the minimum margin is applied.
        setMarginLayoutParams(overlayPositionX, overlayPositionY)
    }

    // Returns true for DOWN and UP. MOVE returns whether the handler intercepted the event, and
    // CANCEL and other actions return false.
    private fun handleTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // A click needs no visible drag and a release inside the handle's on-screen rect;
                // a release outside that rect is not a click.
                if (!dragHandler!!.isVisuallyDragging) {
                    // A release inside the handle without a visible drag counts as a click.
                    val hitRect = Rect()
                    this.getGlobalVisibleRect(hitRect)
                    if (hitRect.contains(event.rawX.toInt(), event.rawY.toInt())) performClick()
                }
                // The UP is forwarded only while the handler is tracking a drag.
                if (dragHandler!!.isDragging) dragHandler!!.handleEvent(event)

                isPressed = false
            }
            MotionEvent.ACTION_DOWN -> {
                // Every DOWN starts the handler's tracking from the raw screen coordinates.
                dragHandler!!.startDrag(this, event.rawX, event.rawY)
                isPressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                var intercepted = false
                if (dragHandler!!.isDragging) {
                    intercepted = dragHandler!!.onInterceptTouchEvent(event)
                    // A move the handler intercepts is not handled any further here.
                    if (!intercepted) {
                        dragHandler!!.handleEvent(event)
                    }
                }
                return intercepted
            }
            MotionEvent.ACTION_CANCEL -> {
                dragHandler!!.handleEvent(event)
                return false
            }
            else -> {
                dragHandler!!.endDrag()
                return false
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        // Expands the overlay before the standard click dispatch; always returns true.
        inCallOverlay?.expand()
        super.performClick()
        return true
    }

    fun setOverlay(inCallOverlay: InCallOverlay) {
        this.inCallOverlay = inCallOverlay
    }

    private fun savePosition() {
        // left and top come from the most recent layout pass.
        val currentX = left
        val currentY = top
        log.v("Saving position ($currentX, $currentY)")
        getKoin().get<AppDataRepository>().run {
            setOverlayPosition(currentX, currentY)
        }
    }


    // Clamps each coordinate to at least minimumMargin and at most parent size minus handle size
    // minus margin. Example: parent width 1080, maxWidth 150 and margin 20 allow left from 20 to
    // 910, so 1000 becomes 910 and -5 becomes 20. The upper limit is applied last, so it wins when
    // the parent is too small.
    private fun setMarginLayoutParams(originalLeft: Int, originalTop: Int) {
        //Keep it in the screen semi reasonably.
        val maxTop: Int
        val maxLeft: Int
        val adjustedLeft = originalLeft.coerceAtLeast(minimumMargin)
        val adjustedTop = originalTop.coerceAtLeast(minimumMargin)

        val parentCandidate = parent
        if (parentCandidate is View) {
            val parentWidth = parentCandidate.width
            val parentHeight = parentCandidate.height
            if (parentWidth > 0 && parentHeight > 0) {
                maxLeft = (adjustedLeft).coerceAtMost(parentWidth - maxWidth - minimumMargin)
                maxTop = (adjustedTop).coerceAtMost(parentHeight - maxHeightWithSingleButton - minimumMargin)
            } else {
                maxLeft = adjustedLeft
                maxTop = adjustedTop
            }
        } else {
            maxLeft = adjustedLeft
            maxTop = adjustedTop
        }

        layoutParams =
            getMarginLayoutParams(
                maxLeft,
                maxTop
            )
    }

    private fun getMarginLayoutParams(left: Int, top: Int): LayoutParams {
        // Copies the size of the current params, then replaces both margins.
        val params = LayoutParams(layoutParams)
        params.leftMargin = left
        params.topMargin = top
        return params
    }

    override fun onDragEnd(endX: Float, endY: Float) {
        // The position is saved once, when the drag ends, not on every move.
        savePosition()
        isPressed = false
    }

    override fun onDragPositionUpdate() {
        // The handler's draw position becomes the new top-left corner and passes through the
        // clamp, so the handle cannot be dragged past the parent's edges.
        val newX = dragHandler!!.drawX.toInt()
        setMarginLayoutParams(newX, dragHandler!!.drawY.toInt())
        invalidate()
    }

    companion object {
        /**
         * Distance in raw screen pixels.
         */
        private const val DRAG_THRESHOLD = 30f
    }
}
