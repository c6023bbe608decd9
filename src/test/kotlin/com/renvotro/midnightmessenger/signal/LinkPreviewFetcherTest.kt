package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.LinkPreview
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: link previews for the URL in the draft — on by default, never fetched where they are off or for a URL that isn't plain https. */
@RunWith(AppRunner::class)
class LinkPreviewFetcherTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun previewsFollowTheSwitchAndRefuseUnsafeUrls() = runBlocking {
        assertTrue(LinkPreviewSettings.isOn(context))
        val shown = mutableStateOf<LinkPreview?>(LinkPreview("https://old.example/", "Old", null, null))
        val none = mutableStateOf<ChatEntry?>(null)
        LinkPreviewSettings.set(context, false)
        fetchLinkPreview(LinkPreviewSettings.isOn(context), false, "https://new.example/", none, mutableStateOf(null), shown)
        assertNull(shown.value)
        // The card for the URL already shown is kept rather than fetched again.
        val card = LinkPreview("https://new.example/", "New", null, null)
        shown.value = card
        fetchLinkPreview(true, false, "https://new.example/", none, mutableStateOf(null), shown)
        assertEquals(card, shown.value)
        // Only plain https goes on the wire; these end before any connection.
        for (url in listOf("http://example.org/", "https://user@example.org/", "https://exa mple.org/", "https://")) {
            assertNull(url, LinkPreviewFetcher.build(url))
        }
        LinkPreviewSettings.set(context, true)
        assertTrue(LinkPreviewSettings.isOn(context))
        assertFalse(shown.value == null)
    }
}
