/*
 * Reads and writes the overlay's enabled flag and handle position through KeyValueStore under the
 * AppDataRepositoryKt keys. The flag defaults to true when unset, and each position getter falls
 * back to the caller's default.
 */
package com.cysadex.common

class AppDataRepository {

    fun isOverlayEnabled(): Boolean = KeyValueStore.getBoolean(OVERLAY_ENABLED_KEY, true)

    fun setOverlayEnabled(value: Boolean) = KeyValueStore.putBoolean(OVERLAY_ENABLED_KEY, value)

    /**
     * X and Y are stored as two separate entries.
     */
    fun setOverlayPosition(x: Int, y: Int) {
        KeyValueStore.putInt(OVERLAY_X_KEY, x)
        KeyValueStore.putInt(OVERLAY_Y_KEY, y)
    }

    fun getOverlayPositionX(defaultX: Int): Int = KeyValueStore.getInt(OVERLAY_X_KEY, defaultX)

    fun getOverlayPositionY(defaultY: Int): Int = KeyValueStore.getInt(OVERLAY_Y_KEY, defaultY)

    fun reset() = KeyValueStore.removeAll()
}
