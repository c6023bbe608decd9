/*
 * Registers a fake ntfy distributor in the shadow package manager before each test. The tests then
 * play the push app's side by sending broadcasts to the app's own package. The token from the
 * app's register broadcast is kept and must come back with each later broadcast. The relay state
 * read through UnifiedPushWake.load moves between WAITING, OK, FAILED and NONE as endpoints arrive
 * or are dropped.
 */
package com.renvotro.midnightmessenger.signal

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** UnifiedPush: a push app (ntfy) hands over an endpoint, the relay gets it, and its wake-ups start a sync. */
@RunWith(AppRunner::class)
class UnifiedPushReceiverTest {
    private val ntfy = ComponentName("io.heckel.ntfy", "io.heckel.ntfy.up.DistributorReceiver")
    private lateinit var token: String

    @Before
    fun pickNtfy() = runBlocking {
        signUp()
        shadowOf(ctx.packageManager).apply {
            addReceiverIfNotPresent(ntfy)
            // The ACTION_REGISTER filter makes the receiver count as a distributor, so
            // distributors finds exactly this one and single() holds.
            addIntentFilterForReceiver(ntfy, IntentFilter(UnifiedPushWake.ACTION_REGISTER))
        }
        UnifiedPushWake.register(ctx, UnifiedPushWake.distributors(ctx).single())
        // Later deliveries must carry this token; a foreign one is ignored.
        token = sent(UnifiedPushWake.ACTION_REGISTER).getStringExtra("token")!!
    }

    /**
     * Last recorded broadcast with the action; throws if none was sent.
     */
    private fun sent(action: String) = shadowOf(ctx as Application).broadcastIntents.last { it.action == action }

    private fun deliver(action: String, token: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setPackage(ctx.packageName).putExtra("token", token)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        ctx.sendBroadcast(intent)
        // Idling the main looper runs the receiver before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushAppWakesThePhone() {
        assertEquals("io.heckel.ntfy", sent(UnifiedPushWake.ACTION_REGISTER).`package`)
        deliver(UnifiedPushWake.ACTION_NEW_ENDPOINT, token, "endpoint" to "https://push.example/up/abc")
        // Polled: the state turns OK only once the relay has the endpoint.
        assertTrue(eventually { UnifiedPushWake.load(ctx).relay == UnifiedPushWake.RelayState.OK })
        deliver(UnifiedPushWake.ACTION_MESSAGE, token, "id" to "m1")
        // A wake message enqueues one unique SignalWakeWorker entry, and its id is acked back to
        // ntfy.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SignalWakeWorker.NAME).get().size)
        val ack = sent(UnifiedPushWake.ACTION_MESSAGE_ACK)
        assertEquals("io.heckel.ntfy" to "m1", ack.`package` to ack.getStringExtra("id"))
    }

    @Test
    fun foreignTokensAndPlainHttpEndpointsAreRefused() {
        deliver(UnifiedPushWake.ACTION_NEW_ENDPOINT, "not-our-token", "endpoint" to "https://push.example/up/abc")
        // WAITING means registered but no endpoint yet under our token.
        assertEquals(UnifiedPushWake.RelayState.WAITING, UnifiedPushWake.load(ctx).relay)
        deliver(UnifiedPushWake.ACTION_NEW_ENDPOINT, token, "endpoint" to "http://push.example/up/abc")
        // A plain http endpoint ends in FAILED.
        assertTrue(eventually { UnifiedPushWake.load(ctx).relay == UnifiedPushWake.RelayState.FAILED })
        deliver(UnifiedPushWake.ACTION_UNREGISTERED, token)
        // Unregistering clears the endpoint and the relay state together.
        assertEquals(UnifiedPushWake.Status(null, UnifiedPushWake.RelayState.NONE), UnifiedPushWake.load(ctx))
    }
}
