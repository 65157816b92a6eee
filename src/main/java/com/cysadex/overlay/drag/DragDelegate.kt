package com.cysadex.overlay.drag

import android.view.View

/**
 * Delegate for classes interacting with the drag handler, which can trigger the initial call
 * to startDrag after the drag request and end the drag.
 */
interface DragDelegate {

    /**
     * Start the drag with the given source view. This can be called as soon as the user has touched
     * down on a view we want to drag.
     */
    fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float)

    /**
     * End the drag. This can be called as soon as the user has completed their drag and released
     * the item.
     */
    fun endDrag()
}
