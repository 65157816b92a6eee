package com.cysadex.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Telephony;

import java.util.List;

/**
 * Utility functions for working with the default SMS application.
 */
public class SmsAppUtils
{
    private SmsAppUtils() {}

    /**
     * Attempts to identify a default SMS application other than this one, by
     * looking for packages with a Launch Intent and requesting various
     * permissions.
     *
     * @param context the calling context
     * @return the package name of the non-CPC SMS app, or null if one can't be found.
     */
    public static String getOtherDefaultSmsApp(Context context)
    {
        // A configured defaultSmsApp constant takes precedence. The package scan runs only when it
        // is null.
        String defaultSmsApp = Constants.getString("defaultSmsApp");
        if (defaultSmsApp == null)
        {
            // The GET_RECEIVERS and GET_SERVICES flags are needed for the receivers and services
            // arrays checked below to be filled in.
            List<PackageInfo> packages = context.getPackageManager().getPackagesHoldingPermissions(
                    new String[]{"android.permission.RECEIVE_MMS"},
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);

            for (PackageInfo pkgInfo : packages)
            {
                if (pkgInfo.packageName.equals(context.getPackageName()))
                {
                    continue;
                }
                // These arrays are null when a package declares no receivers or no services, so
                // such packages cannot qualify.
                if (pkgInfo.receivers == null || pkgInfo.services == null)
                {
                    continue;
                }

                // Requiring a launch intent skips packages that have no launcher entry.
                if (context.getPackageManager().getLaunchIntentForPackage(pkgInfo.packageName) == null)
                {
                    continue;
                }

                ActivityInfo[] receivers = pkgInfo.receivers;
                boolean hasReceiveSms = false;
                boolean hasReceiveWapPush = false;
                for (ActivityInfo receiver : receivers)
                {
                    if (!hasReceiveSms)
                    {
                        // A default SMS app must declare receivers protected by BROADCAST_SMS and
                        // BROADCAST_WAP_PUSH, plus a service protected by
                        // SEND_RESPOND_VIA_MESSAGE. All three are required here.
                        if ("android.permission.BROADCAST_SMS".equals(receiver.permission))
                        {
                            hasReceiveSms = true;
                        }
                    }
                    if (!hasReceiveWapPush)
                    {
                        if ("android.permission.BROADCAST_WAP_PUSH".equals(receiver.permission))
                        {
                            hasReceiveWapPush = true;
                        }
                    }

                    if (hasReceiveSms && hasReceiveWapPush)
                    {
                        break;
                    }
                }

                if (!hasReceiveSms || !hasReceiveWapPush)
                {
                    continue;
                }

                boolean hasSystemMessage = false;
                ServiceInfo[] services = pkgInfo.services;
                for (ServiceInfo service : services)
                {
                    if (!hasSystemMessage)
                    {
                        if ("android.permission.SEND_RESPOND_VIA_MESSAGE".equals(service.permission))
                        {
                            hasSystemMessage = true;
                        }
                    }

                    if (hasSystemMessage)
                    {
                        break;
                    }
                }

                if (hasReceiveSms && hasReceiveWapPush && hasSystemMessage)
                {
                    // The first qualifying package, in package manager order, wins.
                    return pkgInfo.packageName;
                }
            }
        }
        // Null when no constant is set and no package qualifies.
        return defaultSmsApp;
    }

    /**
     * Checks whether CPC is currently set as the default SMS app.
     *
     * @param context the calling context
     * @return true if CPC is the default SMS app, false otherwise
     */
    public static boolean isDefaultMessagingApp(Context context)
    {
        // getDefaultSmsPackage may return null, which compares unequal and yields false.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
