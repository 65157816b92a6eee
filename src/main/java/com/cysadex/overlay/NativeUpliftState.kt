/*
 * Lists the stages of a native uplift, marking the first two as in progress.
 */
package com.cysadex.overlay

enum class NativeUpliftState(private val isInProgress: Boolean) {
    STARTING_MEETING(true),
    CONNECTING_AUDIO(true),
    SUCCESS(false),
    FAILED(false);

    fun isInProgress(): Boolean {
        return isInProgress
    }
}
