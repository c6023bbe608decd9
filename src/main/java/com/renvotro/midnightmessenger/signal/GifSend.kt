package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import com.renvotro.midnightmessenger.signalpilot.GifUnavailable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a GIF's actual file and ships it - a GIF arrives as a real file. Any failing hands the
 * reason to the composer's muted problem line, never a crash; the picker stays open for another
 * try.
 */
internal suspend fun sendGif(
    context: Context,
    provider: GifSearchProvider,
    result: GifResult,
    fetching: MutableState<Boolean>,
    send: (PreparedMedia) -> Unit,
    open: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // Runs the fetch on IO; any throw becomes the failure branch instead of escaping.
    val outcome = runCatching {
        withContext(Dispatchers.IO) { gifAsMedia(context, provider, result) }
    }
    // Cleared ahead of both branches, so fetching ends whether the fetch worked or failed.
    fetching.value = false
    outcome.onSuccess { media ->
        open.value = false
        send(media)
    }
    // The picker stays open; a GifUnavailable explanation wins, then a MediaRejected message, then
    // the generic string.
    outcome.onFailure { failed ->
        if (failed is CancellationException) throw failed
        problem.value = (failed as? GifUnavailable)?.explanation
            ?: (failed as? MediaRejected)?.message
            ?: context.getString(R.string.compose_gif_get_failed)
    }
}
