/*
 * Keeps the newest comic strip, its decoded bitmap, the highest strip number marked seen and the
 * strip's arrival time as StateFlows for the UI. load restores these once from shared preferences
 * and two files in a private directory, with no network. refresh calls load first, then, if
 * FunniesPolicy allows, fetches the JSON and then the image through get, writes both files and
 * publishes the new values. A strip and its image are published only together, and markSeen only
 * ever raises the seen number.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renvotro.midnightmessenger.signalpilot.RelayRoute
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Friday Funnies: the strip is fetched through the default relay route, lands in app-private
 * storage, and renders from there.
 */
object FunniesStore {

    /**
     * Preferences file holding the keys seen, arrived, arrivedNumber and fetched.
     */
    private const val PREFS = "friday_funnies_v1"

    private val _strip = MutableStateFlow<FunniesStrip?>(null)
    val strip: StateFlow<FunniesStrip?> = _strip
    private val _image = MutableStateFlow<Bitmap?>(null)
    val image: StateFlow<Bitmap?> = _image

    private val _seen = MutableStateFlow(0)
    val seen: StateFlow<Int> = _seen

    /** When the current strip arrived. */
    private val _arrivedAt = MutableStateFlow(0L)
    val arrivedAt: StateFlow<Long> = _arrivedAt

    @Volatile
    private var loaded = false

    private fun dir(context: Context): File =
        File(context.filesDir, "funnies").apply { mkdirs() }

    /** Reads whatever the last session left; idempotent. No network. */
    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        // The flag is set before any reading, so later calls return at once, even if this first
        // read throws partway.
        if (loaded) return@withContext
        loaded = true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _seen.value = prefs.getInt("seen", 0)
        _arrivedAt.value = prefs.getLong("arrived", 0L)
        val json = File(dir(context), "latest.json").takeIf { it.exists() }?.readText()
        val strip = json?.let(FunniesPolicy::parse)
        val img = File(dir(context), "latest.img").takeIf { it.exists() }
            ?.let { BitmapFactory.decodeFile(it.path) }
        // Both must be present and decodable, so a JSON file without a readable image, or the
        // reverse, leaves the flows null.
        if (strip != null && img != null) {
            _strip.value = strip
            _image.value = img
        }
    }

    /**
     * Refreshes through the relay route: the API JSON, then the image, preferring the webp
     * when the strip has one. Throttled by FunniesPolicy; every failure keeps the current strip.
     */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        load(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The fetch time is saved before the request, so a failed fetch still counts against the
        // throttle.
        if (!FunniesPolicy.shouldRefresh(prefs.getLong("fetched", 0L), now)) return@withContext
        prefs.edit().putLong("fetched", now).apply()
        val json = runCatching { get("https://comics-host.example/comics/latest.json", 64 * 1024)?.toString(Charsets.UTF_8) }
            .getOrNull() ?: return@withContext
        val strip = FunniesPolicy.parse(json) ?: return@withContext
        val current = _strip.value
        // Same number and image URL with a bitmap already shown: only the metadata and JSON file
        // are refreshed, with no image download.
        if (current?.number == strip.number && current.image == strip.image && _image.value != null) {
            _strip.value = strip
            File(dir(context), "latest.json").writeText(json)
            return@withContext
        }
        val webpBytes = strip.imageWebp?.let { runCatching { get(it, 6 * 1024 * 1024) }.getOrNull() }
        val webpBitmap = webpBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The webp bytes are used only if they decoded; otherwise the plain image URL is fetched.
        val bytes = webpBytes?.takeIf { webpBitmap != null }
            ?: runCatching { get(strip.image, 6 * 1024 * 1024) }.getOrNull()
            ?: return@withContext
        // The identity check shows whether the bytes came from the webp, whose bitmap is reused;
        // fallback bytes are decoded here.
        val bitmap = webpBitmap?.takeIf { bytes === webpBytes }
            ?: BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext
        // Files are written only after a successful decode, image first and then JSON.
        File(dir(context), "latest.img").writeBytes(bytes)
        File(dir(context), "latest.json").writeText(json)
        val isArrival = current == null || current.number != strip.number
        // arrivedNumber stops the same strip from being stamped again when the in-memory strip was
        // null, for example after a restart with missing files.
        if (isArrival && prefs.getInt("arrivedNumber", 0) != strip.number) {
            prefs.edit().putLong("arrived", now).putInt("arrivedNumber", strip.number).apply()
            _arrivedAt.value = now
        }
        _image.value = bitmap
        _strip.value = strip
    }

    /** The strip has been looked at. Monotonic. */
    fun markSeen(context: Context, number: Int) {
        // Lower or equal numbers are ignored: with seen at 5, markSeen(3) does nothing.
        if (number <= _seen.value) return
        _seen.value = number
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("seen", number).apply()
    }

    /** One size-capped GET through the default relay route; null on a non-200 answer or a body over max. */
    private fun get(url: String, max: Int): ByteArray? {
        val conn = URI(url).toURL().openConnection(RelayRoute.default.proxy()) as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx answer yields a non-200 code and null.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            if (conn.responseCode != 200) return null
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    // Checked after each chunk: with max 64 KiB, reading stops and returns null
                    // once the total passes 65,536 bytes.
                    if (out.size() > max) return null
                }
                out.toByteArray()
            }
        } finally {
            // Runs on every path, including the early nulls and thrown exceptions, which reach the
            // callers' runCatching.
            conn.disconnect()
        }
    }
}
