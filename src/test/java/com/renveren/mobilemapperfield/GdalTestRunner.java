/*
 * Robolectric runner for the GDAL-backed tests that keeps org.gdal classes out of Robolectric's
 * instrumenting class loaders.
 */
package com.renveren.mobilemapperfield;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that loads GDAL's JNI classes once, outside the per-sandbox class loaders. */
public class GdalTestRunner extends RobolectricTestRunner {
    public GdalTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.gdal.").build();
    }
}
