package com.cysadex.overlay.drag

import android.view.MotionEvent
import android.view.View
import androidx.arch.core.util.Function
import com.cysadex.log.Logger

private val log = Logger(OverlayDragHandler::class.java)

/**
 * Handler to manage dragging a view. This handles the details of dragging the view and providing
 * the current drag position.
 */
class OverlayDragHandler(
    private val dragCanvas: View?,
    private val dragUpdateListener: OnDragUpdateListener?,
    private val dragEndListener: OnDragEndListener?,
) : DragHandler {

    override var dragSource: View? = null
        private set

    override var drawX: Float = 0.0f
        private set

    override var drawY: Float = 0.0f
        private set

    // Distance from the touch point to the source view's position on the canvas. Example: a view
    // whose left is 40, touched at rawX 100, gives an offset of 60. A later rawX of 150 then draws
    // at 90, keeping the item at the same spot under the finger.
    private var originalXOffset = 0f
    private var originalYOffset = 0f

    private fun getSourceXRelativeToDragCanvas(): Int {
        return getDimensionRelativeToDragCanvas({ view: View -> view.left })
    }

    private fun getSourceYRelativeToDragCanvas(): Int {
        return getDimensionRelativeToDragCanvas({ view: View -> view.top })
    }

    override fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float) {
        log.v("Start drag at: $startDragRawX, $startDragRawY")

        // The raw touch points are stored as offsets from the source view's position relative to
        // the drag canvas, so later raw touch points can be translated into drawing positions.
        dragSource = newDragSource

        // Must come after dragSource is set, since the walk up the view hierarchy starts from it.
        originalXOffset = startDragRawX - getSourceXRelativeToDragCanvas()
        originalYOffset = startDragRawY - getSourceYRelativeToDragCanvas()
    }

    override fun endDrag() {
        log.v("End drag")

        // Inform the listener of the final position before clearing the drag source.
        onDragEnd()

        dragSource = null
    }

    override fun handleEvent(event: MotionEvent) {
        if (isDragging) {
            val eventAction = event.actionMasked
            val rawX = event.rawX
            val rawY = event.rawY

            if (eventAction == MotionEvent.ACTION_MOVE) {
                updateCoordinates(rawX, rawY)
            } else if (eventAction == MotionEvent.ACTION_POINTER_DOWN ||
                eventAction == MotionEvent.ACTION_POINTER_UP
            ) {
                // Ignore secondary pointer events while dragging
                log.v("Ignore secondary pointer while dragging")
            } else if (event.action == MotionEvent.ACTION_UP) {
                // Always take the final position from the up event
                updateCoordinates(rawX, rawY)
                // Coordinates are updated first so the end listener receives the up position.
                endDrag()
            } else {
                // Any other event (e.g. a cancellation) ends the drag.
                endDrag()
            }
        }
    }

    /**
     * @return the relative dimension from the given getter function of the given view to the drag
     * container. This calculates distances over the view hierarchy, which may include changes over
     * multiple view container parents, for example using LinearLayouts.
     */
    private fun getDimensionRelativeToDragCanvas(dimensionGetter: Function<View, Int?>): Int {
        // Each left/top is relative to its parent, so summing up to but excluding dragCanvas gives
        // the position in canvas coordinates. If dragCanvas is null or not an ancestor, the sum
        // runs to the top of the hierarchy.
        var curView = dragSource
        var totalDimension = 0

        while (curView != null && curView != dragCanvas) {
            // Add the dimension value from the current view to the total value.
            totalDimension += dimensionGetter.apply(curView)!!

            // Move up to the current view's parent, if this has not reached the drag canvas.
            // Stop on the next iteration of the while loop if the parent is not a view.
            val viewParent = curView.parent
            curView = if (viewParent is View) viewParent else null
        }
        return totalDimension
    }

    override val isDragging: Boolean
        get() = dragSource != null

    /**
     * Inform any listener about the final position of the dragged item.
     */
    private fun onDragEnd() {
        // These are the last values set by updateCoordinates. With no move or up since startDrag,
        // they still hold those from the previous drag, or 0.
        dragEndListener?.onDragEnd(drawX, drawY)
    }

    private fun updateCoordinates(rawX: Float, rawY: Float) {
        drawX = rawX - originalXOffset
        drawY = rawY - originalYOffset
        dragUpdateListener?.onDragPositionUpdate()
    }
}
