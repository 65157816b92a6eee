package com.cysadex.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's screen and activity manager (the host's part, which Robolectric leaves
 * out): activities the app starts are created and resumed in turn, the one in front is the screen,
 * and the main thread runs what the app's other threads post to it while a run waits.
 */
public final class Device {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Intent> elsewhere = new ArrayList<>();
    /** The intent each activity on the stack was started with for a result, by its caller. */
    private static final Map<Activity, Intent> forResult = new IdentityHashMap<>();
    private static boolean booted;
    /** Each start the app asked for, with the screen then in front: Android decides single-top then. */
    private static final Map<Intent, Activity> startedOver = new IdentityHashMap<>();
    private static Instrumentation.ActivityMonitor starts;
    private static final List<String> ASKED_AT_RUNTIME = java.util.Arrays.asList("RECORD_AUDIO", "CAMERA",
            "READ_PHONE_STATE", "CALL_PHONE", "PROCESS_OUTGOING_CALLS", "READ_CALL_LOG", "WRITE_CALL_LOG",
            "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "GET_ACCOUNTS",
            "READ_CONTACTS", "WRITE_CONTACTS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "SEND_SMS",
            "RECEIVE_SMS", "READ_SMS", "RECEIVE_MMS", "POST_NOTIFICATIONS", "BLUETOOTH_CONNECT",
            "SYSTEM_ALERT_WINDOW");
    private static long realStart;
    private static long clockStart;
    private static ShadowActivity.PermissionsRequest answered;

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher does and follows the ones it starts. */
    public static Activity launch(Intent intent) {
        boot();
        open(intent);
        return settle();
    }

    /**
     * Creates the content providers the app's manifest declares, as Android does when it starts
     * the process (Robolectric creates them only when first asked for); library initializers such
     * as WorkManager's run this way.
     */
    public static void boot() {
        if (booted) {
            return;
        }
        booted = true;
        starts = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                // A start asked for earlier and not yet shown is in front already (noted as null).
                Activity top = null;
                for (int i = stack.size() - 1; i >= 0 && startedOver.isEmpty() && top == null; i--) {
                    top = stack.get(i).get().isFinishing() ? null : stack.get(i).get();
                }
                startedOver.put(intent, top);
                return null;
            }
        };
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().addMonitor(starts);
        realStart = System.nanoTime();
        // The device's clock shows the real time (DeviceRunner set it before the app was created).
        clockStart = System.currentTimeMillis();
        // The device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        DeviceMediaStore.install();
        DeviceMediaPlayer.install();
        // The display draws each frame while views change, which runs view animations to their end.
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        // Animations are off, as in Developer options (animation scales at 0): the settings say so,
        // and the system hands the app's animators a duration scale of 0, so each ends on its first
        // frame (a radio button's check is drawn settled at once).
        for (String scale : new String[] {android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE,
                android.provider.Settings.Global.WINDOW_ANIMATION_SCALE}) {
            android.provider.Settings.Global.putFloat(app().getContentResolver(), scale, 0f);
        }
        android.animation.ValueAnimator.setDurationScale(0f);
        // A front camera, as a phone has (Robolectric's device has none).
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        // The device's own id, which apps read as theirs on this device.
        android.provider.Settings.Secure.putString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5c3e9a71d204b8f6");
        // Auto-sync is on, as a device ships.
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
            // Android grants the install-time permissions the manifest asks for when the app is
            // installed; the runtime ones (and drawing over other apps) wait for the person.
            for (String permission : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!ASKED_AT_RUNTIME.contains(permission.substring(permission.lastIndexOf('.') + 1))) {
                    shadowOf(app()).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The device's own contacts provider; background sync is on, as a device ships.
        Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY);
        keepTime();
    }

    /** Runs the main thread until the app is idle and follows started activities; the front one. */
    public static Activity settle() {
        for (int round = 0; round < 50; round++) {
            keepTime();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands the started activities back newest first; Android starts them in order.
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            if (started.isEmpty()) {
                if (!focusFront()) {
                    break;
                }
                continue;
            }
            for (Intent next : started) {
                open(next);
            }
        }
        if (front() != null) {
            DeviceSurfaceView.surfaces(front().getWindow().getDecorView());
        }
        return front();
    }

    /**
     * The window in front has the focus, as the window manager gives it: a dialog shown over the
     * front activity takes it from the activity's window, which gets it back when the dialog goes.
     * Whether any window's focus changed.
     */
    private static boolean focusFront() {
        Activity activity = front();
        if (activity == null) {
            return false;
        }
        Dialog dialog = frontDialog();
        boolean changed = focus(activity.getWindow().getDecorView(), dialog == null);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            changed |= focus(shown.getWindow().getDecorView(), shown == dialog);
        }
        return changed;
    }

    private static boolean focus(View window, boolean focused) {
        ViewRootImpl root = window.getViewRootImpl();
        if (root == null || window.hasWindowFocus() == focused) {
            return false;
        }
        Shadow.<ShadowViewRootImpl>extract(root).callWindowFocusChanged(focused);
        return true;
    }

    /**
     * The device's clock runs with real time: what the app posted for later (a call timer's tick,
     * a delayed finish) runs once that much time has passed.
     */
    private static void keepTime() {
        if (!booted) {
            return;
        }
        long behind = clockStart + (System.nanoTime() - realStart) / 1000000 - SystemClock.uptimeMillis();
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(behind));
        }
    }

    /** Waits up to the time given for a condition, running the main thread meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Answers the permission requests of the front activity as a person does in the system's
     * permission dialog (granting or denying each), until it asks no more.
     */
    public static void answerPermissions(boolean grant) {
        for (int round = 0; round < 20; round++) {
            Activity activity = front();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == answered) {
                return;
            }
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            if (grant) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
            } else {
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            // As Activity.dispatchRequestPermissionsResult does: the request is over, so a next one
            // may be asked for.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            settle();
        }
    }

    /**
     * Taps the middle of a view as a finger does (scrolling it into sight first), so the touch
     * reaches whichever view there handles it.
     */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** The activity in front: the last one started that has not finished. */
    public static Activity front() {
        boolean uncovered = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                stack.remove(i);
                // As Android does: the result goes back to the caller that asked for it.
                Intent request = forResult.remove(activity);
                if (request != null && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(request,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (!activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                uncovered = true;
            } else {
                if (uncovered) {
                    controller.restart().resume().windowFocusChanged(true);
                }
                return activity;
            }
        }
        return null;
    }

    /** The text a person sees: the front dialog's, else the front activity's. */
    public static String visibleText() {
        Dialog dialog = frontDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : front() == null ? null : front().getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        if (root != null) {
            collect(root, text);
        }
        return text.toString();
    }

    /**
     * The dialog showing over the front activity, the latest shown first; null if none. (A dialog
     * of an activity that has gone no longer shows, as on a device.)
     */
    public static Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == front()) {
                return dialog;
            }
        }
        return null;
    }

    /** Saves a picture of the front activity's window. */
    public static void screenshot(File file) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the app's process: its activities and services, then the application. */
    public static void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        DeviceContextImpl.reset();
        app().onTerminate();
        // The process ends: WorkManager's process-wide instance goes with it.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        booted = false;
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().removeMonitor(starts);
        startedOver.clear();
        answered = null;
        elsewhere.clear();
        forResult.clear();
    }

    /**
     * The screens the app asked for that other apps show (a browser for a web link, the dialler,
     * an email app...), oldest first: this device has none of those apps, so they open nothing.
     */
    public static List<Intent> elsewhere() {
        return elsewhere;
    }

    private static void open(Intent intent) {
        Activity over = startedOver.remove(intent);
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo found = app().getPackageManager().resolveActivity(intent, 0);
            if (found == null) {
                elsewhere.add(intent);
                return;
            }
            name = new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
        }
        if (!app().getPackageName().equals(name.getPackageName())) {
            elsewhere.add(intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(resolveAlias(name)).asSubclass(Activity.class);
            Activity current = front();
            // A single-top activity already in front gets the intent through onNewIntent, unless
            // another was in front when the app asked and has finished since.
            if (current != null && current.getClass() == type && singleTop(name, intent)
                    && (over == null || over == current || !over.isFinishing())) {
                stack.get(stack.size() - 1).newIntent(new Intent(intent).setComponent(name));
                return;
            }
            if (current != null) {
                stack.get(stack.size() - 1).pause().stop().windowFocusChanged(false);
            }
            boolean wantsResult = current != null && requestCode(intent) >= 0;
            // The window in front has the focus (Robolectric gives no window any), as the window
            // manager gives it on a device: a text box's suggestions show only in a focused window.
            ActivityController<? extends Activity> started =
                    Robolectric.buildActivity(type, new Intent(intent).setComponent(name)).setup();
            stack.add(started.get().isFinishing() ? started : started.windowFocusChanged(true));
            if (wantsResult) {
                forResult.put(stack.get(stack.size() - 1).get(), intent);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request code an activity was started with (-1 when no result is asked for). */
    private static int requestCode(Intent intent) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            Object target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            return ReflectionHelpers.getField(target, "requestCode");
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean singleTop(ComponentName name, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            return app().getPackageManager().getActivityInfo(name, 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String resolveAlias(ComponentName name) {
        try {
            String target = app().getPackageManager().getActivityInfo(name, 0).targetActivity;
            return target != null ? target : name.getClassName();
        } catch (Exception e) {
            return name.getClassName();
        }
    }

    /** The first view of a type within a view (itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
