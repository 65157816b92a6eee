package com.cysadex.call;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.pps.SipStore;

import org.koin.java.KoinJavaComponent;

/** Keeps track of the number of timeouts on re-registration, and if we detect 
 * that it looks like the current NAT binding won't persist long enough to 
 * receive calls, raises an alarm. */
public class NatTracker
{
    private final SipStore store = KoinJavaComponent.get(SipStore.class);
    private final EngineContext context;
    
    private boolean alarmSet;
    private int successTimeoutCount;
    private int last;
    
    public NatTracker(EngineContext context)
    {
        this.context = context;
        // Starts with the transport failure indicator cleared, so a failure shown earlier does not
        // persist into a new tracker.
        SoftphoneStatusIntent.get().raiseTransportFailure(context, MailboxId.get(), store.getCPUsername(), false);
    }
    
    private void setAlarm()
    {
        // Guarded so the indicator, analytics event and log line fire once per change into the
        // alarm state, not on every extra timeout.
        if (!alarmSet)
        {
            alarmSet = true;
            SoftphoneStatusIntent.get().raiseTransportFailure(context, MailboxId.get(), store.getCPUsername(), true);
            AnalyticsAgent.logEvent(
                                    "SYS Registration unreliable",
                                    AnalyticsUtils.getNetworkParamsWrapped(context));
            context.getRegistrationReporter().reportBadNat();
        }
    }
    
    private void clearAlarm()
    {
        if (alarmSet)
        {
            alarmSet = false;
            SoftphoneStatusIntent.get().raiseTransportFailure(context, MailboxId.get(), store.getCPUsername(), false);
            context.getRegistrationReporter().clearBadNat();
        }
    }
    
    /** Report the SIP registration response code.  (Timeouts use 408).
     * If the current NAT binding looks unreliable, raise an alarm. */
    public void onRegResult(int statusCode)
    {
        // Rules are a little obscure:
        if (statusCode == 200)
        {
            // An alarm due to lost binding only clears after two 200 responses in a row
            if (last == 200)
            {
                // Two 200s in a row are the only place the timeout count is reset after a success.
                successTimeoutCount = 0;
                clearAlarm();
            }
        }
        else if (statusCode == 408)
        {
            if (last == 200)
            {
                // An alarm due to unexpected 408's will be set only if two 
                // timeouts happen immediately after a 200 response
                successTimeoutCount += 1;
                // A 200 between timeouts does not reset the count, so 200, 408, 200, 408 reaches 2
                // and alarms. 200, 408, 408 resets to 0 instead.
                if (successTimeoutCount == 2)
                    setAlarm();
            }
            else if (last == 408)
            {
                // Consecutive timeouts don't necessarily imply a problem
                successTimeoutCount = 0;
            }
        }
        else
            successTimeoutCount = 0;
        
        // Every code is recorded, so any other code, such as 503, breaks the chain of 408s after a
        // 200.
        last = statusCode;
    }

    public void clear()
    {
        successTimeoutCount = 0;
        // Resetting last to 0 means neither the next 200 nor the next 408 counts until a fresh 200
        // has been seen.
        last = 0;
        clearAlarm();
    }
}
