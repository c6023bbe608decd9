package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallSignal
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.GroupCallPolicy
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.LiveKitServerStandIn
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A call between two accounts in a room on the LiveKit stand-in: the peer answers on its own phone and joins. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CallRoomTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    /** The call engine is the process's own: the next test finds no call. */
    @After
    fun noCallLeft() {
        SignalCalls.state.value?.let { SignalCalls.finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, SignalCalls.generation) }
        SignalCalls.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(description: String) {
        val control = hasContentDescription(description) and hasClickAction()
        // Over video the controls fade after a while; a tap on the screen brings them back.
        if (app.onAllNodes(control).fetchSemanticsNodes().isEmpty()) {
            app.onAllNodes(isRoot())[0].performTouchInput { click(center) }
            app.settle(1)
        }
        app.onNode(control).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
    }

    /** The peer's signals for the current call, as their phone syncs them (this phone's call work
     *  comes back from the relay onto the main looper, which runs only when the test idles it). */
    private fun Peer.calls(action: CallAction): List<CallSignal> {
        val seen = mutableListOf<CallSignal>()
        eventually(20) {
            shadowOf(Looper.getMainLooper()).idle()
            account.sync(); seen += account.takeCallSignals(); seen.any { it.call.action == action }
        }
        return seen.filter { it.call.action == action }
    }

    /** This phone calls the peer from their chat; the peer answers and joins the room with the offer's key. */
    private fun connectedTo(video: Boolean): Pair<Peer, Room> {
        NewUser.start(app)
        val me = runBlocking { SignalHarness.signUp("caller") }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val peer = Peer("callee")
        peer.say(me, "call me")
        NewMessageOpen.open(peer.id)
        assertTrue(text(), app.waitForText("call me"))
        press(if (video) "Video call" else "Voice call")
        val offer = peer.calls(CallAction.OFFER).single().call
        peer.account.sendCall(SignalMessaging.myAccountId()!!, ChatPayload.Call(offer.callId, CallAction.ACCEPT, video, null, System.currentTimeMillis()))
        val access = peer.account.callAccess(offer.callId, offer.region, video)
        val keys = BaseKeyProvider().apply { setSharedKey(GroupCallPolicy.liveKitSharedKey(offer.mediaKey!!)) }
        val room = LiveKit.create(app.activity, RoomOptions(e2eeOptions = E2EEOptions(keys)))
        runBlocking {
            room.connect(access.url, access.token)
            room.localParticipant.setMicrophoneEnabled(true)
            if (video) room.localParticipant.setCameraEnabled(true)
        }
        // The call's timers run on the main looper's clock, which moves only when the test moves it.
        assertTrue(text(), eventually {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            app.settle(1)
            SignalCalls.state.value?.phase == CallPhase.IN_CALL
        })
        // Connected, the call screen counts the call's time.
        assertTrue(text(), app.screenText().any { it.matches(Regex("^[0-9]+:[0-9]{2}$")) })
        return peer to room
    }

    private fun Room.phone() = remoteParticipants.values.single()

    @Test
    fun videoCallConnectsAndItsControlsReachThePeer() {
        val (peer, room) = connectedTo(video = true)
        assertTrue(eventually { room.phone().getTrackPublication(Track.Source.MICROPHONE)?.muted == false })
        // The peer's camera arrives decrypted with the call's key, and the screen draws it.
        assertTrue(eventually { SignalCalls.state.value?.remoteVideo != null })
        assertFalse(SignalCalls.state.value!!.cantDecrypt)
        press("Mute")
        assertTrue(eventually { room.phone().getTrackPublication(Track.Source.MICROPHONE)!!.muted })
        assertTrue(text(), "Unmute" in app.screenText())
        press("Camera")
        assertTrue(eventually { room.phone().getTrackPublication(Track.Source.CAMERA)?.muted == true })
        press("Camera")
        assertTrue(eventually { room.phone().getTrackPublication(Track.Source.CAMERA)?.muted == false })
        assertTrue(eventually { SignalCalls.state.value?.localVideo != null })
        press("Flip")
        assertEquals(CameraPosition.BACK, (SignalCalls.localCameraTrack() as LocalVideoTrack).options.position)
        assertFalse(SignalCalls.state.value!!.frontCamera)
        press("End call")
        assertTrue(text(), app.waitForText("Call ended"))
        assertTrue(eventually { room.remoteParticipants.isEmpty() })
        assertEquals(1, peer.calls(CallAction.END).size)
        room.release()
    }

    @Test
    fun theSelfViewIsDraggedToAnotherCorner() {
        val (_, room) = connectedTo(video = true)
        assertTrue(eventually { SignalCalls.state.value?.run { remoteVideo != null && localVideo != null } == true })
        app.settle(1)
        // The self-view is the one tappable thing shaped 2:3.
        val tappable = app.onAllNodes(hasClickAction(), true).fetchSemanticsNodes()
        val id = tappable.singleOrNull { it.size.width * 3 == it.size.height * 2 }?.id
        assertNotNull(tappable.map { it.size }.toString(), id)
        val selfView = app.onNode(SemanticsMatcher("the self-view") { it.id == id }, true)
        val screen = app.onAllNodes(isRoot())[0].fetchSemanticsNode().size
        // Dragged from the top-right corner and let go left of and below the middle.
        selfView.performTouchInput { swipe(center, center + Offset(-screen.width / 2f, screen.height / 2f), 400) }
        app.settle(2)
        val at = selfView.fetchSemanticsNode().boundsInRoot
        assertTrue("$at in $screen", at.right < screen.width / 2 && at.top > screen.height / 2)
        room.release()
    }

    @Test
    fun reactionsGoToThePeerAndTheirWeakLinkShows() {
        val (peer, room) = connectedTo(video = false)
        val quick = ReactionFavourites.get(app.activity).first()
        app.onNode(hasText("Reactions") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
        app.settle(1)
        press(app.activity.getString(ReactionArt.name(quick)))
        assertEquals(quick, peer.calls(CallAction.REACT).single().call.reaction)
        // The peer's network turns bad, as the room server measures it: after the hold the screen says so.
        LiveKitServerStandIn.linkQuality(room, ConnectionQuality.POOR)
        assertTrue(text(), eventually(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            app.settle(1)
            "Their connection is weak" in app.screenText()
        })
        assertNotNull(SignalCalls.state.value!!.weakLine)
        room.release()
    }
}
