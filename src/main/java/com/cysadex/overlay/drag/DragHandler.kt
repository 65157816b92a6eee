package com.cysadex.overlay.drag

import android.view.MotionEvent
import android.view.View

/**
 * Interface to handle dragging in a particular view.
 */
interface DragHandler : DragDelegate {

    /**
     * @return whether we are currently dragging something
     */
    val isDragging: Boolean

    /**
     * @return the view we are currently dragging, or null if we are not dragging
     */
    val dragSource: View?

    /**
     * The drawing position of any dragged item in x.
     * This can be used to place the item we are drawing at the correct absolute position.
     */
    val drawX: Float

    /**
     * The drawing position of any dragged item in y.
     * This can be used to place the item we are drawing at the correct absolute position.
     */
    val drawY: Float

    /**
     * Pass the events for dragging to the handler.
     */
    fun handleEvent(event: MotionEvent)
}
