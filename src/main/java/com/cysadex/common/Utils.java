package com.cysadex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

public class Utils
{
    private static final Logger log = new Logger(Utils.class);

    private Utils()
    {
    }

    /**
     * Loaded lazily from the first context passed to bytesToString and never reloaded afterwards.
     */
    private static String[] sFilesizeUnits;

    /**
     * Return the named long from the bundle.  If it is not present,
     * throw an exception.
     */
    public static long getMandatoryLong(Bundle bundle, String extraName)
    {
        // A null bundle and a missing key both throw MissingExtraException.
        if ((bundle != null) && bundle.containsKey(extraName))
        {
            return bundle.getLong(extraName);
        }

        throw new MissingExtraException(extraName);
    }

    public static String getClientId(Context context)
    {
        String clientId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        log.d("Got client ID ", clientId);
        return clientId;
    }

    public static String getUAString()
    {
        BrandingUtils branding = KoinJavaComponent.get(BrandingUtils.class);
        // Produces "AM_" followed by application ID, version, manufacturer, model, release and
        // user agent, separated by "/".
        return "AM_"
                + branding.getApplicationID() + "/"
                + branding.getVersion() + "/"
                + Build.MANUFACTURER + "/"
                + Build.MODEL + "/"
                + Build.VERSION.RELEASE + "/"
                + branding.getUserAgent();
    }

    /**
     * @param contentResolver Required to retrieve the phone setting state
     * @return whether the phone setting is set and is not
     *         WIFI_SLEEP_POLICY_NEVER (which doesn't allow wifi to sleep)
     */
    public static boolean wifiMaySleep(ContentResolver contentResolver)
    {
        boolean maySleep = false;
        try
        {
            if (Settings.Global.getInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY)
                    != Settings.Global.WIFI_SLEEP_POLICY_NEVER)
            {
                maySleep = true;
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            log.d("Setting never set ", e);
        }
        return maySleep;
    }

    /**
     * @return whether the service should be running in the foreground or not.
     *         It is true if the user is logged in and VoWiFi is enabled.
     */
    public static boolean needServiceInForeground()
    {
        return MailboxId.loggedIn() && VoWiFiHelper.isVoWiFiEnabled();
    }

    /**
     * @return whether native voice calls can be received on this device. True
     *         if native calling is enabled for CPC, or if VoIP is enabled for
     *         this account and the user is logged in.
     */
    public static boolean canUserReceiveCalls()
    {
        return isNativeVoiceAllowed() || (isAccountVoipAllowed() && MailboxId.loggedIn());
    }

    /**
     * @return whether the user is able to make or receive calls over VoIP
     *         lines. This is true if the user is logged in and VoIP is enabled
     *         for this account.
     */
    public static boolean isAccountVoipAllowed()
    {
        // The branding value is the fallback when there is no account interface, the user is
        // logged out, or an AccountException is thrown.
        boolean isVoIPAllowed = KoinJavaComponent.get(BrandingUtils.class).isSoftphoneAllowed();

        AccountManagementInterface api = App.getAccountInterface();
        if ((api != null) && MailboxId.loggedIn())
        {
            try
            {
                isVoIPAllowed = api.isVoipAllowed();
            }
            catch (AccountException e)
            {
            }
        }

        return isVoIPAllowed;
    }

    /**
     * @return whether the user is able to make or receive native voice calls.
     */
    public static boolean isNativeVoiceAllowed()
    {
        AccountManagementInterface api = App.getAccountInterface();
        if ((api != null) && MailboxId.loggedIn())
        {
            return api.isNativeVoiceEnabled();
        }
        return false;
    }

    public static String bytesToString(Context context, long bytesLong)
    {
        if (sFilesizeUnits == null)
        {
            sFilesizeUnits = context.getResources().getStringArray(R.array.filesize_units);
        }

        // There are at most three divisions, so unit is 0 to 3 and filesize_units needs at least
        // four entries. Example: 5,000,000 bytes becomes 4882 at unit 1, then 4 at unit 2. Integer
        // division truncates.
        int unit = 0;
        if (bytesLong >= 1024)
        {
            bytesLong /= 1024;
            ++unit;
        }

        if (bytesLong >= 1024)
        {
            bytesLong /= 1024;
            ++unit;
        }

        if (bytesLong >= 1024)
        {
            bytesLong /= 1024;
            ++unit;
        }
        return String.format(sFilesizeUnits[unit], bytesLong);
    }

    /**
     * Create a text description of an Intent, listing its action and extras
     * @param intent The intent to describe
     * @return String description of the intent
     */
    public static String describeIntent(Intent intent)
    {
        Bundle b = intent.getExtras();
        StringBuilder s = new StringBuilder();
        s.append(intent.getAction());
        s.append("[");
        if (b != null)
        {
            Iterator<String> i = b.keySet().iterator();
            while (i.hasNext())
            {
                String k = i.next();
                s.append(k);
                s.append("=");
                s.append(b.get(k));
                if (i.hasNext())
                {
                    s.append(", ");
                }
            }
        }
        s.append("]");
        return s.toString();
    }

    public static String initialsFromName(String name) {
        // Returns "#" for an empty name or one whose first character is not a letter.
        if (Strings.isEmpty(name) || !startsWithLetter(name)) {
            return "#";
        } else if (name.trim().split(" ").length == 1) {
            return String.valueOf(name.charAt(0));
        } else {
            // Example: "Ada Lovelace" gives "AL". The second initial is the first character after
            // the first space.
            String surname = name.trim().substring(name.indexOf(' ') + 1);
            return String.valueOf(name.charAt(0)) + surname.charAt(0);
        }
    }

    private static boolean startsWithLetter(String name) {
        return Character.isLetter(name.charAt(0));
    }

    /**
     * @param items The items to iterate through.
     * @param item The item that needs it's index.
     * @return The index of the item in items or -1 if the item was not found.
     */
    public static int getIndex(Set<?> items, Object item){
        int count = 0;

        // The index follows the set's iteration order, so it is only meaningful for that order.
        for (Object currItem : items){
            if ( currItem.equals(item) ){
                return count;
            }

            count++;
        }

        return -1;
    }

    public static Object getKeyFromValue(Map hm, Object value)
    {
        Object key = null;

        for (Object o : hm.keySet())
        {
            // No early exit: when several keys map to equal values, the last one iterated is
            // returned. Null when none match.
            if (hm.get(o).equals(value))
            {
                key = o;
            }
        }

        return key;
    }
}
