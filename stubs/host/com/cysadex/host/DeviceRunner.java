package com.cysadex.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app in Robolectric as a device's class loader would: the app brings its own Apache HTTP
 * client (the platform keeps a few old classes of that package, which must not be mixed in); and
 * WorkManager reads the device's clock (Robolectric's, which its own classes do not see unless
 * instrumented), so work falls due as the device's time passes.
 */
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .addInstrumentedPackage("androidx.work")
                .build();
    }
}
