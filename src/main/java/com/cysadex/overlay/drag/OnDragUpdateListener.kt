package com.cysadex.overlay.drag

/**
 * Listener to be called when the screen position of the currently dragging item has updated.
 * For example, this can be used if the item is not directly being dragged by touches and it needs
 * to be kept the same distance away from the touch point.
 */
interface OnDragUpdateListener {

    /**
     * Called when there is an update to the screen position of any dragged item.
     */
    fun onDragPositionUpdate()
}
