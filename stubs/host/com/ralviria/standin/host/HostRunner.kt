// Host that runs the app under Robolectric (the start command and the tests): starts the backend
// stand-in and points the app's server address setting at it before the app loads.
package com.ralviria.standin.host

import com.ralviria.standin.backend.SharedBackend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        SharedBackend.server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        return InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.ralviria.standin.backend")
            .build()
    }
}
