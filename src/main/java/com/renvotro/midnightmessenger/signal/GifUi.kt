/*
 * Searches a GIF provider, shows the results as a grid of tiles, and turns a picked GIF into
 * sendable media. GifPanel holds the query, the result list, the next-page cursor, the loading
 * flag, the error text and the attribution as Compose state. loadGifs writes that state through
 * callbacks, either when the query changes or when "More" is pressed. Each tile fetches its own
 * preview bytes and draws them with AnimatedImage. gifAsMedia works on its own: it fetches the
 * send rendition, and a still rendition when one is needed for the thumbnail.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import com.renvotro.midnightmessenger.signalpilot.GifUnavailable
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── GIF ───────────────────────────────────────────────────────────────────────

/**
 * Fetches a GIF's media and wraps it as a [PreparedMedia]: the WebP rendition when the provider sends
 * WebP, otherwise the MP4. Empty or oversized media is rejected. A small JPEG thumbnail (at most 320 px
 * on the long side) is attached when a frame can be decoded.
 */
fun gifAsMedia(context: Context, provider: GifSearchProvider, gif: GifResult): PreparedMedia {
    // WebP is sent exactly as the provider serves it. Any other type falls back to the MP4
    // rendition, so the result's type decides what is downloaded.
    val (bytes, mime) = if (gif.send.type == "image/webp") {
        provider.media(gif.send) to "image/webp"
    } else {
        // A GIF with no WebP send rendition and no MP4 cannot be sent at all, so it is rejected
        // with a localized message rather than returning empty media.
        val mp4 = gif.mp4 ?: throw MediaRejected(context.getString(R.string.compose_gif_cant_send))
        provider.media(mp4) to "video/mp4"
    }
    // Empty bytes and bytes over the limit both raise the same "too large" message.
    if (bytes.isEmpty() || bytes.size > 26_213_376L) {
        throw MediaRejected(context.getString(R.string.compose_gif_too_large))
    }
    // Best-effort thumbnail for the bubble.
    val thumbnail = runCatching {
        val frame = when {
            mime == "image/webp" -> {
                // For an animated WebP, ImageDecoder.decodeBitmap returns only the first frame,
                // which is what the thumbnail needs.
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { d, _, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            }
            // An MP4 is thumbnailed from the still rendition, if the GIF has one.
            else -> gif.still?.let { provider.media(it) }?.let {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(it))) { d, _, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            }
        }
        // With no decoded frame, the thumbnail is null.
        frame?.let { src ->
            val max = 320
            // The scale only ever shrinks. 640x480 gives 320/640 = 0.5, so 320x240. 200x100 gives
            // 1.6, capped to 1, so the size is kept.
            val scale = minOf(1f, max / maxOf(src.width, src.height).toFloat())
            val scaled = Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            ByteArrayOutputStream().let { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
                // A JPEG over the size limit is dropped, so the media goes out without a
                // thumbnail.
                out.toByteArray().takeIf { it.size <= 47_104 }
            }
        }
    }.getOrNull()
    // Both renditions report no duration.
    return PreparedMedia(
        bytes = bytes, mime = mime, thumbnailJpeg = thumbnail,
        durationMs = null,
    )
}

/** True when [bytes] is a WebP with the extended (VP8X) header and its animation flag set. */
fun isAnimatedWebp(bytes: ByteArray): Boolean {
    // Byte 20 is the flags byte of the first chunk. It follows "RIFF", the 4-byte size, "WEBP",
    // the chunk tag and the chunk size, so shorter input cannot be checked. A simple (non-VP8X)
    // WebP returns false.
    if (bytes.size < 21) return false
    // Reads a four-character chunk tag as ASCII.
    fun tag(offset: Int): String = String(bytes, offset, 4, Charsets.US_ASCII)
    return tag(0) == "RIFF" && tag(8) == "WEBP" && tag(12) == "VP8X" &&
        ((bytes[20].toInt() and 0x02) != 0)
}

/**
 * Decodes the bytes into a Drawable and hosts it in an ImageView. If the bytes cannot be decoded,
 * a translucent grey box fills the modifier's area instead. Only an AnimatedImageDrawable is
 * started or stopped; other drawables are shown as they are.
 */
@Composable
fun AnimatedImage(bytes: ByteArray, description: String, modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    // ByteArray equality is by reference, so the same contents in a new array are decoded again.
    val drawable = remember(bytes) {
        runCatching { ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) }
            .getOrNull()
    }
    // Returning here skips the effect and the view entirely for undecodable bytes.
    if (drawable == null) {
        Box(modifier.background(Color.Gray.copy(alpha = 0.2f)))
        return
    }
    // Loop the animation unless reduced motion is on; stop it when the image leaves composition.
    DisposableEffect(drawable, reducedMotion) {
        (drawable as? AnimatedImageDrawable)?.let {
            if (reducedMotion) {
                it.stop()
            } else {
                it.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                it.start()
            }
        }
        // onDispose also runs before the effect restarts when drawable or reducedMotion changes.
        // The old drawable is therefore stopped before the new setting applies.
        onDispose { (drawable as? AnimatedImageDrawable)?.stop() }
    }
    // The factory runs once per view. update runs again on recomposition, which is how a new
    // drawable reaches an existing ImageView.
    AndroidView(
        factory = { ImageView(it).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = description
        } },
        modifier = modifier,
        update = { view ->
            if (view.drawable !== drawable) {
                view.setImageDrawable(drawable)
            }
        },
    )
}

/**
 * The GIF search panel: debounced search (trending when the query is blank), a "More" button that
 * appends the next page, and a quiet error line.
 */
@Composable
fun GifPanel(provider: GifSearchProvider, onPick: (GifResult) -> Unit, dark: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    // All panel state lives in remember, so it is kept across recompositions but starts over when
    // the panel leaves composition.
    var query by remember { mutableStateOf("") }
    val gifs = remember { mutableStateListOf<GifResult>() }
    /** The next-page cursor. Non-null means there is another page. */
    var next by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is shown until the first successful page supplies the provider's own attribution.
    var attribution by remember { mutableStateOf("Powered by GIPHY") }

    val fg = if (dark) Color.White else MaterialTheme.colorScheme.onSurface
    val muted = if (dark) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant

    // Debounced search: wait 400 ms after the last change; a blank query loads trending at once.
    LaunchedEffect(query) {
        // Each query change cancels the running effect, including its delay or an in-flight load,
        // so only the last query in a burst of typing reaches the provider.
        if (query.isNotBlank()) delay(400)
        loadGifs(
            loading = { loading = it }, error = { error = it }, query = query,
            provider = provider, gifs = gifs, context = ctx, next = { next = it },
            attribution = { attribution = it }, offset = 0,
        )
    }

    val searchLabel = stringResource(R.string.compose_gif_search)
    val gifLabel = stringResource(R.string.compose_tab_gif)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Input is cut to 50 characters before it becomes the query.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(50) },
            placeholder = { Text(searchLabel, color = muted) },
            singleLine = true,
            textStyle = TextStyle(color = fg),
            modifier = Modifier.fillMaxWidth().semantics {
                contentDescription = searchLabel
            },
        )
        Text(attribution, color = muted, fontSize = AppType.labelMedium)
        error?.let { Text(it, color = muted, fontSize = AppType.labelMedium) }
        // The loading line shows only for an empty grid. While a page is being appended, the More
        // button shows the loading text instead.
        if (loading && gifs.isEmpty()) {
            Text(stringResource(R.string.state_loading), color = muted, fontSize = AppType.labelMedium)
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Tile widths follow the preview's shape within limits. 480x270 gives 1.78, so about
            // 185 dp at 104 dp high. 100x400 gives 0.25, clamped to 0.6, so about 62 dp. A zero
            // height is treated as 1.
            gifs.forEach { gif ->
                // Natural tile aspect (not a forced square) with a cropping thumbnail — like a gallery.
                val aspect = (gif.preview.width.toFloat() / gif.preview.height.coerceAtLeast(1))
                    .coerceIn(0.6f, 1.8f)
                val height = 104.dp
                val width = height * aspect
                // A blank title falls back to the generic GIF label for accessibility.
                val label = gif.title.ifBlank { gifLabel }
                Box(
                    modifier = Modifier
                        .width(width).height(height)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Gray.copy(alpha = 0.2f))
                        .clickable(onClickLabel = stringResource(R.string.compose_gif_use, gif.title)) { onPick(gif) }
                        .semantics { contentDescription = label },
                ) {
                    // The bytes are keyed by GIF id, so a tile does not keep another GIF's
                    // preview.
                    var preview by remember(gif.id) { mutableStateOf<ByteArray?>(null) }
                    // Under reduced motion the still rendition is shown when the GIF has one.
                    val rendition = (if (reducedMotion) gif.still else null) ?: gif.preview
                    // The fetch runs again when reduced motion toggles, because the rendition
                    // changes. A failed fetch leaves null, and only the grey tile shows.
                    LaunchedEffect(gif.id, reducedMotion) {
                        preview = runCatching {
                            withContext(Dispatchers.IO) { provider.media(rendition) }
                        }.getOrNull()
                    }
                    // A still rendition decodes to a non-animated drawable and is shown static.
                    preview?.let {
                        AnimatedImage(it, gif.title, Modifier.fillMaxSize())
                    }
                }
            }
        }

        // A "More" button appends the next page.
        if (next != null) {
            // The button is disabled while loading, which keeps a second append from starting over
            // a running one.
            TextButton(
                onClick = {
                    scope.launch {
                        // The cursor is read when the button is clicked. If it is already null by
                        // then, the launch returns without loading.
                        loadGifs(
                            loading = { loading = it }, error = { error = it }, query = query,
                            provider = provider, gifs = gifs, context = ctx, next = { next = it },
                            attribution = { attribution = it }, offset = next ?: return@launch,
                        )
                    }
                },
                enabled = !loading,
            ) { Text(stringResource(if (loading) R.string.state_loading else R.string.compose_gif_more), color = fg) }
        }
    }
}

/**
 * Loads one page (trending for a blank query, else a search) at [offset]. Offset 0 replaces the grid,
 * any other offset appends to it.
 */
internal suspend fun loadGifs(
    loading: (Boolean) -> Unit, error: (String?) -> Unit, query: String,
    provider: GifSearchProvider, gifs: MutableList<GifResult>, context: Context,
    next: (Int?) -> Unit, attribution: (String) -> Unit, offset: Int,
) {
    // A previous error is cleared as soon as any load starts.
    loading(true); error(null)
    val result = runCatching {
        // The provider call runs on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            if (query.isBlank()) provider.trending(offset) else provider.search(query, offset)
        }
    }
    // runCatching also catches cancellation. Rethrowing it means a superseded load never touches
    // the grid, the cursor or the error.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    loading(false)
    result.onSuccess { page ->
        if (offset == 0) gifs.clear()
        // Skip GIFs that are already in the grid.
        gifs.addAll(page.gifs.filter { gif -> gifs.none { it.id == gif.id } })
        // A null next page hides the More button.
        next(page.next); attribution(page.attribution)
        // The empty message depends on the final grid, so a page made only of duplicates on a
        // non-empty grid shows no message.
        if (gifs.isEmpty()) error(if (query.isBlank()) context.getString(R.string.compose_gif_none_trending)
            else context.getString(R.string.compose_gif_none_for, query))
    }.onFailure {
        // A GifUnavailable supplies its own explanation; any other failure gets the generic text.
        error((it as? GifUnavailable)?.explanation
            ?: context.getString(R.string.compose_gif_load_failed))
        // A failed first page empties the grid and the cursor. A failed append keeps both, so More
        // can try the same offset again.
        if (offset == 0) { gifs.clear(); next(null) }
    }
}
