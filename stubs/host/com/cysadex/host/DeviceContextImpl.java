package com.cysadex.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's service manager (the host's part, which Robolectric leaves out): the
 * app's own services run as Android runs them. One instance per service class, created on first
 * use; onStartCommand for each start; onBind once and onServiceConnected for each binding; all on
 * the main thread, after the call that asked for them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContextImpl extends ShadowContextImpl {
    private static final Map<String, Service> running = new HashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        super.startService(intent);
        return start(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        super.startForegroundService(intent);
        return start(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        post(() -> {
            if (!connections.containsValue(name)) {
                destroy(name.getClassName());
            }
        });
        return running.containsKey(name.getClassName());
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        connections.put(connection, name);
        Intent bindIntent = new Intent(intent);
        post(() -> {
            if (connections.containsKey(connection)) {
                connection.onServiceConnected(name, binder(name, bindIntent));
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        connections.remove(connection);
    }

    /** Destroys the running services, as the system does when the app's process ends. */
    @Resetter
    public static void reset() {
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
        connections.clear();
        startId = 0;
    }

    /** The running instance of an app service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> type) {
        return (T) running.get(type.getName());
    }

    private ComponentName start(Intent intent) {
        ComponentName name = resolve(intent);
        if (name != null) {
            Intent startIntent = new Intent(intent);
            post(() -> service(name, startIntent).onStartCommand(startIntent, 0, ++startId));
        }
        return name;
    }

    /** The binder of an app service, creating the service if needed, as a binding gets it. */
    static IBinder binder(ComponentName name, Intent intent) {
        IBinder binder = binders.get(name.getClassName());
        if (binder == null) {
            binder = service(name, intent).onBind(intent);
            binders.put(name.getClassName(), binder);
        }
        return binder;
    }

    static Service service(ComponentName name, Intent intent) {
        Service service = running.get(name.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> type =
                        Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name.getClassName(), service);
            service.onCreate();
        }
        return service;
    }

    private static void destroy(String name) {
        Service service = running.remove(name);
        binders.remove(name);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The app's own service an intent names, or null for another app's. */
    static ComponentName resolve(Intent intent) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName name = intent.getComponent();
        if (name == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentServices(intent, 0);
            if (found.isEmpty()) {
                return null;
            }
            name = new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
        }
        return packageName.equals(name.getPackageName()) ? name : null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
