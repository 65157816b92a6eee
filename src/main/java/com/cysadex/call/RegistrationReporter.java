package com.cysadex.call;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.BatteryReporter;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;

/** Helper class to make analytics and registration log reports  */

public class RegistrationReporter
{
    private static final Logger    log              = new Logger(RegistrationReporter.class);
    private final EngineContext context;
    private boolean suppressRegistrationAnalytic;

    /**
     * Size limit handed to RollingLogFile for the registration log.
     */
    private static final long   REGISTER_LOG_FILE_SIZE = 1000000;
    public static final String REGISTER_LOG_FILE_NAME = "register.txt";
    private final RollingLogFile registerLog;
    
    public RegistrationReporter(EngineContext context)
    {
        this.context = context;
        registerLog = new RollingLogFile(context,REGISTER_LOG_FILE_NAME,REGISTER_LOG_FILE_SIZE);
    }
   
    /** Write to the registration log */
    public void serviceStarted()
    {   
        registerLog.log("Service Started");
    }

    /** Write to the registration log */
    public void serviceStopped()
    {
        registerLog.log("Service Stopped");
    }
    
    /** Write to the registration log */
    public void registerRequested()
    {
        registerLog.log("Should try to register");
    }
    
    /** Write to the registration log */
    public void deregisterRequested()
    {
        registerLog.log("Should not try to register");
    }

    /** Write to the registration log */
    public void reportBadNat()
    {
        registerLog.log("Bad NAT detected");
    }
    
    /** Write to the registration log */
    public void clearBadNat()
    {
        registerLog.log("Bad NAT condition cleared");
    }


    private void reportNetwork()
    {
        registerLog.log(NativeTelephonyUtils.getActiveNetworkLogString(context));
    }

    /** On receipt of a register result, make a suitable
     * analytics report, but only if we are not already registered
     */
    public void registerResult(int rspCode,int index)
    {
        registerLog.log("Register result ", rspCode, " proxy ", index);

        // The active network is logged after every result, successful or not.
        reportNetwork();
        
        // Any 2xx counts as success, e.g. 200 and 202 both divide to 2.
        if (rspCode / 100 == 2)
        {
            // "SYS Registered" is sent once per run of successes. For 200, 200, 408, 200 it is
            // sent on the first and fourth results.
            if (!suppressRegistrationAnalytic)
            {
                AnalyticsAgent.logServiceEvent(
                                               "SYS Registered", 
                                               paramsForRegisterResult(rspCode, index));
                suppressRegistrationAnalytic = true;
            }
        }
        else
        {
            // A failure re-arms the success event, and every failure is reported.
            suppressRegistrationAnalytic = false;
            AnalyticsAgent.logServiceEvent(
                                           "SYS Registration failure", 
                                           paramsForRegisterResult(rspCode, index));
        }

        // Battery level and the running event are logged on every result, not just on changes.
        BatteryReporter.logBatteryLevel(context);

        // Report that we are still running.
        log.i("Make periodic 'running' analytic");
        AnalyticsAgent.logServiceEvent("SYS Running");
    }
    
    private AnalyticsParams paramsForRegisterResult(int rspCode,int index)
    {
        AnalyticsParams ret = AnalyticsUtils.getNetworkParamsWrapped(context);
        ret.put("SIP code", rspCode);
        ret.put("Proxy index", index);
        return ret;
    }
    /** Write to the registration log */
    public void registerReturnStatus(int status)
    {
        registerLog.log("register returns ", status);
    }
    
    /** Write to the registration log */
    public void stopRegisteringReturnStatus(int status)
    {
        registerLog.log("stop registering returns ", status);
    }

    /** Write to the registration log */
    public void unregisterReturnStatus(int status)
    {
        registerLog.log("unregister returns ", status);
    }

    /** Write to the registration log and clear out our flag about an analytics registration report 
     * since now we really haven't registered.
     */
    public void connectivityChange()
    {
        registerLog.log("Connectivity Change");
        // Connectivity loss means the next success is reported as a new registration.
        suppressRegistrationAnalytic = false;
        reportNetwork();
    }

    /** Write to the registration log */
    public void transportFailure()
    {
        registerLog.log("Transport failure");
    }
}
