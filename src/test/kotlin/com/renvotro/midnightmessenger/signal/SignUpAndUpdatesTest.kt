/*
 * Drives the app's Compose UI on a fixed 360×760 dp screen to check what follows sign-up. It
 * covers the recovery-code page and the referral notice behind it, the profile's highlights with
 * their audience and removal, and a contact's updates opened from their ring. One private helper
 * signs up, posts an update, keeps it as a highlight and opens the profile editor. Another has a
 * peer post an update once the user has answered them. Assertions carry the whole screen text from
 * text(), so a failure shows what was on screen.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.Audience
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Right after sign-up: the recovery code, then what waited for it; your highlights and others' updates (a photo one shown from their ring). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignUpAndUpdatesTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * All the screen's strings in one line, separated by " | ", used as the failure message of
     * assertions.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /**
     * Clicks the first clickable node whose content description contains description, then lets
     * the UI settle; the check before the click fails with the screen's text instead of an index
     * error when nothing matches.
     */
    private fun clickDescribed(description: String) {
        val nodes = app.onAllNodes(hasContentDescription(description, substring = true) and hasClickAction())
        assertTrue("nothing described $description: ${text()}", nodes.fetchSemanticsNodes().isNotEmpty())
        nodes[0].performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    // The profile editor reopens at launch while its session is open.
    @After
    fun closeProfileEditor() = ProfileEditSession.close()

    @Test
    fun recoveryCodeShowsRightAfterSignUpThenTheReferralAndCommunityPrimer() {
        NewUser.start(app)
        val inviter = TestAccounts.peer("inviter")
        // createInvite gives a pair; its first part is the invite handed to register, and the !!
        // fails the test if the inviter can't make one.
        val invite = inviter.relay.createInvite()!!.first
        val me = TestAccounts.name("me")
        runBlocking { assertNull(SignalMessaging.register(ctx, invite, me, me)) }
        assertTrue(text(), app.waitForText("Write down your recovery code"))
        // The code is read from the flow the page shows it from; the !! fails here if registration
        // left none.
        val code = SignalMessaging.freshRecoveryCode.value!!
        // Hidden until asked for; what waits for it stays away.
        assertFalse(text(), code in app.screenText())
        assertFalse(text(), app.screenText().any { it.startsWith("Invited by") })
        assertTrue(app.tapLast("Show code"))
        assertTrue(text(), code in app.screenText() && "Save to password manager" in app.screenText())
        assertTrue(app.tapLast("Continue"))
        // After Continue the fresh code is gone from the flow, not only from the page.
        assertNull(SignalMessaging.freshRecoveryCode.value)
        // Only now does the referral notice appear, naming the inviter by username.
        assertTrue(text(), app.waitForText("Invited by @${inviter.username()}"))
        assertTrue(app.tapLast("OK"))
        // The interests title is read from the app's resources, so the check follows the app's own
        // wording.
        assertTrue(text(), app.waitForText(ctx.getString(R.string.onb_pick_interests_title)))
    }

    /** Signs up with one of your updates kept on your profile, and opens the profile editor from You. */
    private fun openProfileWithAHighlight(): String {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        // The tour is given three to appear; when it doesn't, the test goes on without tapping.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi")
        val id = runBlocking {
            // Syncing first takes in the peer's hi before this user's update is sent to them.
            SignalMessaging.sync(ctx)
            assertNull(SignalMessaging.sendStory(ctx, listOf(peer.id), null, null, "#101020", "night walk"))
            // single fails unless exactly one update in the list is authored by this account.
            val story = SignalMessaging.stories().single { it.author == SignalMessaging.myAccountId() }
            assertNull(SignalMessaging.addHighlight(ctx, story.id, Audience.EVERYONE))
            story.id
        }
        // Each label is tapped in turn to reach the profile editor; the message names the label
        // that found nothing to tap.
        listOf("You", "Account", "Profile").forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
        // With the one highlight just added, the editor's counter reads "1 of 12 highlights".
        assertTrue(text(), "1 of 12 highlights" in app.screenText())
        return id
    }

    @Test
    fun ownHighlightsChangeWhoSeesThemAndRemoveAfterTheConfirm() {
        val id = openProfileWithAHighlight()
        clickDescribed("Highlight 1, seen by")
        assertTrue(text(), "Who sees this highlight" in app.screenText())
        assertTrue(app.tap("Contacts only"))
        assertTrue(app.tapLast("Save"))
        // The audience is read back from SignalMessaging, so the Save must reach stored state, not
        // only the sheet.
        assertTrue(eventually { SignalMessaging.highlightAudience(id) == Audience.CONTACTS })
        app.settle()
        // The same description opens the highlight's sheet again after its audience has changed.
        clickDescribed("Highlight 1, seen by")
        assertTrue(app.tapLast("Remove from profile"))
        assertTrue(text(), "Remove from your profile?" in app.screenText())
        assertTrue(app.tapLast("Remove"))
        // Removal takes two taps, the sheet's action and then the confirm dialog's Remove, and
        // leaves no highlights at all.
        assertTrue(eventually { SignalMessaging.highlights().isEmpty() })
    }

    @Test
    fun highlightsRowRemoveTakesItOffTheProfile() {
        openProfileWithAHighlight()
        // This path reaches removal from the highlights row item and its More menu instead of the
        // audience sheet.
        clickDescribed("Highlight 1 of 1")
        clickDescribed("More")
        assertTrue(text(), app.tapLast("Remove highlight"))
        assertTrue(app.tapLast("Remove"))
        assertTrue(eventually { SignalMessaging.highlights().isEmpty() })
    }

    /** A new user answers a contact, who then posts an update for them; it has reached them. */
    private fun contactPostsAnUpdate(media: PreparedMedia?, background: String?, words: String?): Peer {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi")
        // Their updates show once you have answered them.
        runBlocking { SignalMessaging.sync(ctx); assertNull(SignalMessaging.sendText(ctx, peer.id, "hey")) }
        // The update goes only to this user's account id; sendStory's remaining options are all
        // passed as null.
        peer.account.sendStory(listOf(SignalMessaging.myAccountId()!!), media, null, background, words, null, null, null, null, null, null)
        // Each try syncs this phone and then looks for an update authored by the peer.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.stories().any { it.author == peer.id } })
        app.settle()
        return peer
    }

    /** What [peer]'s ring in the updates row is described by. */
    private fun ringOf(peer: Peer) = SignalMessaging.contact(peer.id).let { (it?.displayName ?: it?.username ?: peer.username) + "," }

    @Test
    fun someoneElsesUpdateTakesAPrivateReplyAndCloses() {
        val peer = contactPostsAnUpdate(null, "#101020", "at the lake")
        clickDescribed(ringOf(peer))
        // Either wording of the reply area passes.
        assertTrue(text(), "Only they see your reply" in app.screenText() || app.screenText().any { it.startsWith("Reply to") })
        app.onNode(hasSetTextAction() and hasText("Reply to", substring = true)).performTextInput("lovely light")
        app.settle(1)
        // When several Send nodes match, the last one in the node list is the one clicked.
        app.onAllNodes(hasContentDescription("Send") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        // The reply arrives in the peer's inbox as an ordinary message.
        assertTrue(eventually { peer.inbox().any { it.text == "lovely light" } })
        clickDescribed("Close")
        // After Close no reply field is left on screen.
        assertFalse(text(), app.screenText().any { it.startsWith("Reply to") })
    }

    /**
     * The NATIVE graphics mode makes captureToImage draw real pixels, which the final check reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aContactsPhotoUpdateOpenedFromTheirRingIsShown() {
        // A 64×64 image filled with white is the photo in the update.
        val white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The bitmap is compressed to JPEG at quality 90, and these bytes go into PreparedMedia as
        // image/jpeg.
        val jpeg = ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val peer = contactPostsAnUpdate(PreparedMedia(jpeg, "image/jpeg", null, null), null, null)
        app.onAllNodes(hasContentDescription(ringOf(peer), substring = true) and hasClickAction())[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        // The viewer is found by a substring of its content description.
        val viewer = app.onNode(hasContentDescription("Update from", substring = true))
        // Within the photo's six seconds, the viewer's middle turns from black to the photo's white.
        assertTrue(eventually(8) { app.mainClock.advanceTimeBy(50); app.waitForIdle(); viewer.captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) } == Color.WHITE })
    }
}
