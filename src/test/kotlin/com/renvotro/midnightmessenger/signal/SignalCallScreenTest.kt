/*
 * Tests the private call screen inside MainActivity. An offer fed through CallSignalCollector, as
 * the relay's signals come in, makes the screen ring. The tests then decline it, switch
 * picture-in-picture on and off, or open the key check. One test instead puts a bare
 * CallStageLayout in the activity to measure where its header sits. SignalCalls is process-wide,
 * so the @After hook ends and dismisses any call left behind.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.renvotro.midnightmessenger.calling.CallStageLayout
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallSignal
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.os.Looper
import android.content.res.Configuration
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.calling.CallKeyCheck
import com.renvotro.midnightmessenger.calling.CallPip
import com.renvotro.midnightmessenger.calling.CallPipActionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import com.renvotro.midnightmessenger.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The private call's screen, drawn by the app over everything while a relayed call rings. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignalCallScreenTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** The call engine is the process's own: the next test finds no call on screen. */
    @After
    fun noCallLeft() {
        // Any call still present is finished as hung up with the ended note and the engine's
        // current generation, then dismissed.
        SignalCalls.state.value?.let { SignalCalls.finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, SignalCalls.generation) }
        SignalCalls.dismiss()
        // The engine's collectors resume on the main looper: they see the change before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun incomingCallRingsOnScreenAndIsDeclined() {
        NewUser.start(app)
        val offer = ChatPayload.Call("call-screen-1", CallAction.OFFER, false, ByteArray(32) { 7 }, System.currentTimeMillis())
        // Emitting into a new CallSignalCollector hands the offer to the call engine; the 32-byte
        // key is all sevens.
        runBlocking { CallSignalCollector(app.activity.applicationContext).emit(CallSignal("peer-screen", offer, System.currentTimeMillis())) }
        app.settle()
        assertTrue(app.screenText().toString(), "Incoming private call" in app.screenText())
        // The call screen rings (its sounds aren't in the app here, so only the vibration shows).
        val vibrator = app.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // Robolectric's shadow of the default vibrator reports whether the ring's vibration is
        // running.
        assertTrue(shadowOf(vibrator).isVibrating)
        app.onNode(hasContentDescription("Decline call")).performClick()
        app.settle()
        // Declining stops the vibration, sets the call's end to DECLINED and puts a "Call
        // declined" note on screen.
        assertFalse(shadowOf(vibrator).isVibrating)
        assertEquals(CallEnd.DECLINED, SignalCalls.state.value?.end)
        assertTrue(app.screenText().toString(), app.screenText().any { "Call declined" in it })
    }

    @Test
    fun inPictureInPictureOnlyTheCallWindowShowsWithItsMute() {
        NewUser.start(app)
        val ctx = app.activity.applicationContext
        val offer = ChatPayload.Call("call-pip" + "0".repeat(17), CallAction.OFFER, false, ByteArray(32) { 9 }, System.currentTimeMillis())
        runBlocking { CallSignalCollector(ctx).emit(CallSignal("peer-pip", offer, System.currentTimeMillis())) }
        // The window's mute button, as MainActivity hands it to the system.
        ctx.sendBroadcast(Intent(CallPip.ACTION).setClass(ctx, CallPipActionReceiver::class.java).putExtra(CallPip.EXTRA, CallPip.MUTE))
        // Entering picture-in-picture is simulated by calling the activity's callback on the UI
        // thread with a copy of its current configuration.
        app.runOnUiThread { app.activity.onPictureInPictureModeChanged(true, Configuration(app.activity.resources.configuration)) }
        app.settle()
        val shown = app.screenText()
        // The mute sent through the receiver shows in the small window as a " · Muted" ending, and
        // the chats list's "Messages" is not drawn.
        assertTrue(shown.toString(), shown.any { it.endsWith(" · Muted") })
        assertFalse(shown.toString(), "Messages" in shown)
        app.runOnUiThread { app.activity.onPictureInPictureModeChanged(false, Configuration(app.activity.resources.configuration)) }
        app.settle()
        // Leaving the mode brings the full incoming-call screen back.
        assertTrue(app.screenText().toString(), "Incoming private call" in app.screenText())
        // The call is declined before the test ends, as well as being cleared by the @After hook.
        SignalCalls.decline(ctx)
    }

    @Test
    fun keyCheckShowsTheSymbolsBothPhonesDeriveFromTheCallKey() {
        NewUser.start(app)
        // The key holds the bytes 0, 7, 14 and so on up to 217; toByte wraps values above 127, so
        // 133 is stored as -123.
        val key = ByteArray(32) { (it * 7).toByte() }
        val offer = ChatPayload.Call("call-keys" + "0".repeat(17), CallAction.OFFER, false, key, System.currentTimeMillis())
        runBlocking { CallSignalCollector(app.activity.applicationContext).emit(CallSignal("peer-keys", offer, System.currentTimeMillis())) }
        app.settle()
        // A long press on the encryption badge, as an accessibility service gives it.
        app.onNode(SemanticsMatcher("has the key check") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Check keys" })
            .performSemanticsAction(SemanticsActions.OnLongClick)
        // The long press was triggered through the node whose long-click action is labelled "Check
        // keys".
        app.settle()
        // The expected words come from the same CallKeyCheck functions applied to the key the
        // offer carried: the key's indices, mapped to symbols, keeping the second part of each.
        val words = CallKeyCheck.symbols(CallKeyCheck.indices(key)).map { it.second }
        // Every one of those words must be on screen, together with the dialog title.
        assertTrue(app.screenText().toString(), app.screenText().containsAll(words + "Check call keys"))
        SignalCalls.decline(app.activity)
    }

    @Test
    fun stageWithNoOrbKeepsItsHeaderCentred() {
        // Replaces the activity's content with a CallStageLayout given only a header and controls,
        // with no orb.
        app.runOnUiThread { app.activity.setContent { CallStageLayout(top = { Text("Caller") }, controls = { Text("Controls") }) } }
        val root = app.onRoot().getBoundsInRoot()
        val header = app.onNodeWithText("Caller").getBoundsInRoot()
        // The header's horizontal centre must lie within 0.5 dp of the root's; for a 360 dp wide
        // root that centre is 180.
        assertEquals((root.left + root.right).value / 2, (header.left + header.right).value / 2, 0.5f)
    }
}
