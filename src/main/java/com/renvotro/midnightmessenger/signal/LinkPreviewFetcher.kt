package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renvotro.midnightmessenger.signalpilot.LinkPreview
import com.renvotro.midnightmessenger.signalpilot.LinkPreviews
import com.renvotro.midnightmessenger.signalpilot.RelayRoute
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches a preview for a URL. Everything is best-effort: any
 * failure or timeout yields null.
 *
 * Requests go through the relay route's proxy. Redirects are walked
 * by hand, each hop checked again with [LinkPreviews.isPreviewUrl],
 * under hard size and time caps.
 */
object LinkPreviewFetcher {

    private const val TIMEOUT_MS = 10_000L
    private const val MAX_HTML = 256 * 1024
    private const val MAX_IMAGE = 1024 * 1024
    private const val MAX_REDIRECTS = 3
    private const val USER_AGENT = "Mozilla/5.0"

    suspend fun build(url: String): LinkPreview? = withContext(Dispatchers.IO) {
        withTimeoutOrNull(TIMEOUT_MS) {
            // The timeout interrupts the blocking read instead of
            // waiting for the socket timeouts to run out.
            runInterruptible {
                runCatching { buildBlocking(url, System.currentTimeMillis() + TIMEOUT_MS) }.getOrNull()
            }
        }
    }

    private fun buildBlocking(url: String, deadline: Long): LinkPreview? {
        if (!LinkPreviews.isPreviewUrl(url)) return null // also the last gate before the wire
        val (finalUrl, html) = fetch(url, MAX_HTML, "text/html", deadline, partial = true)
            ?: return null
        val scraped = LinkPreviews.parseHtml(html.toString(Charsets.UTF_8), finalUrl)
        // A failed image leaves the text preview intact.
        val image = scraped.imageUrl?.let { link ->
            runCatching {
                fetch(link, MAX_IMAGE, "image/", deadline, partial = false)
                    ?.second?.let(::shrink)
            }.getOrNull()
        }
        if (scraped.title == null && scraped.description == null && image == null) return null
        // Keyed by the URL as given, not the redirect-followed form.
        return LinkPreview(url, scraped.title, scraped.description, image)
    }

    /** (final URL after redirects, body). */
    private fun fetch(
        startUrl: String,
        max: Int,
        type: String,
        deadline: Long,
        partial: Boolean,
    ): Pair<String, ByteArray>? {
        var current = startUrl
        // Four requests at most: the first plus three redirects. A fourth redirect ends the loop
        // and returns null.
        repeat(MAX_REDIRECTS + 1) {
            if (!LinkPreviews.isPreviewUrl(current)) return null // last gate, every hop
            // One deadline covers the page and its image, so the image fetch gets only the time
            // left. It stays under 10 s, so it fits in an Int.
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            if (remaining <= 0) return null
            val con = (URL(current).openConnection(RelayRoute.default.proxy()) as HttpsURLConnection)
            try {
                con.instanceFollowRedirects = false // we walk redirects ourselves, one gate per hop
                con.useCaches = false
                con.connectTimeout = remaining
                con.readTimeout = remaining
                con.setRequestProperty("User-Agent", USER_AGENT)
                con.setRequestProperty("Accept", if (type == "text/html") "text/html" else "image/*")
                // No gzip: Content-Length limits the encoded bytes, the
                // reader holds decoded ones.
                con.setRequestProperty("Accept-Encoding", "identity")
                when (con.responseCode) {
                    in 300..399 -> {
                        val location = con.getHeaderField("Location") ?: return null
                        // A relative Location is resolved against the current hop. An unresolvable
                        // one ends the walk.
                        current = LinkPreviews.resolve(current, location) ?: return null
                    }
                    200 -> {
                        val contentType = con.contentType ?: return null
                        if (!contentType.lowercase(Locale.ROOT).startsWith(type)) return null
                        // A full body claiming more than the cap is
                        // discarded; a partial one is read up to the cap.
                        if (!partial && con.contentLengthLong > max) return null
                        val buf = ByteArrayOutputStream()
                        con.inputStream.use { input ->
                            val chunk = ByteArray(8 * 1024)
                            while (buf.size() < max) {
                                // Asks for one byte more than the cap allows, so a body of exactly
                                // max bytes can be told apart from a longer one. With max = 256
                                // KiB, reading 256 KiB + 1 marks it over.
                                val n = input.read(chunk, 0, minOf(chunk.size, max - buf.size() + 1))
                                if (n < 0) break
                                buf.write(chunk, 0, n)
                            }
                        }
                        // An image over the cap is rejected. HTML over the cap is cut to max bytes
                        // and kept.
                        if (buf.size() > max && !partial) return null
                        var bytes = buf.toByteArray()
                        if (bytes.size > max) bytes = bytes.copyOf(max)
                        return current to bytes
                    }
                    else -> return null
                }
            } finally {
                // Runs for redirect hops too, so no connection outlives its hop.
                con.disconnect()
            }
        }
        return null
    }

    /**
     * Scale the image to the preview size and re-encode as JPEG.
     * Input is bounds-checked before it is decoded.
     */
    private fun shrink(bytes: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bounds stay at 0 or below when the bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Rejects oversized dimensions before the full decode allocates pixels.
        if (bounds.outWidth > 8000 || bounds.outHeight > 8000) return null
        var sample = 1
        // Halves the width while the halved width is still at least 400. For a width of 3000, 1500
        // and 750 pass and 375 fails, so sample = 4 and the decode is about 750 wide.
        while (bounds.outWidth / sample / 2 >= 400) sample *= 2 // never upscale: stay >= ~target
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: return null
        // Target 400px wide, sample notwithstanding; quality steps
        // down until the result fits the 30 KiB cap.
        for (width in listOf(400, 300, 200)) {
            // A narrower bitmap is never stretched up to the target.
            val scaled = raw.scale(minOf(width, raw.width))
            for (quality in listOf(75, 60, 45, 30)) {
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= 30 * 1024) return out.toByteArray()
            }
        }
        return null
    }

    private fun Bitmap.scale(width: Int): Bitmap =
        Bitmap.createScaledBitmap(this, width, (height.toLong() * width / this.width).toInt().coerceIn(1, 800), true)
}
