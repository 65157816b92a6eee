package com.cysadex.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static com.cysadex.host.Device.app;

/**
 * Stand-in for the device's sync manager (the host's part, which Robolectric leaves out), for what
 * the app meets of it: after a provider's data is changed other than by a sync adapter, an upload
 * sync is started for every account whose sync adapter serves that authority and supports uploading,
 * when sync is on for it (master sync, account syncable, automatic sync). The adapter's service is
 * bound as the system binds it ("android.content.SyncAdapter") and its ISyncAdapter asked to sync.
 */
public final class DeviceSyncManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Set<String> pending = new HashSet<>();

    private DeviceSyncManager() {
    }

    /** A local change to an authority's data: one upload sync follows, on the main thread. */
    public static void localChange(String authority) {
        synchronized (pending) {
            if (!pending.add(authority)) {
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (pending) {
                pending.remove(authority);
            }
            uploadSync(authority);
        });
    }

    private static void uploadSync(String authority) {
        PackageManager packageManager = app().getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
        for (ResolveInfo info : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            String[] adapter = adapter(info, packageManager);
            if (adapter == null || !authority.equals(adapter[0]) || !"true".equals(adapter[2])) {
                continue;
            }
            for (Account account : AccountManager.get(app()).getAccountsByType(adapter[1])) {
                if (!ContentResolver.getMasterSyncAutomatically()
                        || ContentResolver.getIsSyncable(account, authority) <= 0
                        || !ContentResolver.getSyncAutomatically(account, authority)) {
                    continue;
                }
                ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
                // The adapter only takes a sync from the system's uid.
                int caller = Binder.getCallingUid();
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                try {
                    ISyncAdapter.Stub.asInterface(DeviceContextImpl.binder(name, new Intent(intent).setComponent(name)))
                            .startSync(new Finished(), authority, account, extras);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                } finally {
                    ShadowBinder.setCallingUid(caller);
                }
            }
        }
    }

    /** The sync adapter's content authority, account type and whether it uploads, from its meta-data. */
    private static String[] adapter(ResolveInfo info, PackageManager packageManager) {
        try (XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter")) {
            if (parser == null) {
                return null;
            }
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "sync-adapter".equals(parser.getName())) {
                    return new String[] {parser.getAttributeValue(ANDROID, "contentAuthority"),
                            parser.getAttributeValue(ANDROID, "accountType"),
                            String.valueOf(parser.getAttributeBooleanValue(ANDROID, "supportsUploading", true))};
                }
            }
            return null;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's side of a running sync: its end is only noted. */
    private static final class Finished extends ISyncContext.Stub {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
        }
    }
}
