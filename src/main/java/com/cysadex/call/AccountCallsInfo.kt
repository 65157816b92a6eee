package com.cysadex.call

import com.cysadex.common.NameOrNumber

/**
 * Holds a list of call statuses for the account.
 * Provides count of calls and the phone number of the call status to use for call jump
 * or a calls page.
 */

data class AccountCallsInfo(val callStatuses: List<CallStatus>) {

    /**
     * These derived lists are not part of the data class equals, so two instances compare equal
     * exactly when their callStatuses lists are equal.
     */
    private val connectedCalls = callStatuses.filter {
        it.callState == CallStatus.CallState.CONNECTED
    }

    /**
     * Ringing calls only feed diversionNameOrNumber. They are never counted in
     * numberOfConnectedCalls.
     */
    private val ringingCalls = callStatuses.filter {
        it.callState == CallStatus.CallState.RINGING
    }

    /**
     * The number of connected calls in this set
     */
    val numberOfConnectedCalls: Int = connectedCalls.size

    /**
     * The phone number of the first connected call
     */
    val phoneNumber: String? = connectedCalls.firstOrNull()?.remoteNumber

    /**
     * Returns incoming diversion party information, if present
     */
    val diversionNameOrNumber: NameOrNumber? = ringingCalls.firstOrNull()?.diversionNameOrNumber

    /**
     * Returns the call status to provide to a call jump or null if the UI should
     * be the calls list due to multiple calls
     */
    val callStatusForCallJump = when (numberOfConnectedCalls) {
        // With no connected calls firstOrNull gives null, so only exactly one connected call
        // yields a jump target. Two or more give null, meaning the calls list.
        0, 1 -> connectedCalls.firstOrNull()
        else -> null
    }
}
