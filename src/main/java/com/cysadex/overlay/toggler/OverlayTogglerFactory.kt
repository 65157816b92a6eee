package com.cysadex.overlay.toggler

import androidx.lifecycle.LiveData

object OverlayTogglerFactory {
    private val DEFAULT_HELPER: (LiveData<OverlayTogglerState>) -> CallStateOverlayToggler =
        { overlayTogglerStateLiveData ->
            CallStateOverlayToggler(overlayTogglerStateLiveData)
        }

    /**
     * Helper returning an [OverlayTogglerInterface]; a test helper can be set to use in place of
     * [CallStateOverlayToggler].
     */
    var helper: (LiveData<OverlayTogglerState>) -> OverlayTogglerInterface = DEFAULT_HELPER
        /**
         * Static for Java callers; synchronized so tests swapping the helper do not race each
         * other.
         */
        @JvmStatic
        @Synchronized
        set

    /**
     * Call state overlay factory.
     * @param overlayTogglerStateLiveData An observable wrapper for the [OverlayTogglerState]
     * to decide which overlays to show and whether any are already showing.
     * @return An instance of [OverlayTogglerInterface]
     */
    @JvmStatic
    fun createOverlayToggler(overlayTogglerStateLiveData: LiveData<OverlayTogglerState>): OverlayTogglerInterface {
        // Each call builds a new toggler, which registers its receiver and observer at once, so
        // the caller must call cleanUp.
        return helper(overlayTogglerStateLiveData)
    }
}
