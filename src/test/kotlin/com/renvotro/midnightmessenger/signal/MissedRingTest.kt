package com.renvotro.midnightmessenger.signal

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A call that reached the phone too late to ring. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MissedRingTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Job: an offer that comes too late to ring arms the Phone tab's "ring when closed" hint. */
    @Test
    fun aLateOfferArmsThePhoneTabHint() {
        NewUser.start(app)
        runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val caller = Peer("caller")
        // They rang five minutes ago, while this phone's app was closed.
        val offer = ChatPayload.Call("call-" + "missed_ring".padEnd(22, '0'), CallAction.OFFER, false, ByteArray(32) { 7 }, System.currentTimeMillis() - 5 * 60_000L)
        caller.account.sendCall(SignalMessaging.myAccountId()!!, offer)
        // What the wake worker does when the app is closed: follow call signals, then sync.
        SignalCalls.attach(ctx)
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; shadowOf(Looper.getMainLooper()).idle(); RingWhenClosed.showHint(ctx) })
        assertNull(SignalCalls.state.value)
        assertTrue(app.tap("Phone"))
        assertTrue(app.screenText().toString(), app.waitForText("Calls can ring while the app is closed"))
    }
}
