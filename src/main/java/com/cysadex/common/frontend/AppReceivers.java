package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;

import com.cysadex.call.CellCallStateBroadcastReceiver;
import com.cysadex.call.MiscBroadcastReceiver;
import com.cysadex.call.OutgoingCellCallBroadcastReceiver;
import com.cysadex.call.RemoteControlReceiver;
import com.cysadex.common.MaxMultiBroadcastReceiver;
import com.cysadex.contacts.ContactsSyncService;
import com.cysadex.contacts.frontend.VCardActivity;
import com.cysadex.engine.LoggedInBootReceiver;
import com.cysadex.global.App;
import com.cysadex.im.IMShutdownHandler;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkBroadcastReceiver;

/**
 * This is a lightweight controller for the various BroadcastReceivers and
 * other Receiver components. It allows to toggle components and receivers
 * at run-time in order to control which kinds of interceptions will be active.
 */
public class AppReceivers {
    private static final Logger log = new Logger(AppReceivers.class);

    /**
     * Captured when the class loads, so App must hold a context before any method here is first
     * used.
     */
    private static final Context context = App.getContext();

    /* Handler, notification and call receivers might be registered and
     * unregistered at run-time. */
    private static final MaxMultiBroadcastReceiver miscBroadcastReceiver =
                                                        new MiscBroadcastReceiver();

    private static final MaxMultiBroadcastReceiver imShutdownHandler = new IMShutdownHandler();
    private static final NetworkBroadcastReceiver networkBroadcastReceiver =
                                                            new NetworkBroadcastReceiver();
    private static final RemoteControlReceiver remoteControlReceiver =
                                                            new RemoteControlReceiver();
    private static final CellCallStateBroadcastReceiver cellCallStateBroadcastReceiver =
                                                    new CellCallStateBroadcastReceiver();

    private static final OutgoingCellCallBroadcastReceiver outgoingCellCallBroadcastReceiver =
            new OutgoingCellCallBroadcastReceiver();

    private AppReceivers() {}

    /**
     * Enable/disable interception of native calls via the PrivilegedMakeCallActivity and
     * MainActivityTel components.
     */
    public static void toggleEnableNativeCallInterception(Context appContext, boolean enable) {
        log.i("Enable standard NativeCallInterception ", enable);
        // Names given as strings are resolved against the app's own package in toggleComponents.
        toggleComponents(appContext, new Object[] {"PrivilegedMakeCallActivity", "MainActivityTel"},
                         enable);
    }

    /**
     * Register or unregister the IMShutdownHandler, if an IM system exists.
     */
    public static void toggleEnableIMInterception(boolean enable) {
        // With no IM system the handler is neither registered nor unregistered, whatever the flag.
        if (IMSystemHolder.getIMSystem() != null) {
            if (enable) {
                imShutdownHandler.register(context);
            } else {
                disableBroadcastReceiver(imShutdownHandler);
            }
        }
    }

    /**
     * Enable the RemoteControlReceiver BroadcastReceiver for remote control API intents
     */
    public static void enableRemoteControlReceiver() {
        remoteControlReceiver.register(context);
    }

    /**
     * Enable the NetworkBroadcastReceiver BroadcastReceiver for network connectivity intents
     */
    public static void enableNetworkBroadcastReceiver() {
        networkBroadcastReceiver.register(context);
    }

    /**
     * Registers or unregisters the misc receiver against the application context.
     */
    public static void toggleEnableMiscBroadcastReceiver(boolean enable) {
        if (enable) {
            miscBroadcastReceiver.register(context);
        } else {
            disableBroadcastReceiver(miscBroadcastReceiver);
        }
    }

    public static void enableCellCallStateBroadcastReceiver() {
        cellCallStateBroadcastReceiver.register(context);
    }

    public static void enableOutgoingCellCallBroadcastReceiver() {
        outgoingCellCallBroadcastReceiver.register(context);
    }

    /**
     * An IllegalArgumentException from unregistering is logged and swallowed, so disabling a
     * receiver never throws out of this class.
     */
    private static void disableBroadcastReceiver(MaxMultiBroadcastReceiver receiver) {
        try {
            receiver.unregister(context);
        } catch (IllegalArgumentException e) {
            log.e("Failed to unregister BroadcastReceiver ", receiver, e);
        }
    }

    /**
     * No-op.
     */
    public static void toggleEnableSendAttachmentIntents(Context appContext, boolean enable) {
    }

    /**
     * No-op.
     */
    public static void toggleEnableSmsOverSip(Context appContext, boolean enable) {
    }

    /**
     * Enable or disable LoggedInBootReceiver
     */
    public static void toggleEnableLoggedInBootReceiver(Context appContext, boolean enable) {
        // Passed as a class object, so the name is taken from the class rather than built from the
        // package.
        toggleComponents(appContext, new Object[] {LoggedInBootReceiver.class}, enable);
    }

    /** This method enables/disables a group of application components, given either
     * as a class name relative to the package or as the class object. */
    private static void toggleComponents(Context appContext, Object[] components, boolean enable) {
        String pkgName = appContext.getPackageName();
        for (Object component : components) {
            // Null entries are skipped.
            if (component != null) {
                // A string entry becomes package + "." + name, e.g. "MainActivityTel" in package p
                // becomes p.MainActivityTel.
                toggleComponent(appContext,
                        component instanceof String ?
                                new ComponentName(pkgName, pkgName + "." + (String)component) :
                                new ComponentName(appContext, (Class<?>)component),
                        enable);
            }
        }
    }

    /**
     * Toggle enable/disable state for a specified component
     */
    private static void toggleComponent(Context appContext, ComponentName cn, boolean enable) {
        PackageManager pmgr = appContext.getPackageManager();

        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        boolean componentExists = true;
        try {
            // DONT_KILL_APP keeps this process running while its own components change state. An
            // unknown component name makes this throw IllegalArgumentException, which is logged
            // and ends the toggle.
            pmgr.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            log.e("Failed to find component ", cn);
            componentExists = false;
        }

        if (componentExists) {
            // The component info can only be looked up while the component is enabled
            PackageItemInfo info = null;
            // Each lookup falls through to the next on any exception: receiver first, then
            // activity, then service. Lookups with flags 0 only find enabled components.
            try {
                // Try as a broadcast receiver
                info = pmgr.getReceiverInfo(cn, 0);
            } catch (Exception e) {
                try {
                    // Try as an activity
                    info = pmgr.getActivityInfo(cn, 0);
                } catch (Exception ex) {
                    try {
                        // Try as a service
                        info = pmgr.getServiceInfo(cn, 0);
                    } catch (Exception exc) {
                        // Every lookup failed, so the component is not enabled. That is a failure
                        // only when enabling.
                        if (enable) {
                            log.i("Failed to enable ", cn);
                        }
                    }
                }
            }

            // A lookup that succeeds after disabling means the component still counts as enabled.
            if (info != null && !enable) {
                log.i("Failed to disable ", cn);
            }
        }
    }

    /**
     * Stop all interceptions that are related to a logged in user.
     */
    public static void stopAllInterceptionsOnLogout(Context appContext) {
        log.i("Stop all interceptions on logout");

        // Receivers registered through the enable* methods and ContactsSyncService are left as
        // they are here.
        toggleEnableNativeCallInterception(appContext, false);
        toggleEnableMiscBroadcastReceiver(false);
        toggleEnableSendAttachmentIntents(appContext, false);
        toggleEnableIMInterception(false);
        toggleEnableContactsImport(appContext, false);
        toggleEnableLoggedInBootReceiver(appContext, false);
        toggleEnableSmsOverSip(appContext, false);
    }

    /**
     * Enable or disable the {@code ContactsSyncService}
     */
    public static void toggleEnableContactsSync(Context appContext, boolean enable) {
        toggleComponents(appContext, new Object[] {ContactsSyncService.class}, enable);
    }

    /**
     * Enable or disable VCardActivity
     */
    public static void toggleEnableContactsImport(Context appContext, boolean enable) {
        toggleComponents(appContext, new Object[] {VCardActivity.class}, enable);
    }
}
