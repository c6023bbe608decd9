package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.runWorker
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The background pass every 15 minutes: signing up installs it, a pass fetches mail and notifies. */
@RunWith(AppRunner::class)
class SignalSyncWorkerTest {
    /**
     * The name must match the one the app enqueues under; any other name gives an empty list, and
     * every single() below throws. get() blocks until the returned future completes.
     */
    private fun passes() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("signal-sync-v1").get()

    @Test
    fun backgroundPassFetchesMailAndNotifies() = runBlocking {
        val me = signUp()
        assertEquals(WorkInfo.State.ENQUEUED, passes().single().state)
        val peer = Peer()
        peer.say(me, "hello from the other phone")
        // The worker is built through its constructor reference and run directly, so the test
        // never waits on the schedule; its success result is checked before its effects.
        assertEquals(ListenableWorker.Result.success(), runWorker(::SignalSyncWorker))
        assertTrue(SignalMessaging.conversation(peer.id).any { it.text == "hello from the other phone" })
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification, for the peer's message, comes from this pass.
        assertEquals(1, shown.size)
    }

    @Test
    fun aLoftNoticeFromTheRelayShowsOnce() = runBlocking {
        signUp()
        // The relay origin comes from a system property, and the stub route is keyed by this
        // account's id, so the notice reaches this phone's mail.
        val notice = URL(System.getProperty("midnight.relay.origin") + "/_stub/notices/" + SignalMessaging.myAccountId()).openConnection() as HttpURLConnection
        notice.requestMethod = "POST"
        notice.doOutput = true
        // The text carries a double space, a newline and a trailing space; the check below expects
        // them collapsed to single spaces, trimmed and prefixed with a red dot.
        notice.outputStream.use { it.write("""{"kind": "cell_offline", "text": "Your  Loft went\n offline "}""".toByteArray()) }
        assertEquals(200, notice.responseCode)
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        runWorker(::SignalSyncWorker)
        val shown = shadowOf(shadowOf(manager).allNotifications.single())
        assertEquals("Loft offline" to "🔴 Your Loft went offline", shown.contentTitle.toString() to shown.contentText.toString())
        // Seen: the next pass does not tell it again.
        manager.cancelAll()
        runWorker(::SignalSyncWorker)
        // cancelAll empties the shadow list first, so zero here counts only what the second pass
        // posted.
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun turningPrivateChatsOffCancelsThePass() = runBlocking {
        signUp()
        SignalMessaging.setEnabled(ctx, false)
        // A cancelled unique work entry stays listed with CANCELLED state, so single() still finds
        // it.
        assertEquals(WorkInfo.State.CANCELLED, passes().single().state)
    }
}
