/*
 * Drives the picture-in-picture call buttons end to end. An incoming OFFER is emitted through
 * CallSignalCollector so that SignalCalls holds a call. Explicit broadcasts to
 * CallPipActionReceiver then toggle mute, ignore an unknown button value, and end the call.
 * SignalCalls is process-wide state, so the @After hook clears any call that is left. Every
 * broadcast is followed by idling the main looper, so the receiver's effect shows before the
 * assertion reads the state.
 */
package com.renvotro.midnightmessenger.calling

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.CallEnd
import com.renvotro.midnightmessenger.signal.CallSignalCollector
import com.renvotro.midnightmessenger.signal.SignalCalls
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallSignal
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.CallNote
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The picture-in-picture window's mute and end buttons, broadcast as MainActivity builds them. */
@RunWith(AppRunner::class)
class CallPipActionReceiverTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** The call engine is the process's own: the next test finds no call on screen. */
    @After
    fun noCallLeft() {
        // Finishing runs only when a call state exists, and it passes the engine's own current
        // generation. dismiss below then runs either way.
        SignalCalls.state.value?.let { SignalCalls.finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, SignalCalls.generation) }
        SignalCalls.dismiss()
        // The engine's collectors resume on the main looper: they see the change before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(what: String) {
        // The explicit class sends the intent straight to the receiver. Idling the main looper
        // afterwards lets onReceive run before the caller asserts.
        ctx.sendBroadcast(Intent(CallPip.ACTION).setPackage(ctx.packageName).setClass(ctx, CallPipActionReceiver::class.java).putExtra(CallPip.EXTRA, what))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun muteThenEndTheCall() {
        // An OFFER for the call id "call-pip". The 32 bytes are filled with 3, and nothing in the
        // test reads them back.
        val offer = ChatPayload.Call("call-pip", CallAction.OFFER, true, ByteArray(32) { 3 }, System.currentTimeMillis())
        runBlocking { CallSignalCollector(ctx).emit(CallSignal("peer-pip", offer, System.currentTimeMillis())) }
        // Reading mute before the first press lets the next assertion hold whatever the engine
        // starts with. For example, if it starts false, MUTE must make it true.
        val muted = SignalCalls.state.value!!.muted
        press(CallPip.MUTE)
        assertEquals(!muted, SignalCalls.state.value!!.muted)
        // A value that is neither MUTE nor END must leave mute where the first press put it.
        press("volume")
        assertEquals(!muted, SignalCalls.state.value!!.muted)
        press(CallPip.END)
        // The state stays set after END and carries the reason the call ended, which is expected
        // to be DECLINED.
        assertTrue(SignalCalls.state.value!!.end == CallEnd.DECLINED)
    }
}
