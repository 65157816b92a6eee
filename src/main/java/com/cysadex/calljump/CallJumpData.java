package com.cysadex.calljump;

import com.cysadex.engine.CallData;
import com.cysadex.log.Logger;

/**
 * Stores the call jump data.
 * Currently tracked data includes:
 * - Alert info from the target of the call jump
 */
public class CallJumpData extends CallData {
    /**
     * Alert info reported by the call jump target; stays null until setTargetAlertInfo is called.
     */
    private static final Logger log = new Logger(CallJumpData.class);
    private String targetAlertInfo;

    public CallJumpData() {
        log.d("Construct empty CallJumpData");
    }

    @Override
    public void clear() {
        log.d("clear");
        // Only the base call data is reset here; this method does not touch targetAlertInfo.
        super.clear();
    }

    public String getTargetAlertInfo() {
        log.d("call target alert info is ", mCallId);
        return targetAlertInfo;
    }

    public void setTargetAlertInfo(String info) {
        log.d("setTargetAlertInfo: ", info);
        targetAlertInfo = info;
    }
}
