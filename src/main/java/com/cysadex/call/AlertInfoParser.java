/*
 * Reads an Alert-Info header value and turns it into call decisions. parse scans the
 * comma-separated entries for the first info tag, marks a secondary invite or hands jump-to
 * parameters to processCallJump, which compares an id with this client's id. The results stay in
 * three flags, so parse must run before isAutoAnswer and shouldRejectCall are read.
 * shouldRejectCall then weighs those flags against whether this instance is the primary
 * application.
 */
package com.cysadex.call;

import com.cysadex.common.Utils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;

public class AlertInfoParser {
    private static final Logger log = new Logger(AlertInfoParser.class);

    public static final String ALERT_INFO_SECONDARY_CALL = "X-MSW-secondary-invite";
    public static final String ALERT_INFO_CALL_JUMP      = "X-MSW-client-jumpto";

    private final EngineContextInterface context;

    // Whether we are the primary or secondary application for the call.
    private final boolean isPrimary;

    private boolean autoAnswer;
    private boolean rejectCall;
    private boolean secondaryCall;

    public AlertInfoParser(EngineContextInterface context, boolean isPrimary)
    {
        this.context = context;
        this.isPrimary = isPrimary;
    }

    /**
     * Null input leaves every flag unchanged. Flags are only ever set here, never cleared at the
     * start, so a second parse on the same instance adds to earlier results; only the catch clears
     * autoAnswer and rejectCall, and secondaryCall keeps its value.
     */
    public void parse(String alertInfoStr)
    {
        if (alertInfoStr == null)
            return;

        try
        {
            String[] alertInfoVector = alertInfoStr.split(",");
            for(String nextAlertInfo : alertInfoVector)
            {
                // The limit of 2 keeps any later '=' inside the value. An entry with no '=' has no
                // index 1, so the log call throws and the catch below handles it.
                String[] nextAlertParts = nextAlertInfo.split("=", 2);
                String tag = nextAlertParts[0].trim();
                log.d(tag, "::", nextAlertParts[1]);
                if ("info".equals(tag))
                {
                    // For example, "X-MSW-client-jumpto;id=abc" gives the type X-MSW-client-jumpto
                    // and one parameter, id=abc.
                    String[] optionalParamParts = nextAlertParts[1].trim().split(";");
                    String alertInfoType = optionalParamParts[0].trim();

                    if (ALERT_INFO_CALL_JUMP.equals(alertInfoType))
                    {
                        processCallJump(optionalParamParts);
                        break;
                    }
                    else if (ALERT_INFO_SECONDARY_CALL.equals(alertInfoType))
                    {
                        processSecondaryCall();
                    }
                    // Only the first info entry is examined, whatever its type; later entries are
                    // ignored.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Make sure that we don't crash as a result of a parsing error
            log.exception("Exception parsing Alert-Info:: " + alertInfoStr, e);
            autoAnswer = false;
            rejectCall = false;
        }
    }

    private void processSecondaryCall()
    {
        // We only mark it as a secondary call here. The actual decision as to whether we want to
        // reject the call is made by the shouldRejectCall() method.
        secondaryCall = true;
    }

    /**
     * Index 0 holds the alert type, so parameters start at 1. With client id abc: id=abc sets
     * autoAnswer, id=xyz sets rejectCall, id=!abc sets rejectCall, and id=!xyz changes nothing.
     * Several id parameters can set both flags.
     */
    private void processCallJump(String[] optionalParams)
    {
        for (int index = 1; index < optionalParams.length; index++)
        {
            String[] idPair = optionalParams[index].split("=", 2);
            String key = idPair[0].trim();

            if ("id".equals(key))
            {
                String value = idPair[1].trim();

                if (value != null)
                {
                    String clientId = Utils.getClientId(context);
                    if (value.startsWith("!"))
                    {
                        if (value.substring(1).equals(clientId))
                        {
                            rejectCall = true;
                        }
                    }
                    else
                    {
                        if (value.equals(clientId))
                        {
                            autoAnswer = true;
                        }
                        else
                        {
                            rejectCall = true;
                        }
                    }
                }
            }
        }
    }

    public boolean isAutoAnswer()
    {
        return autoAnswer;
    }

    public boolean shouldRejectCall()
    {
        // The primary instance rejects secondary invites and the other instance rejects everything
        // that is not one; an explicit jump-to rejection applies to both. For example, isPrimary
        // false with no secondary marker gives true.
        return rejectCall || (isPrimary && secondaryCall) || (!isPrimary && !secondaryCall);
    }
}
