package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Stories: a text story posted for a contact shows in their stories; a contact's photo story shows from their ring. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StoriesUiTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun postedStoryReachesTheViewer() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.say(me, "hi")
        SignalMessaging.sync(ctx)
        assertNull(SignalMessaging.sendStory(ctx, listOf(peer.id), null, null, "#101020", "night walk"))
        peer.account.sync()
        assertEquals(listOf(SignalMessaging.myAccountId()), peer.account.stories().map { it.author })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aContactsPhotoUpdateOpenedFromTheirRingIsShown() {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi")
        runBlocking { SignalMessaging.sync(ctx); assertNull(SignalMessaging.sendText(ctx, peer.id, "hey")) }
        val white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val jpeg = ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        peer.account.sendStory(listOf(SignalMessaging.myAccountId()!!), PreparedMedia(jpeg, "image/jpeg", null, null), null, null, null, null, null, null, null, null, null)
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.stories().any { it.author == peer.id } })
        val contact = SignalMessaging.contact(peer.id)
        app.settle()
        app.onAllNodes(hasContentDescription((contact?.displayName ?: contact?.username ?: peer.username) + ",", substring = true) and hasClickAction())[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        val viewer = app.onNode(hasContentDescription("Update from", substring = true))
        // Within the photo's six seconds, the viewer's middle turns from black to the photo's white.
        assertTrue(eventually(8) { app.mainClock.advanceTimeBy(50); app.waitForIdle(); viewer.captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) } == Color.WHITE })
    }
}
