/*
 * Defines the callback for registration state changes and, in its enum, ties each state to the
 * string and drawable resources for a status notification. Each constant stores body, title and
 * ticker string ids, a flag saying whether a notification is needed, and an icon id, with -1
 * marking a missing string. The shorter constructors chain to the full one and fill in defaults:
 * needsNotify true and the offline icon. Listeners receive one constant per change through
 * onStateChange.
 */
package com.cysadex.call;

import android.content.Context;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public interface RegistrationStateListener
{
    public enum RegistrationState
    {
        ACTIVATING(
                R.string.notify_registering_text, 
                R.string.notify_registering_ticker,
                -1),
                
        /**
         * ACTIVE is the only state that supplies its own icon, the online one, and the only one
         * with real strings that skips the notification.
         */
        ACTIVE(
                R.string.notify_registered_text,
                R.string.BRAND_NAME,
                -1,
                false,
                R.drawable.notify_icon_online_network_ok),
                
        FAILED(
                R.string.notify_register_fail_text,
                R.string.notify_register_fail_ticker,
                -1),

        NO_ACCOUNT(
                R.string.notify_noaccount_text,
                R.string.notify_noaccount_ticker,
                R.string.notify_noaccount_ticker),

        INACTIVE(
                -1, 
                -1, 
                -1, 
                false);

        private final int mNotificationBody;
        private final int mNotificationTitle;
        private final int mNotificationTicker;
        private final boolean mNeedsNotify;
        private final int mIconResource;

        /**
         * Used by ACTIVATING, FAILED and NO_ACCOUNT, so those states need a notification and show
         * the offline icon.
         */
        RegistrationState(int notificationText, int notificationTitle, int notificationTicker)
        {
            this(notificationText, notificationTitle, notificationTicker, true);
        }

        /**
         * Called directly by INACTIVE, which passes false and so gets the offline icon with no
         * notification.
         */
        RegistrationState(int notificationText, int notificationTitle, int notificationTicker,
                boolean needsNotify)
        {
            this(notificationText, notificationTitle, notificationTicker,
                    needsNotify, R.drawable.notify_icon_offline);
        }
        
        RegistrationState(int notificationText, int notificationTitle, int notificationTicker,
                boolean needsNotify, int iconResource)
        {
            mNotificationBody = notificationText;
            mNotificationTitle = notificationTitle;
            mNotificationTicker = notificationTicker;
            mNeedsNotify = needsNotify;
            mIconResource = iconResource;
        }

        public String getNotificationBody(Context context)
        {
            return context.getString(mNotificationBody);
        }
        
        public String getNotificationTitle(Context context)
        {
            String appName = context.getString(R.string.BRAND_NAME);
            // The title resource is used as a format string with the brand name as its argument,
            // so a title containing a placeholder shows the app name.
            return context.getString(mNotificationTitle, appName);
        }

        public String getNotificationTicker(Context context)
        {
            String appName = context.getString(R.string.BRAND_NAME);
            // A ticker of -1 yields null with no resource lookup. Among the constants, only
            // NO_ACCOUNT has a ticker id, and it reuses its title resource.
            return mNotificationTicker == -1 ? null : context.getString(mNotificationTicker, appName);
        }

        public int getIcon()
        {
            return mIconResource;
        }

        public boolean needsNotify()
        {
            return mNeedsNotify;
        }
    };
    
    public void onStateChange(RegistrationState state);
}
