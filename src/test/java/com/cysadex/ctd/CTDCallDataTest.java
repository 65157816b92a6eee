package com.cysadex.ctd;

import com.cysadex.host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** When a click-to-dial call counts as in progress: a call id and no abort; a cleared call stays over until un-aborted. */
@RunWith(DeviceRunner.class)
public class CTDCallDataTest {
    @Test
    public void inProgressFollowsCallIdAndAbort() {
        CTDCallData call = new CTDCallData();
        assertFalse(call.inProgress());
        call.setSourceNumber("2425550122");
        call.setTargetNumber("2425550177");
        call.setCallId("ctd-1");
        assertTrue(call.inProgress());

        // Aborting wins over the call id.
        call.setAbortCall(true);
        assertFalse(call.inProgress());
        call.setAbortCall(false);
        call.setStatus(3);
        assertTrue(call.inProgress());

        // Cleared: numbers, id and status go, and the abort flag stays set even for a new id.
        call.clear();
        assertNull(call.getSourceNumber());
        assertNull(call.getTargetNumber());
        assertNull(call.getCallId());
        assertEquals(0, call.getStatus());
        call.setCallId("ctd-2");
        assertTrue(call.isCallAborting());
        assertFalse(call.inProgress());
        call.setAbortCall(false);
        assertTrue(call.inProgress());
    }
}
