package com.cysadex.overlay.drag

import android.view.MotionEvent

/**
 * Interface for using a drag handler when the listening view is having touches intercepted by its
 * parent view i.e. where onInterceptTouchEvent is called to the view parent chain, then passed
 * to child views.
 */
interface InterceptingDragHandler : DragHandler {

    /**
     * @return whether we are currently visually dragging an item i.e. whether the drawing has started.
     * Note that we may be having the intent of dragging (i.e. isDragging is true), although we
     * have not started the proper drag interaction from the user because we are waiting for the
     * touch moves to go over the defined threshold.
     */
    val isVisuallyDragging: Boolean

    /**
     * Function to be called from drag container parent where onInterceptTouchEvent is called in
     * the view parent chain for touch events, then passed to child views.
     */
    fun onInterceptTouchEvent(event: MotionEvent): Boolean
}
