/*
 * Defines the six overlay rows, each a singleton that maps a reason for being disabled to a string
 * resource id for its error message. A reason that should never disable a given row is a getter
 * that throws IllegalStateException naming the row. Callers may therefore read only the properties
 * that match states in which that row is actually unavailable. Each row's toString gives a fixed
 * name, which getAnalyticEvent records along with the state the row was in when it was clicked.
 */
package com.cysadex.overlay.ui

import com.cysadex.analytics.AnalyticsEvent
import com.cysadex.analytics.AnalyticsParams
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

sealed class OverlayRow {
    /**
     * Each property holds an R.string id. A throwing getter marks a state in which that row is
     * expected to stay clickable.
     */
    abstract val notAvailableInOneCallError: Int
    abstract val notAvailableInTwoCallsError: Int
    abstract val notSignedIntoChatError: Int
    abstract val notImContactError: Int
    abstract val notAvailableNoNumberError: Int

    /**
     * Forces every row to supply its own name, so analytics reports the row's label rather than a
     * default object string.
     */
    abstract override fun toString(): String

    /**
     * Has messages for two calls, not signed in to chat, not an IM contact, and no number. Only
     * the one-call case throws.
     */
    object IM : OverlayRow() {
        override val notAvailableInOneCallError: Int
            get() = throw IllegalStateException("$this should be clickable when one call in progress")

        override val notAvailableInTwoCallsError: Int = R.string.overlay_error_chat_not_available_in_two_calls

        override val notSignedIntoChatError: Int = R.string.overlay_error_chat_not_signed_in_to_chat

        override val notImContactError: Int = R.string.overlay_error_chat_not_im_contact

        override val notAvailableNoNumberError: Int = R.string.overlay_error_chat_not_available_with_no_number

        override fun toString() = "IM"
    }

    /**
     * The only state that disables Favourites is two calls in progress; every other property
     * throws.
     */
    object Favourites : OverlayRow() {
        override val notAvailableInOneCallError: Int
            get() = throw IllegalStateException("$this should be clickable when one call in progress")

        override val notAvailableInTwoCallsError: Int = R.string.overlay_error_favourites_not_available_when_in_two_calls

        override val notSignedIntoChatError: Int
            get() = throw IllegalStateException("$this should be clickable when not signed in to chat")

        override val notImContactError: Int
            get() = throw IllegalStateException("$this should be clickable when callee is not an IM contact")

        override val notAvailableNoNumberError: Int
            get() = throw IllegalStateException("$this should be clickable with no external number")

        override fun toString() = "Favourites"
    }

    /**
     * The reverse of Favourites: only the one-call case has a message, and the two-calls case
     * throws.
     */
    object Transfer : OverlayRow() {

        override val notAvailableInOneCallError: Int = R.string.overlay_error_transfer_not_available_in_one_call

        override val notAvailableInTwoCallsError: Int
            get() = throw IllegalStateException("$this should be clickable when two calls in progress")

        override val notSignedIntoChatError: Int
            get() = throw IllegalStateException("$this should be clickable when not signed in to chat")

        override val notImContactError: Int
            get() = throw IllegalStateException("$this should be clickable when callee is not an IM contact")

        override val notAvailableNoNumberError: Int
            get() = throw IllegalStateException("$this should be clickable with no external number")

        override fun toString() = "Transfer"
    }

    /**
     * Follows the same pattern as IM, with meeting-specific text for the same four states.
     */
    object Meeting : OverlayRow() {
        override val notAvailableInOneCallError: Int
            get() = throw IllegalStateException("$this should be clickable when one call in progress")

        override val notAvailableInTwoCallsError: Int = R.string.overlay_error_meeting_not_available_in_two_calls

        override val notSignedIntoChatError: Int = R.string.overlay_error_meeting_not_signed_in_to_chat

        override val notImContactError: Int = R.string.overlay_error_meeting_not_im_contact

        override val notAvailableNoNumberError: Int = R.string.overlay_error_meeting_not_available_with_no_number

        override fun toString() = "Meeting"
    }

    /**
     * Every property throws, so no error state is expected for this row.
     */
    object ViewAllContacts : OverlayRow() {
        override val notAvailableInOneCallError: Int
            get() = throw IllegalStateException("$this should be clickable when one call in progress")

        override val notAvailableInTwoCallsError: Int
            get() = throw IllegalStateException("$this should be clickable when two calls in progress")

        override val notSignedIntoChatError: Int
            get() = throw IllegalStateException("$this should be clickable when not signed in to chat")

        override val notImContactError: Int
            get() = throw IllegalStateException("$this should be clickable when callee is not an IM contact")

        override val notAvailableNoNumberError: Int
            get() = throw IllegalStateException("$this should be clickable with no external number")

        override fun toString() = "ViewAllContacts"
    }

    /**
     * Like ViewAllContacts, every property throws.
     */
    object OpenApp : OverlayRow() {
        override val notAvailableInOneCallError: Int
            get() = throw IllegalStateException("$this should be clickable when one call in progress")

        override val notAvailableInTwoCallsError: Int
            get() = throw IllegalStateException("$this should be clickable when two calls in progress")

        override val notSignedIntoChatError: Int
            get() = throw IllegalStateException("$this should be clickable when not signed in to chat")

        override val notImContactError: Int
            get() = throw IllegalStateException("$this should be clickable when callee is not an IM contact")

        override val notAvailableNoNumberError: Int
            get() = throw IllegalStateException("$this should be clickable with no external number")

        override fun toString() = "OpenApp"
    }

    /**
     * Builds an "Overlay Action" event with two parameters: the row's name and the state's string
     * form. Example: clicking Meeting records "Overlay Button Clicked" = "Meeting", plus whatever
     * OverlayRowState.toString returns.
     */
    fun getAnalyticEvent(overlayRowState: OverlayRowState): AnalyticsEvent {
        val overlayRowClicked = toString()
        val overlayRowStateWhenClicked = overlayRowState.toString()

        // The 2 passed to AnalyticsParams matches the two add calls below.
        return AnalyticsEvent("Overlay Action", AnalyticsParams(2).apply {
            add("Overlay Button Clicked", overlayRowClicked)
            add("Overlay Button State When Clicked", overlayRowStateWhenClicked)
        })
    }
}
