package com.cysadex.call

/* Interface for objects to receive updates on changes to the status of the native cell call */
interface CellCallStatusTracker {
    /**
     * As sent by CellCallStateBroadcastReceiver, inCall is true only when off-hook; ringing gives
     * false.
     */
    fun onCellCallStatusChanged(inCall: Boolean)
}
