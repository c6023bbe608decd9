/*
 * Checks that CallStateTelecomCollector mirrors the app's call state into Android's telecom
 * service. With the telecom feature on and MANAGE_OWN_CALLS granted, a RINGING_IN state must
 * register an incoming call on PrivateTelecom's phone account, and that account must be
 * self-managed. Once the shadow TelecomManager accepts the call, the connection must be a
 * PrivateConnection in the ringing state. A later ENDED state with MISSED must disconnect it with
 * the MISSED cause. mirror blocks on emit, so each state is handled before the next line runs.
 */
package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.CallEnd
import com.renvotro.midnightmessenger.signal.CallPhase
import com.renvotro.midnightmessenger.signal.CallState
import com.renvotro.midnightmessenger.signal.CallStateTelecomCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A private call handed to Android's call system as a self-managed call, as the call state changes. */
@RunWith(AppRunner::class)
class CallPrivateTelecomTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val telecom = app.getSystemService(TelecomManager::class.java)!!

    /**
     * Each state goes through a new collector. So the ENDED state reaches the connection opened
     * from the earlier ringing state without relying on the collector instance.
     */
    private fun mirror(state: CallState?) = runBlocking { CallStateTelecomCollector(app).emit(state) }

    @Test
    fun ringingPrivateCallBecomesASelfManagedIncomingCallAndEndsThere() {
        // The feature flag and the permission are set before any state is mirrored.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELECOM, true)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
        // A null state, meaning no call, goes first, before the ringing one.
        mirror(null)
        val ringing = CallState("peer-telecom", "call-telecom", false, CallPhase.RINGING_IN)
        mirror(ringing)
        val incoming = shadowOf(telecom).onlyIncomingCall
        assertEquals(PrivateTelecom.handle(app), incoming.phoneAccount)
        assertTrue(telecom.getPhoneAccount(incoming.phoneAccount).hasCapabilities(android.telecom.PhoneAccount.CAPABILITY_SELF_MANAGED))
        // The shadow creates the connection that the app's connection service returns. A null
        // result fails the test at the !!.
        val connection = shadowOf(telecom).allowIncomingCall(incoming)!!
        assertTrue(connection is PrivateConnection)
        assertEquals(Connection.STATE_RINGING, connection.state)
        // copy keeps the peer and call ids, so the end applies to the same call that rang.
        mirror(ringing.copy(phase = CallPhase.ENDED, end = CallEnd.MISSED))
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals(DisconnectCause.MISSED, connection.disconnectCause.code)
    }
}
