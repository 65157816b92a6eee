package com.cysadex.overlay.toggler

/**
 * Interface for something that manages showing call overlays.
 */
interface OverlayTogglerInterface {

    /**
     * Clean up this call state overlay helper.
     */
    fun cleanUp()
}
