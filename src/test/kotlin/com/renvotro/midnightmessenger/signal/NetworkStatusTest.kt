package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The network screen's live status: asked of the relay when signed in, refused when signed out. */
@RunWith(AppRunner::class)
class NetworkStatusTest {
    @Test
    fun relayStatusWhenSignedInOnly() = runBlocking {
        signUp()
        val live = SignalMessaging.networkStatus().getOrThrow()
        assertTrue(live.latencyMillis >= 0 && live.at > 0)
        assertTrue(SignalMessaging.signOut(ctx, true) == null && SignalMessaging.networkStatus().isFailure)
    }
}
