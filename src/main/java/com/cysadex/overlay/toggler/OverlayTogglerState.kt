package com.cysadex.overlay.toggler

import com.cysadex.telephony.PhoneState

/**
 * Data class to hold the state relevant for showing overlays: the [PhoneState] of the device
 * and the number of connected calls.
 */
data class OverlayTogglerState(
    val devicePhoneState: PhoneState = PhoneState.IDLE,
    val numConnectedCalls: Int = 0
)
