package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.host.AppHost
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * AppRunner for the screens that build Cardano transactions. Robolectric's android-all carries the
 * platform's own cbor-java (an older one, from the system services), which on a phone stays off an
 * app's class path; in the sandbox it would shadow the cbor 0.9 that cardano-client-lib is built
 * on (NoSuchMethodError Array.setTag(long)), so that package is left to the test class path.
 */
class CardanoHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AppHost.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("co.nstant.in.cbor")
            .build()
}
