package com.cysadex.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Runs the app in Robolectric as a device's class loader would: the app brings its own Apache HTTP
 * client (the platform keeps a few old classes of that package, which must not be mixed in); the
 * platform's EGL is the device's; and WorkManager reads the device's clock (Robolectric's, which its
 * own classes do not see unless instrumented), so work falls due as the device's time passes.
 * The device's clock shows the date and time from the start, as a device's does (Robolectric's starts
 * in 1970).
 */
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Before the app is created, as a device's clock is set before the app starts.
        ReflectionHelpers.callStaticMethod(sandbox.bootstrappedClass(ShadowPausedSystemClock.class),
                "setCurrentTimeMillis", ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis()));
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder device =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .addInstrumentedPackage("com.google.android.gles_jni")
                .addInstrumentedPackage("androidx.work");
        // Robolectric leaves javax.* to the JVM's class loader, where EGL (javax.microedition.khronos.egl)
        // would reach the platform's EGLImpl and its missing natives; it is loaded with the platform
        // instead (as Robolectric loads javax.microedition.khronos.opengles.GL), so DeviceEgl stands in.
        return new InstrumentationConfiguration(device.classNameTranslations, device.interceptedMethods,
                device.instrumentedPackages, device.instrumentedClasses, device.classesToNotAcquire,
                device.packagesToNotAcquire, device.classesToNotInstrument, device.packagesToNotInstrument,
                device.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.egl.") || super.shouldAcquire(name);
            }
        };
    }
}
