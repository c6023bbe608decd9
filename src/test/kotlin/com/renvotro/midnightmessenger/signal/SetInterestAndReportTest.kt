/*
 * Signs up, has a peer message the account and syncs that message in. It then runs the profile's
 * interest helper with note and busy state holders. It checks that the interest is stored, the
 * note shows the interest-sent string, and busy is cleared.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Interest from a profile: it is recorded and the note says it was sent (not yet mutual). */
@RunWith(AppRunner::class)
class SetInterestAndReportTest {
    @Test
    fun interestIsRecordedAndReported() = runBlocking {
        val me = signUp()
        val peer = Peer()
        // The peer writes first and the sync pulls the message in, so the account knows this
        // person before interest is set.
        peer.say(me, "hello")
        SignalMessaging.sync(ctx)
        val note = mutableStateOf<String?>(null)
        // Starts true, as if a tap had set it. The helper must turn it off when done.
        val busy = mutableStateOf(true)
        setInterestAndReport(ctx, peer.id, note, busy)
        assertTrue(SignalMessaging.isInterestedIn(peer.id))
        assertEquals(ctx.getString(R.string.prof_interest_sent), note.value)
        assertFalse(busy.value)
    }
}
