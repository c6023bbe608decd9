/*
 * Checks that saving one setup step of the own profile changes only that step's field. After
 * sign-up, a highlight's audience is set through editOwnProfile. The bio step, the interests step
 * and an avatar pick then each save, and the highlight's MUTUAL audience must survive all three.
 * The avatar pick runs on an IO scope, so the test polls for it. A second test checks that an
 * adult interest is not stored as a community interest.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job: profile edits in setup (bio, interests, photo) change their own field and leave the rest as it was. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BioStepSaveTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls every 50 ms for up to ten seconds and returns either way. A timeout shows up in the
     * asserts that follow.
     */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun setupStepsKeepAHighlightsChosenAudience() = runBlocking {
        TestAccounts.signUp(context)
        // A highlight shown to mutual interest and up, as the highlight audience picker saves it.
        assertNull(SignalMessaging.editOwnProfile(context) { p -> p.withBasicsOnly(false).let {
            OwnProfile(it.displayName, it.pronouns, it.bio, it.avatarJpeg, it.details, it.audiences, it.isBusiness, it.basicsOnly, it.aiHost, mapOf("h1" to Audience.MUTUAL))
        } })
        val error = mutableStateOf<String?>(null)
        var done = 0
        // The bio is given with surrounding spaces and stored trimmed.
        saveBioStep(context, { done++ }, mutableStateOf("  night walks  "), error, mutableStateOf(true))
        assertNull(error.value)
        assertEquals("night walks", SignalMessaging.ownProfile().bio)
        assertEquals(Audience.MUTUAL, SignalMessaging.ownProfile().highlightAudience("h1"))

        saveInterestsStep(context, { done++ }, mutableStateOf(emptyList()), error, mutableStateOf(true))
        assertNull(error.value)
        // Each of the two steps called its done callback once.
        assertEquals(2, done)
        assertEquals(Audience.MUTUAL, SignalMessaging.ownProfile().highlightAudience("h1"))

        val photo = File(context.cacheDir, "face.png")
        // A blank 64×64 PNG in the cache dir serves as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val profile = mutableStateOf(SignalMessaging.ownProfile())
        val busy = mutableStateOf<String?>(null)
        // pickAvatar works on the given IO scope and sets the profile state when it finishes,
        // hence the wait that follows.
        pickAvatar(context, Uri.fromFile(photo), kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO), busy, error, profile)
        waitFor { profile.value.avatarJpeg != null }
        assertNull(error.value)
        assertNotNull(SignalMessaging.ownProfile().avatarJpeg)
        // The bio saved earlier is still there after the avatar save.
        assertTrue(SignalMessaging.ownProfile().bio == "night walks")
        assertEquals(Audience.MUTUAL, SignalMessaging.ownProfile().highlightAudience("h1"))
    }

    @Test
    fun anAdultPickIsNotKeptAsACommunityInterest() = runBlocking {
        saveInterestsStep(context, {}, mutableStateOf(listOf("dating", "travel")), mutableStateOf(null), mutableStateOf(true))
        // "dating" is dropped from the stored community interests, and "travel" is kept.
        assertEquals(listOf("travel"), CommunityOnboardingPrefs.interests(context))
    }
}
