package com.cysadex.overlay.drag

/**
 * Listener to be called when the active drag has finished, giving the final screen position.
 */
interface OnDragEndListener {

    /**
     * Called when a drag has ended.
     *
     * @param endX the final horizontal position where the drag ended
     * @param endY the final vertical position where the drag ended
     */
    fun onDragEnd(endX: Float, endY: Float)
}
