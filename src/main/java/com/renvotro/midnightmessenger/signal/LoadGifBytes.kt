/*
 * Puts one GIF rendition's bytes into a Compose state, taken from GifBytes when present or else
 * fetched on the IO dispatcher and then cached.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.GifRendition
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads one GIF rendition's encoded bytes, through the byte cache. */
internal suspend fun loadGifBytes(
    gif: GifResult,
    rendition: GifRendition,
    provider: GifSearchProvider,
    state: MutableState<ByteArray?>,
) {
    // The key joins the id with the URL's last path segment minus its query, so id "a1" and URL
    // ".../tiny.mp4?x=1" give "a1/tiny.mp4".
    val key = gif.id + "/" + rendition.url.substringAfterLast('/').substringBefore('?')
    GifBytes[key]?.let {
        state.value = it
        return
    }
    // Any failure leaves the bytes null.
    val bytes = runCatching { withContext(Dispatchers.IO) { provider.media(rendition) } }.getOrNull()
    // Failed fetches are not cached, so the next call tries again.
    if (bytes != null) GifBytes.put(key, bytes)
    state.value = bytes
}
