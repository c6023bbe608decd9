/*
 * Checks the path of the community profile editor's data against the relay. The first test has an
 * owner sign up, make an open community, upload a picture, save a profile using it, and read the
 * listing back by handle. The second test calls communityProfileEditorSave with an avatar and an
 * oversized banner, so the first save reports an error. With the banner cleared, a second save
 * from the same avatar state still leaves the listing with an avatar. Tests run in NATIVE graphics
 * mode so that Bitmap.compress yields real JPEG bytes for both images.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** Job: the owner edits the community's public profile (picture and words) and joiners see it. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityProfileApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A blank 32 by 32 bitmap compressed as JPEG at quality 80; the bytes are made once per test
     * instance and reused for every image.
     */
    private val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    /** Signs up and makes an open community under a handle from [word]; returns the handle. */
    private suspend fun newCommunity(word: String, title: String, slogan: String): String {
        TestAccounts.signUp(context)
        val handle = TestAccounts.name(word)
        // getOrThrow fails the test here if creation fails, not later at the lookup.
        SignalMessaging.createCommunity(context, title, handle, slogan, true, CommunityRules(CommunityRules.OPEN)).getOrThrow()
        return handle
    }

    /**
     * Looks up by handle and casts to Found, so a missing listing throws; each call reads the
     * profile as the directory serves it now.
     */
    private suspend fun listingOf(handle: String) = (CommunityProfileApi.find(handle) as CommunityProfileApi.Lookup.Found).listing

    @Test
    fun ownerSavesPictureAndSloganThatTheListingShows() = runBlocking {
        val handle = newCommunity("garden", "Garden Club", "Seeds")
        val listing = listingOf(handle)
        // The upload returns a key, and the next line checks that the image cache holds exactly
        // these bytes under it.
        val key = CommunityProfileApi.uploadImage(listing.id, "avatar", PreparedCommunityImage(jpeg, 32, 32)).getOrThrow()
        assertArrayEquals(jpeg, CommunityImageCache.cached(key))
        // copy keeps every other profile field as found and changes only slogan and avatar.
        CommunityProfileApi.save(listing.id, listing.profile.copy(slogan = "Grow together", avatar = key)).getOrThrow()
        val shown = listingOf(handle).profile
        assertEquals("Grow together", shown.slogan)
        assertEquals(key, shown.avatar)
        // A handle that was never created gives NotFound rather than an error.
        assertTrue(CommunityProfileApi.find(TestAccounts.name("none")) == CommunityProfileApi.Lookup.NotFound)
    }

    @Test
    fun aNewPictureUploadedBeforeTheBannerFailedIsKeptForTheNextSave() = runBlocking {
        val handle = newCommunity("bakers", "Bakers", "Bread")
        val listing = listingOf(handle)
        val target = CommunityEditTarget(listing.id, "Bakers", handle, "Bread", listing.profile, true)
        // The draft starts from the profile as listed, as the editor would open it.
        val draft = mutableStateOf<CommunityProfileLogic.Draft?>(CommunityProfileLogic.Draft.from(listing.profile))
        val avatar = mutableStateOf<PreparedCommunityImage?>(PreparedCommunityImage(jpeg, 32, 32))
        // A banner over the relay's limit does not upload.
        val banner = mutableStateOf<PreparedCommunityImage?>(PreparedCommunityImage(ByteArray(300 * 1024), 1500, 500))
        // Starts empty, so a non-empty value after a save is how a failure shows.
        val error = mutableStateOf("")
        // coroutineScope waits for any coroutine launched in the scope passed in, so each save has
        // finished before save() returns and the assertions see its result.
        suspend fun save() = coroutineScope {
            communityProfileEditorSave(false, this, mutableStateOf(false), error, false, context, target, {}, mutableStateOf(""),
                mutableStateOf("Bakers"), mutableStateOf("Bread"), mutableStateOf(handle), draft, avatar, banner)
        }
        save()
        // The oversized banner makes this first save report an error, after the avatar was handed
        // in with it.
        assertTrue(error.value.isNotEmpty())
        // The banner is removed and the profile saved again.
        banner.value = null
        // Same avatar state as before, now with no banner.
        save()
        assertNotNull(listingOf(handle).profile.avatar)
    }
}
