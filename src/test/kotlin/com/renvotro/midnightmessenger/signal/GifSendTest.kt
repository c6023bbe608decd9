package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.GifRendition
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifUnavailable
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: GIFs from the relay's search are sent as files; when the relay can't serve one, the picker stays open and says why. */
@RunWith(AppRunner::class)
class GifSendTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aGifTheRelayCannotServeIsExplainedAndNothingIsSent() = runBlocking {
        TestAccounts.signUp(context)
        val provider = SignalMessaging.gifSearch()
        // The relay stand-in serves no GIFs: search reports it as unavailable, not as a crash.
        assertTrue(runCatching { provider.trending() }.exceptionOrNull() is GifUnavailable)
        val still = GifRendition("/v1/gifs/media/a.gif", "image/gif", 100, 100, 10L)
        val gif = GifResult("a", "wave", 100, 100, still, null, still, null)
        val sent = mutableListOf<PreparedMedia>()
        val open = mutableStateOf(true)
        val fetching = mutableStateOf(true)
        val problem = mutableStateOf<String?>(null)
        // A GIF with neither WebP nor MP4 can't go out.
        sendGif(context, provider, gif, fetching, { sent += it }, open, problem)
        assertEquals(context.getString(R.string.compose_gif_cant_send), problem.value)
        // A WebP the relay can't fetch is explained too.
        problem.value = null
        val webp = still.copy(url = "/v1/gifs/media/b.webp", type = "image/webp")
        sendGif(context, provider, gif.copy(send = webp), fetching, { sent += it }, open, problem)
        assertNotNull(problem.value)
        assertTrue(open.value)
        assertFalse(fetching.value)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun aSearchCancelledByANewQueryLeavesTheGridAndNoError() = runBlocking {
        TestAccounts.signUp(context)
        val still = GifRendition("/v1/gifs/media/a.gif", "image/gif", 100, 100, 10L)
        val gif = GifResult("a", "wave", 100, 100, still, null, still, null)
        val gifs = mutableListOf(gif)
        var error: String? = null
        // The query changes as the search starts, which cancels it.
        launch {
            coroutineContext.job.cancel()
            loadGifs({}, { error = it }, "cats", SignalMessaging.gifSearch(), gifs, context, {}, {}, 0)
        }.join()
        assertNull(error)
        assertEquals(listOf(gif), gifs)
    }

    @Test
    fun aFailedFirstPageOfANewQueryOffersNoLaterPage() = runBlocking {
        TestAccounts.signUp(context)
        // The earlier query had a further page at 25; the relay serves no GIFs for the new one.
        var next: Int? = 25
        loadGifs({}, {}, "cats", SignalMessaging.gifSearch(), mutableListOf(), context, { next = it }, {}, 0)
        assertNull(next)
    }
}
