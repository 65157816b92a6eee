// Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid (not in Smack 3.2.1): Android set-up of
// Smack. It installs the app's DNSJavaResolver for the SRV lookups of
// AndroidConnectionConfiguration and has dnsjava re-read the system's DNS servers when the network
// changes.
package org.jivesoftware.smack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.jivesoftware.smack.util.dns.DNSJavaResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class SmackAndroid {

    private static SmackAndroid sInstance;

    private SmackAndroid(Context context) {
        AndroidConnectionConfiguration.setResolver(DNSJavaResolver.getInstance());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ResolverConfig.refresh();
                Lookup.refreshDefault();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Idempotent: later calls return the instance made by the first.
     */
    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid(context.getApplicationContext());
        }
        return sInstance;
    }
}
