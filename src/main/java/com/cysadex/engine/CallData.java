package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Class that stores the data for any kind of call, and provides "set" accessor
 * methods.
 *
 * It is intended that implementations of this class can use a call ID to
 * uniquely identify a call.
 *
 */
public abstract class CallData {
    /**
     * Base for call records. mCallId is protected so subclasses can set it without going through
     * setCallId.
     */
    private static final Logger log = new Logger(CallData.class);

    /** The target we're ringing (i.e. phone number) */
    private String mTargetNumber;
    /** The ID of the call */
    protected String mCallId;

    /**
     * Get the target of the call.
     *
     * @return The target number
     */

    public String getTargetNumber() {
        // The target number is logged on every read and write.
        log.d("call target is ", mTargetNumber);
        return mTargetNumber;
    }

    /**
     * Set the target number of the call.
     *
     * @param targetNumber The target of the call
     */
    public void setTargetNumber(String targetNumber) {
        log.d("set call target ", targetNumber);
        mTargetNumber = targetNumber;
    }

    /**
     * Records the callId
     *
     * @param callId The ID of the call
     */
    public void setCallId(String callId) {
        log.d("set call ID: ", callId);
        mCallId = callId;
    }

    /**
     * Returns the call ID
     *
     * @return the call ID
     */
    public String getCallId() {
        log.d("call ID is ", mCallId);
        return mCallId;
    }

    /**
     * Clears the call data from memory.
     */
    public void clear() {
        // After clear, both getters return null until new values are set.
        log.d("clear");
        mTargetNumber = null;
        mCallId = null;
    }
}
