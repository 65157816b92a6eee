package com.cysadex.ctd;

import com.cysadex.engine.CallData;
import com.cysadex.engine.KickData;
import com.cysadex.log.Logger;

/**
 * Call data for click-to-dial calls. This extension of CallData adds a status, a source
 * number and an abort flag.
 */
public class CTDCallData extends CallData implements KickData {

    private static final Logger log = new Logger(CTDCallData.class);

    // The current status of the call.
    private int mStatus;

    // Set when the call is being aborted.
    private boolean mAbortCall;

    // The String representation of the source number.
    private String mSourceNumber;

    /**
     * Fields keep their Java defaults here: status 0, no source number and the abort flag false.
     * This differs from clear(), which leaves the abort flag set.
     */
    public CTDCallData() {
        super();
        log.d("Construct empty CTDCallData");
    }

    /**
    * Returns whether a CTD call is in progress.
    */
    public boolean inProgress() {
        boolean callInProgress = true;

        // Only a call ID with no abort pending counts as in progress. The abort flag wins even
        // when a call ID is present.
        if (mCallId == null || mAbortCall) {
            log.d("no call in progress");
            callInProgress = false;
        } else {
            log.d("call is in progress");
            log.v("call ID: ", mCallId, " abort state: ", mAbortCall);
        }

        return callInProgress;
    }

    /**
     * Returns the status of a CTD call.
     *
     * @return the CTD status.
     */
    public int getStatus() {
        log.d("CTD call status is ", mStatus);
        return mStatus;
    }


    /**
     * Sets the CTD status for this call.
     *
     * @param status the new call status.
     */
    public void setStatus(int status) {
        log.d("set CTD call status ", status);
        mStatus = status;
    }

    /**
     * Sets the abort call flag.
     *
     * @param abortCall set to true to abort an outgoing call.
     */
    public void setAbortCall(boolean abortCall) {
        log.d("set abort CTD call ", abortCall);
        mAbortCall = abortCall;
    }

    /**
     * Returns whether the call should be aborted.
     *
     * @return true if the call should be aborted.
     */
    public boolean isCallAborting() {
        log.d("CTD call aborted: ", mAbortCall);
        return mAbortCall;
    }

    /**
     * Clears the CTDCallData. Resets the status, sets the abort call flag to true and calls our
     * super class' clear method.
     */
    @Override
    public void clear() {
        log.d("clear");
        super.clear();
        mSourceNumber = null;
        mStatus = 0;
        // Leaving the abort flag set makes inProgress() return false after a clear, whatever the
        // call ID holds, until setAbortCall(false) is called.
        mAbortCall = true;
    }

    /**
     * Returns the number to be used for the source.
     *
     * @return the source number string representation.
     */
    public String getSourceNumber() {
        log.d("CTD call source is ", mSourceNumber);
        return mSourceNumber;
    }

    /**
     * Sets the number to be used for the source.
     *
     * @param sourceNumber the source number string representation.
     */
    public void setSourceNumber(String sourceNumber) {
        log.d("set CTD call source ", sourceNumber);
        mSourceNumber = sourceNumber;
    }

    /**
     * Each call returns a new callback whose methods do nothing, so kick success or failure never
     * changes this object's state.
     */
    @Override
    public KickCallback getCallback() {
       // Callbacks are ignored for CTD calls
       return new KickCallback() {
           @Override
           public void onFailure(String reason) {
           }

           @Override
           public void onSuccess() {
           }
       };
    }
}
