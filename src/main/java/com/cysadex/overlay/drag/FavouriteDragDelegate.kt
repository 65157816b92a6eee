package com.cysadex.overlay.drag

import android.view.View

/**
 * Delegate for classes interacting with the drag handler. This allows the call to start drag and end
 * drag, without controlling the drawing position for the view.
 */
interface FavouriteDragDelegate {

    /**
     * Start the drag with the given source view. This can be called as soon as the user has touched
     * down on a view we want to drag.
     */
    fun startDrag(dragSource: View, numberForDraggedFavourite: String?, startDragRawX: Float, startDragRawY: Float)

    /**
     * End the drag. This can be called as soon as the user has completed their drag and released
     * the item.
     */
    fun endDrag()
}
