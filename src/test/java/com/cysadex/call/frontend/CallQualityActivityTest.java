/*
 * Checks which single QualityProblem getQualityProblem picks from a set of call events. It picks
 * none for a null or empty set or for an event it does not rank, and otherwise the highest-ranked
 * problem present.
 */
package com.cysadex.call.frontend;

import android.app.Application;

import com.cysadex.call.CallEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static com.cysadex.call.frontend.CallQualityActivity.QualityProblem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Which problem the end-of-call quality report names from the events a call has hit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallQualityActivityTest {
    /**
     * Puts the events in a HashSet, so their order and any repeats do not matter.
     */
    private static QualityProblem problem(CallEvent... events) {
        return CallQualityActivity.getQualityProblem(new HashSet<>(Arrays.asList(events)));
    }

    @Test
    public void theMostImportantProblemHitIsReported() {
        assertNull(CallQualityActivity.getQualityProblem(null));
        assertNull(problem());
        assertNull(problem(CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE));
        assertEquals(QualityProblem.GAP_IN_AUDIO, problem(CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM));
        // The long-term outage outranks the short-term gap it comes with.
        assertEquals(QualityProblem.CALL_DROPPED_AUDIO_OUTAGE,
                problem(CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM, CallEvent.NO_PACKETS_RECEIVED_LONG_TERM));
        assertEquals(QualityProblem.CHANGED_NETWORK,
                problem(CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM, CallEvent.MOVED_NETWORKS, CallEvent.CPU_BOUND));
        // Neither case names CPU_BOUND, so it ranks below both network changes.
        assertEquals(QualityProblem.CHANGED_ACCESS_POINT,
                problem(CallEvent.CPU_BOUND, CallEvent.CHANGED_WIFI_ACCESS_POINT));
    }
}
