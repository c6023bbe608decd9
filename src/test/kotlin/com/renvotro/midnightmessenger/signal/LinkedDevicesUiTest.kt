/*
 * Signs up a fresh test account, then calls SignalMessaging's linked-device and device-link calls
 * directly, without any screen. Each call returns a pair of result and error, and each assertion
 * checks that only one side of the pair is filled.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the linked-devices row lists this account's devices and refuses a QR that is no link code. */
@RunWith(AppRunner::class)
class LinkedDevicesUiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun devicesListedAndABadQrRefused() = runBlocking {
        TestAccounts.signUp(context)
        val (devices, error) = SignalMessaging.linkedDevices(context)
        assertNull(error)
        // The first component of each listed device must read exactly [1]; a second device on the
        // new account, or another value, fails here.
        assertEquals(listOf(1), devices!!.map { it.first })
        val (code, refused) = SignalMessaging.linkDevice(context, "not a link code")
        assertNull(code)
        assertNotNull(refused)
    }
}
