package com.cysadex.overlay.drag

import android.view.MotionEvent
import android.view.View
import com.cysadex.log.Logger

private val log = Logger(ThresholdDragHandler::class.java)

/**
 * Handler to manage dragging a view, where the proper drag only starts once the touch has moved
 * beyond a threshold (as decided by isDragOverThreshold).
 * Until then, the handler only records the intent to drag, and touches are not intercepted so that
 * other actions (such as swipes) can still receive them.
 *
 * Once a move event goes over the threshold, the proper drag is started on an underlying
 * OverlayDragHandler, which then handles all further touch events.
 */
abstract class ThresholdDragHandler protected constructor(
    dragCanvas: View?,
    dragUpdateListener: OnDragUpdateListener,
    dragEndListener: OnDragEndListener,
) : InterceptingDragHandler {

    // One underlying handler is reused for every drag, so its drawX/drawY carry over between
    // drags.
    private val underlyingDragHandler: DragHandler =
        OverlayDragHandler(dragCanvas, dragUpdateListener, dragEndListener)

    /**
     * A temporary member variable to hold the view we want to drag until the drag has gone over
     * the threshold and the proper drag has started.
     */
    private var pendingDragSource: View? = null
    // True only while waiting for the threshold. handleEvent forwards nothing until it is cleared.
    private var interceptTouchEvents = false
    private var startDragRawX = 0f
    private var startDragRawY = 0f

    override fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float) {
        // This only records an intent to drag the given view; the proper drag is started from
        // onInterceptTouchEvent once the touch moves over the threshold.
        // Start intercepting touch events immediately, and record the coordinates of this initial
        // touch as they determine the offset for the proper drag.
        interceptTouchEvents = true
        pendingDragSource = newDragSource
        this.startDragRawX = startDragRawX
        this.startDragRawY = startDragRawY
    }

    // The underlying endDrag always notifies the end listener, so it is only called once the
    // threshold was reached and the proper drag started.
    override fun endDrag() {
        interceptTouchEvents = false
        pendingDragSource = null
        if (underlyingDragHandler.isDragging) {
            underlyingDragHandler.endDrag()
        }
    }

    override fun handleEvent(event: MotionEvent) {
        if (isDragging && !interceptTouchEvents) {
            // Once we are no longer deciding whether to start the proper drag, pass the events on
            // to the underlying drag handler.
            underlyingDragHandler.handleEvent(event)
        }
    }

    /**
     * @return whether this handler has received a drag intent, in which case this object is
     * responsible for managing the rest of the drag behaviour.
     */
    override val isDragging: Boolean
        get() = isVisuallyDragging || pendingDragSource != null

    override val isVisuallyDragging: Boolean
        get() = underlyingDragHandler.isDragging

    // Stays null while the drag is only pending. The pending view shows only through isDragging.
    override val dragSource: View?
        get() = underlyingDragHandler.dragSource

    override val drawX: Float
        get() = underlyingDragHandler.drawX

    override val drawY: Float
        get() = underlyingDragHandler.drawY

    /**
     * Check whether touch events should be intercepted from the view parent in order to drag the
     * view. While waiting for the threshold, a move event over the threshold starts the proper drag
     * on the underlying handler, and true is returned so that other views don't receive it.
     * Any event that is not a move stops waiting for the threshold.
     *
     * @return whether touch events should start being intercepted from the view parent hierarchy.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (interceptTouchEvents) {
            // Compares the full action, so a secondary pointer going down also ends the wait.
            if (event.action == MotionEvent.ACTION_MOVE) {
                if (isDragging) {
                    // Start the proper drag if we have dragged the view beyond the threshold.
                    val shouldStartProperDrag = isDragOverThreshold(event, startDragRawX, startDragRawY)
                    if (shouldStartProperDrag && pendingDragSource != null) {
                        log.v("Sufficient horizontal distance traversed, start proper drag")

                        // No longer waiting for the threshold, so further events are handled by
                        // the underlying handler via handleEvent.
                        interceptTouchEvents = false
                        // Passes the initial touch, not this move, so the offset matches where the
                        // finger first landed. drawX/drawY only update on the next event reaching
                        // handleEvent.
                        underlyingDragHandler.startDrag(pendingDragSource!!, startDragRawX, startDragRawY)
                        pendingDragSource = null
                        // In Android touch dispatch, returning true hands the rest of the gesture
                        // to the intercepting parent and sends the child a cancel.
                        return true
                    }
                }
            } else {
                // Not a move, so stop waiting for the threshold
                log.v("Received non-move event, cancel drag intercept")
                // Only the wait stops. pendingDragSource stays set until endDrag, so isDragging
                // remains true.
                interceptTouchEvents = false
            }
        }
        return false
    }

    /**
     * Check if this drag has progressed beyond the appropriate threshold in order to start the
     * proper drag.
     *
     * @param event the move event to check
     * @param startDragRawX the raw horizontal starting point for the intent to drag
     * @param startDragRawY the raw vertical starting point for the intent to drag
     * @return whether the move qualifies as an intent to drag
     */
    protected abstract fun isDragOverThreshold(event: MotionEvent, startDragRawX: Float, startDragRawY: Float): Boolean
}
