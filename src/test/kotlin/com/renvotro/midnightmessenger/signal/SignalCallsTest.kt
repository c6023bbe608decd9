/*
 * Exercises the SignalCalls engine without UI. Incoming call signals go through
 * CallSignalCollector and the main looper is drained. The tests then read SignalCalls.state, the
 * posted call notification and, for placed calls, what a second SignalAccount opened under the
 * app's files folder received from the relay. noCallLeft runs before each test and again after it.
 * The @After hook also drops this phone's account, so the next test class inherits neither. until
 * polls the main looper and a condition for results that arrive from other threads.
 */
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
import com.renvotro.midnightmessenger.signalpilot.CallReactions
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import java.io.File
import java.util.UUID
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Private calls as the relay's call signals drive them: ringing, answering, declining, timing out. */
@RunWith(AppRunner::class)
class SignalCallsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the service is looked up again on each use.
     */
    private val notifications get() = ctx.getSystemService(NotificationManager::class.java)

    @Before
    fun noCallLeft() {
        // The same reset also runs from the @After hook below.
        SignalCalls.state.value?.let { SignalCalls.finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, SignalCalls.generation) }
        SignalCalls.dismiss()
        // The engine's collectors resume on the main looper: they see the change before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The engine and the account are the process's own: the next test class finds neither a call nor this account. */
    @After
    fun leaveNoCallNorAccount() {
        noCallLeft()
        // The account is closed and set to null, and publish is called after that.
        SignalMessaging.account?.close()
        SignalMessaging.account = null
        SignalMessaging.publish()
    }

    /** A signal from [peer] as the relay hands it on, through the collector SignalCalls.attach starts. */
    private fun signal(peer: String, call: ChatPayload.Call, relayAt: Long? = System.currentTimeMillis()) {
        // Idling the main looper after the emit lets the engine's collectors act on the signal
        // before the caller reads state.
        runBlocking { CallSignalCollector(ctx).emit(CallSignal(peer, call, relayAt)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A call id in the form the wire takes: "call-" and 22 URL-safe characters. */
    private fun id(name: String) = "call-" + name.replace("-", "_").padEnd(22, '0')

    /**
     * By default an offer has a 32-byte key of ones and the current time; tests override key or
     * sentAt to build offers that must not ring.
     */
    private fun offer(id: String, key: ByteArray? = ByteArray(32) { 1 }, sentAt: Long = System.currentTimeMillis()) =
        ChatPayload.Call(id, CallAction.OFFER, true, key, sentAt)

    /**
     * Up to 500 rounds of draining the main looper, checking and sleeping 20 ms, so about 10 s of
     * sleep before it fails with what as the message.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError(what)
    }

    /**
     * The first posted notification in the call category, or null when none is up.
     */
    private fun ringNotification(): Notification? =
        shadowOf(notifications).allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

    /** Signs this phone up on the relay stand-in, and a second person on their own phone. */
    private fun signUpWithAPeer(): SignalAccount = runBlocking {
        // The nanosecond clock in base 36 makes both usernames unique for each run.
        val tag = System.nanoTime().toString(36)
        // Mail is waited for on the relay: under the Loft hop (on by default) the app looks for it every 10 s.
        com.renvotro.midnightmessenger.privacy.LoftHopSetting.set(ctx, false)
        assertNull(SignalMessaging.register(ctx, null, "me$tag", "Me"))
        // The solved sign-up puzzle gives the challenge and nonce that registerOpen needs for the
        // second account; getOrThrow and !! fail the test when solving fails or gives nothing.
        val puzzle = SignalMessaging.solveSignupPuzzle().getOrThrow()!!
        // The second account, the block's last value, is what the function returns.
        SignalAccount.registerOpen(File(ctx.filesDir, "peer"), SignalMessaging.sealer(), "https://relay.example", "peer$tag", puzzle.challenge, puzzle.nonce)
    }

    @Test
    fun placedCallRingsThePeersPhoneWithTheOffer() {
        val callee = signUpWithAPeer()
        // start returns true when the call is placed, and state then shows an outgoing call
        // started on this phone.
        assertTrue(SignalCalls.start(ctx, callee.accountId, false))
        val placed = SignalCalls.state.value!!
        assertEquals(CallPhase.CALLING_OUT, placed.phase)
        assertTrue(placed.startedByMe)
        // The callee must have mail waiting and then sync before its call signals can be taken.
        until("the offer never went") { callee.waitForMail(1) }
        callee.sync()
        val offer = callee.takeCallSignals().first { it.call.action == CallAction.OFFER }
        // The offer names this phone's account as the caller, carries the placed call's id, and
        // holds a 32-byte media key.
        assertEquals(SignalMessaging.myAccountId(), offer.peerAccountId)
        assertEquals(placed.callId, offer.call.callId)
        assertEquals(32, offer.call.mediaKey!!.size)
        // The relay granted the room, and this phone waits there, as the token names it, for the peer.
        until("the call never reached its room") { SignalCalls.room()?.localParticipant?.identity?.value == SignalMessaging.myAccountId() + ".1" }
        assertEquals(CallPhase.CALLING_OUT, SignalCalls.state.value!!.phase)
    }

    @Test
    fun groupCallOffersEveryMember() {
        val member = signUpWithAPeer()
        val group = runBlocking { SignalMessaging.createGroupWith(ctx, "Night shift", listOf(member.accountId)).getOrThrow() }
        SignalCalls.startGroup(ctx, group, false)
        val offers = mutableListOf<CallSignal>()
        // Signals taken after each sync are added to offers, so an offer taken in an earlier round
        // still counts.
        until("the member got no offer") {
            member.waitForMail(1) && member.sync().let { offers += member.takeCallSignals(); offers.any { it.call.action == CallAction.OFFER } }
        }
        val offer = offers.first { it.call.action == CallAction.OFFER }
        // The offer's groupId is a UUID; its string form must equal the id createGroupWith
        // returned, which the call state also holds.
        assertEquals(group, offer.call.groupId.toString())
        assertEquals(SignalCalls.state.value!!.callId, offer.call.callId)
        assertEquals(group, SignalCalls.state.value!!.groupId)
    }

    @Test
    fun groupOffersRingOnlyForTheGroupsCurrentMembership() {
        val member = signUpWithAPeer()
        val group = runBlocking { SignalMessaging.createGroupWith(ctx, "Night shift", listOf(member.accountId)).getOrThrow() }
        // The group's epoch right after creation; only an offer that carries it may ring.
        val epoch = SignalMessaging.group(group)!!.epoch
        fun groupOffer(name: String, epoch: Int) =
            ChatPayload.Call(id(name), CallAction.OFFER, false, ByteArray(32) { 5 }, System.currentTimeMillis(), groupId = UUID.fromString(group), epoch = epoch)
        // An offer from a member but stamped with the next epoch, and one from a non-member for a
        // random group, both leave no call.
        signal(member.accountId, groupOffer("old_roster", epoch + 1))
        signal("not-a-member", ChatPayload.Call(id("no_group"), CallAction.OFFER, false, ByteArray(32) { 5 }, System.currentTimeMillis(), groupId = UUID.randomUUID()))
        assertNull(SignalCalls.state.value)
        // The offer with the current epoch rings, and the notification is titled with the group's
        // name.
        signal(member.accountId, groupOffer("current", epoch))
        val s = SignalCalls.state.value!!
        assertEquals(CallPhase.RINGING_IN, s.phase)
        assertEquals(group, s.groupId)
        assertEquals("Night shift", ringNotification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun whoMayRingASignedInPhone() {
        val second = signUpWithAPeer()
        // A caller this person blocked never rings.
        runBlocking { assertNull(SignalMessaging.block(ctx, "peer-blocked")) }
        signal("peer-blocked", offer(id("blocked")))
        assertNull(SignalCalls.state.value)
        // While one call rings, a second caller is told this phone is busy.
        signal("peer-ringing", offer(id("ringing")))
        // The first offer is ringing when this one comes from the real second account, so the
        // answer to it can be read from that account's mail.
        signal(second.accountId, offer(id("busy")))
        val answers = mutableListOf<CallSignal>()
        until("no busy answer") { second.waitForMail(1) && second.sync().let { answers += second.takeCallSignals(); answers.isNotEmpty() } }
        // single fails unless exactly one signal came back: a DECLINE of the second call with the
        // busy reason, while the first call still rings.
        val busy = answers.single()
        assertEquals(CallAction.DECLINE, busy.call.action)
        assertEquals(id("busy"), busy.call.callId)
        assertEquals(CallReactions.REASON_BUSY, busy.call.reason)
        assertEquals(id("ringing"), SignalCalls.state.value!!.callId)
        // Answered on another of this person's phones: the ring here just goes away.
        signal(SignalMessaging.myAccountId()!!, ChatPayload.Call(id("ringing"), CallAction.ACCEPT, true, null, System.currentTimeMillis()))
        // An ACCEPT from this phone's own account for the ringing call clears both the state and
        // the ring notification.
        assertNull(SignalCalls.state.value)
        assertNull(ringNotification())
    }

    @Test
    fun withRingWhenClosedOnACallRingsThroughTheBackgroundConnection() {
        val caller = signUpWithAPeer()
        // Turning the setting on starts SignalConnectionService; Robolectric doesn't run a started
        // service by itself, so the test takes the start intent and builds the service with it.
        SignalConnectionService.setEnabled(ctx, true)
        val started = shadowOf(ctx as android.app.Application).nextStartedService
        assertEquals(SignalConnectionService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(SignalConnectionService::class.java, started).create().get()
        try {
            // The caller rings this phone's account and then sends the offer, both through the
            // relay.
            caller.ringCall(SignalMessaging.myAccountId()!!, id("closed"))
            caller.sendCall(SignalMessaging.myAccountId()!!, offer(id("closed")))
            until("the call never rang") { SignalCalls.state.value?.callId == id("closed") }
            assertEquals(CallPhase.RINGING_IN, SignalCalls.state.value!!.phase)
            assertEquals(caller.accountId, SignalCalls.state.value!!.ringFrom)
            assertNotNull(ringNotification())
        } finally {
            // The setting goes off and the service is destroyed even when an assertion fails.
            SignalConnectionService.setEnabled(ctx, false)
            service.onDestroy()
        }
    }

    @Test
    fun relayedOfferRingsWithAFullScreenCallNotification() {
        // Nobody is signed in for this test; the offer comes straight through the collector.
        signal("peer-ring", offer(id("ring")))
        val s = SignalCalls.state.value!!
        assertEquals(CallPhase.RINGING_IN, s.phase)
        assertEquals("peer-ring", s.ringFrom)
        val ring = ringNotification()
        assertNotNull("no call notification", ring)
        assertNotNull(ring!!.fullScreenIntent)
        // Offers built by offer() lead to the incoming-video text.
        assertEquals(ctx.getString(R.string.calls_incoming_video), shadowOf(ring).contentText)
        // Off the call screen (which rings by itself) the notification rings, until the call is taken or gone.
        val channel = notifications!!.getNotificationChannel(ring.channelId)
        assertNotNull(channel.sound)
        assertTrue(channel.shouldVibrate())
        // FLAG_INSISTENT makes the notification's sound repeat until it is answered or cancelled.
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0)
    }

    @Test
    fun answerFromTheNotificationOpensTheAppAndTakesTheCall() {
        signal("peer-answer", offer(id("answer")))
        // Each action's pending intent is opened through its shadow to find the one that carries
        // EXTRA_ANSWER set to true.
        val answer = ringNotification()!!.actions.map { shadowOf(it.actionIntent).savedIntent }
            .first { it.getBooleanExtra(SignalCallNotifications.EXTRA_ANSWER, false) }
        // Starting MainActivity with that intent takes the call: it stops ringing and the
        // notification goes.
        Robolectric.buildActivity(MainActivity::class.java, answer).create()
        assertTrue(SignalCalls.state.value!!.phase != CallPhase.RINGING_IN)
        assertNull("the ring stays up", ringNotification())
        // Nobody is signed in here, so the relay can't take the accept: the call ends as unreachable.
        until("the call never ended") { SignalCalls.state.value?.phase == CallPhase.ENDED }
        assertEquals(R.string.call_note_unreachable, SignalCalls.state.value!!.note!!.res)
    }

    @Test
    fun declineFromTheNotificationEndsTheCall() {
        signal("peer-decline", offer(id("decline")))
        // The decline action is the one whose pending intent starts a foreground service.
        val decline = ringNotification()!!.actions.map { shadowOf(it.actionIntent) }.first { it.isForegroundService }
        // Building SignalConnectionService with the saved intent and running startCommand delivers
        // the decline as the system would.
        Robolectric.buildService(SignalConnectionService::class.java, decline.savedIntent).create().startCommand(0, 1)
        assertEquals(CallEnd.DECLINED, SignalCalls.state.value!!.end)
        assertNull(ringNotification())
    }

    @Test
    fun unansweredRingIsMissedAfterFortyFiveSeconds() {
        signal("peer-late", offer(id("late")))
        // The main looper's clock is advanced by 44 s and then by 2 more: the call still rings at
        // 44 s and is missed by 46 s, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(CallPhase.RINGING_IN, SignalCalls.state.value!!.phase)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(CallEnd.MISSED, SignalCalls.state.value!!.end)
    }

    @Test
    fun missedPrivateCallLandsInRecents() {
        signal("peer-recents", offer(id("recents")))
        // An END from the caller while the call still rings ends it as missed.
        signal("peer-recents", ChatPayload.Call(id("recents"), CallAction.END, true, null, System.currentTimeMillis()))
        assertEquals(CallEnd.MISSED, SignalCalls.state.value!!.end)
        // The recents row shows up later than the state change, so it is polled for.
        until("no recents row") { CallRecents.state.value?.calls?.any { it.accountId == "peer-recents" } == true }
        val row = CallRecents.state.value!!.calls.first { it.accountId == "peer-recents" }
        assertEquals(RecentKind.PRIVATE, row.kind)
        assertEquals(RecentDirection.MISSED, row.direction)
        // The row is a private, missed call marked as video.
        assertTrue(row.video)
    }

    @Test
    fun offersThatMayNotRingLeaveTheRingingCallAlone() {
        signal("peer-first", offer(id("first")))
        // Ten minutes back: 10 × 60,000 = 600,000 ms before now, used as both the send time and
        // the relay time.
        val old = System.currentTimeMillis() - 10 * 60_000L
        signal("peer-stale", offer(id("stale"), sentAt = old), relayAt = old)
        // A 16-byte key instead of the 32 bytes a ringing offer carries.
        signal("peer-keyless", offer(id("keyless"), key = ByteArray(16)))
        // A proper offer from another caller, arriving while the first still rings.
        signal("peer-second", offer(id("second")))
        // An END for a call id that isn't the one ringing.
        signal("peer-other", ChatPayload.Call(id("other"), CallAction.END, true, null, System.currentTimeMillis()))
        // After all five signals, the first call is still the one ringing.
        val s = SignalCalls.state.value!!
        assertEquals(id("first"), s.callId)
        assertEquals(CallPhase.RINGING_IN, s.phase)
    }
}
