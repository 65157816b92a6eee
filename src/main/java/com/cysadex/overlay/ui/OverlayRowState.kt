package com.cysadex.overlay.ui

import androidx.annotation.StringRes

/**
 * An enum representing the possible states in which a button on the overlay can be.
 */
enum class OverlayRowState(private val isEnabled: Boolean,
                                    private val errorMessageForButton: (OverlayRow) -> Int) {
    /**
     * Enabled rows have no reason to give; asking for one throws IllegalStateException through
     * error().
     */
    ENABLED(isEnabled = true,
            errorMessageForButton = { error("Button should be clickable") }),
    /**
     * Every DISABLED_ state pairs isEnabled false with a message reference, so a new disabled
     * state needs both.
     */
    DISABLED_NOT_SIGNED_INTO_CHAT(isEnabled = false,
                                  errorMessageForButton = OverlayRow::notSignedIntoChatError),
    DISABLED_NOT_IM_CONTACT(isEnabled = false,
                            errorMessageForButton = OverlayRow::notImContactError),
    DISABLED_NOT_AVAILABLE_IN_1_CALL(isEnabled = false,
                                     errorMessageForButton = OverlayRow::notAvailableInOneCallError),
    DISABLED_NOT_AVAILABLE_IN_2_CALLS(isEnabled = false,
                                      errorMessageForButton = OverlayRow::notAvailableInTwoCallsError),
    DISABLED_NOT_AVAILABLE_NO_NUMBER(isEnabled = false,
                                     errorMessageForButton = OverlayRow::notAvailableNoNumberError);

    /**
     * Whether the button should be visually and functionally enabled.
     */
    fun isEnabled(): Boolean {
        return isEnabled
    }

    /**
     * Returns the error message to display explaining why the button is disabled.
     * Throws [IllegalStateException] for an enabled button.
     * @return the resource ID for the localized message
     */
    @StringRes
    fun getErrorMessage(overlayRow: OverlayRow): Int {
        // The message is looked up on the given row, so one state can yield a different string for
        // each row.
        return errorMessageForButton(overlayRow)
    }
}
