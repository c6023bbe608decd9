package com.renvotro.midnightmessenger.signal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.RecentDirection
import com.renvotro.midnightmessenger.calling.RecentKind
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallSignal
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Private calls as the relay's call signals drive them: ringing, answering, declining, timing out. */
@RunWith(AppRunner::class)
class SignalCallsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val notifications get() = ctx.getSystemService(NotificationManager::class.java)

    @Before
    fun noCallLeft() {
        SignalCalls.state.value?.let { SignalCalls.finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, SignalCalls.generation) }
        SignalCalls.dismiss()
    }

    /** A signal from [peer] as the relay hands it on, through the collector SignalCalls.attach starts. */
    private fun signal(peer: String, call: ChatPayload.Call, relayAt: Long? = System.currentTimeMillis()) {
        runBlocking { CallSignalCollector(ctx).emit(CallSignal(peer, call, relayAt)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun offer(id: String, key: ByteArray? = ByteArray(32) { 1 }, sentAt: Long = System.currentTimeMillis()) =
        ChatPayload.Call(id, CallAction.OFFER, true, key, sentAt)

    private fun until(what: String, check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError(what)
    }

    private fun ringNotification(): Notification? =
        shadowOf(notifications).allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

    @Test
    fun placedCallRingsThePeersPhoneWithTheOffer() {
        val tag = System.nanoTime().toString(36)
        val callee = runBlocking {
            assertNull(SignalMessaging.register(ctx, null, "caller$tag", "Caller"))
            val puzzle = SignalMessaging.solveSignupPuzzle().getOrThrow()!!
            SignalAccount.registerOpen(File(ctx.filesDir, "callee"), SignalMessaging.sealer(), "https://relay.example", "callee$tag", puzzle.challenge, puzzle.nonce)
        }
        assertTrue(SignalCalls.start(ctx, callee.accountId, false))
        val placed = SignalCalls.state.value!!
        assertEquals(CallPhase.CALLING_OUT, placed.phase)
        assertTrue(placed.startedByMe)
        until("the offer never went") { callee.waitForMail(1) }
        callee.sync()
        val offer = callee.takeCallSignals().first { it.call.action == CallAction.OFFER }
        assertEquals(SignalMessaging.myAccountId(), offer.peerAccountId)
        assertEquals(placed.callId, offer.call.callId)
        assertEquals(32, offer.call.mediaKey!!.size)
    }

    @Test
    fun relayedOfferRingsWithAFullScreenCallNotification() {
        signal("peer-ring", offer("call-ring"))
        val s = SignalCalls.state.value!!
        assertEquals(CallPhase.RINGING_IN, s.phase)
        assertEquals("peer-ring", s.ringFrom)
        val ring = ringNotification()
        assertNotNull("no call notification", ring)
        assertNotNull(ring!!.fullScreenIntent)
        assertEquals(ctx.getString(R.string.calls_incoming_video), shadowOf(ring).contentText)
    }

    @Test
    fun answerFromTheNotificationOpensTheAppAndTakesTheCall() {
        signal("peer-answer", offer("call-answer"))
        val answer = ringNotification()!!.actions.map { shadowOf(it.actionIntent).savedIntent }
            .first { it.getBooleanExtra(SignalCallNotifications.EXTRA_ANSWER, false) }
        Robolectric.buildActivity(MainActivity::class.java, answer).create()
        assertTrue(SignalCalls.state.value!!.phase != CallPhase.RINGING_IN)
        assertNull("the ring stays up", ringNotification())
        // Nobody is signed in here, so the relay can't take the accept: the call ends as unreachable.
        until("the call never ended") { SignalCalls.state.value?.phase == CallPhase.ENDED }
        assertEquals(R.string.call_note_unreachable, SignalCalls.state.value!!.note!!.res)
    }

    @Test
    fun declineFromTheNotificationEndsTheCall() {
        signal("peer-decline", offer("call-decline"))
        val decline = ringNotification()!!.actions.map { shadowOf(it.actionIntent) }.first { it.isForegroundService }
        Robolectric.buildService(SignalConnectionService::class.java, decline.savedIntent).create().startCommand(0, 1)
        assertEquals(CallEnd.DECLINED, SignalCalls.state.value!!.end)
        assertNull(ringNotification())
    }

    @Test
    fun unansweredRingIsMissedAfterFortyFiveSeconds() {
        signal("peer-late", offer("call-late"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(CallPhase.RINGING_IN, SignalCalls.state.value!!.phase)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(CallEnd.MISSED, SignalCalls.state.value!!.end)
    }

    @Test
    fun missedPrivateCallLandsInRecents() {
        signal("peer-recents", offer("call-recents"))
        signal("peer-recents", ChatPayload.Call("call-recents", CallAction.END, true, null, System.currentTimeMillis()))
        assertEquals(CallEnd.MISSED, SignalCalls.state.value!!.end)
        until("no recents row") { CallRecents.state.value?.calls?.any { it.accountId == "peer-recents" } == true }
        val row = CallRecents.state.value!!.calls.first { it.accountId == "peer-recents" }
        assertEquals(RecentKind.PRIVATE, row.kind)
        assertEquals(RecentDirection.MISSED, row.direction)
        assertTrue(row.video)
    }

    @Test
    fun offersThatMayNotRingLeaveTheRingingCallAlone() {
        signal("peer-first", offer("call-first"))
        val old = System.currentTimeMillis() - 10 * 60_000L
        signal("peer-stale", offer("call-stale", sentAt = old), relayAt = old)
        signal("peer-keyless", offer("call-keyless", key = ByteArray(16)))
        signal("peer-second", offer("call-second"))
        signal("peer-other", ChatPayload.Call("call-other", CallAction.END, true, null, System.currentTimeMillis()))
        val s = SignalCalls.state.value!!
        assertEquals("call-first", s.callId)
        assertEquals(CallPhase.RINGING_IN, s.phase)
    }
}
