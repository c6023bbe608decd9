package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import com.renvotro.midnightmessenger.signalpilot.CallRegions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The call regions the account currently knows, or null without an open account or
 * when fetching them fails.
 */
internal suspend fun SignalMessaging.callRegions(): CallRegions.Listing? = withContext(Dispatchers.IO) { runCatching { account?.callRegions() }.getOrNull() }

/**
 * Locator-selected call relays: pick the fastest listed region.
 * Fail-soft everywhere: a missing, malformed, or unreachable list yields
 * null or the listing's default instead of an error.
 */
object CallRegions {
    const val ELDER_LOFT = "gva"
    const val FALLBACK_MS = 6_000L
    const val CACHE_MS = 600_000L
    const val PROBE_BUDGET_MS = 1_500L
    const val MAX_REGIONS = 8
    private val ID = Regex("^[a-z]{2,8}$")
    fun isId(value: String?): Boolean = value != null && ID.matches(value)

    /**
     * Should the transport fail over to a *different* regional relay on
     * transport failure? Never when routed through Tor, never once it
     * already fell back, and only from a valid region other than
     * [ELDER_LOFT].
     */
    fun fallsBack(region: String?, throughTor: Boolean, alreadyFellBack: Boolean): Boolean =
        !throughTor && !alreadyFellBack && normalize(region)?.let { it != ELDER_LOFT } == true

    fun normalize(value: String?): String? = value.takeIf { isId(it) }

    data class Region(val id: String, val probeUrl: String)
    data class Listing(val default: String, val regions: List<Region>) {
        /** A list worth probing: more than one region. */
        val choice get() = regions.size > 1
    }

    /**
     * Decode the cached locator body. At most [MAX_REGIONS] entries are
     * read; a region missing a valid id or a non-allowlisted probe URL is
     * skipped, and duplicate ids keep their first entry. `default` must
     * itself be a valid id and sit in `regions`, else the whole list is
     * rejected (returns null) rather than trusting a pointer to nothing.
     */
    fun decode(json: JSONObject): Listing? {
        val default = json.optString("default").takeIf(::isId) ?: return null
        val array = json.optJSONArray("regions") ?: return null
        val regions = buildList {
            // The cap counts raw entries, so malformed entries skipped below still use up slots.
            for (index in 0 until minOf(array.length(), MAX_REGIONS)) {
                val entry = array.optJSONObject(index) ?: continue
                val id = entry.optString("id").takeIf(::isId) ?: continue
                val probeUrl = entry.optString("probeUrl")
                if (!probeAllowed(probeUrl)) continue
                add(Region(id, probeUrl))
            }
        }.distinctBy(Region::id)
        return Listing(default, regions).takeIf {
            // Checked after deduplication, so the default must have survived the id and probe URL
            // filters.
            regions.any { it.id == default }
        }
    }

    fun probeAllowed(url: String): Boolean = runCatching {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        (scheme == "https" || scheme == "http") &&
            uri.host != null &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            url.length <= 512
    }.getOrDefault(false)

    /**
     * Fastest timed probe wins (ties broken by id); the default keeps the
     * pick unless another region is strictly faster. All probes failed →
     * default.
     */
    fun fastest(default: String, timings: Map<String, Long?>): String {
        // The `!!` cannot throw because null timings were filtered out first. Equal times go to
        // the alphabetically smaller id.
        val best = timings.filterValues { it != null }.mapValues { it.value!! }
            .minWithOrNull(compareBy({ it.value }, { it.key })) ?: return default
        // A default with no timing, whether missing or null, loses to any timed region.
        val defaultMs = timings[default] ?: return best.key
        // Strictly faster only: with the default at 40 ms and another region at 40 ms, the default
        // stays; at 39 ms the other region wins.
        return if (defaultMs > best.value) best.key else default
    }

    /**
     * Times one bounded GET via [HttpURLConnection], in milliseconds.
     * Any HTTP response counts as live — even a 404 proves a relay
     * answered; an I/O failure gives null.
     */
    fun httpProbe(url: String): Long? {
        val started = System.nanoTime()
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return null
        return try {
            // Connect and read each allow 1.5 s, so one probe may run about 3 s. The chooser's
            // shared deadline still caps the race at 1.5 s.
            connection.connectTimeout = PROBE_BUDGET_MS.toInt()
            connection.readTimeout = PROBE_BUDGET_MS.toInt()
            // The probe does not follow redirects, so the time is only for the listed host's
            // reply.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            // Reading the code sends the request and waits for the status line. The value itself
            // is ignored.
            connection.responseCode
            (System.nanoTime() - started) / 1_000_000
        } catch (_: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Per-process chooser: one probe race per listing, cached and reused
     * until the listing changes or [CACHE_MS] elapses. Thread-safe;
     * [now] and [probe] are injected.
     */
    class Chooser(
        private val now: () -> Long = System::currentTimeMillis,
        private val probe: (String) -> Long?,
    ) {
        /**
         * This holds the time of the pick and the region id. It is only valid together with
         * cachedFor, which is compared by data-class equality.
         */
        private var cached: Pair<Long, String>? = null
        private var cachedFor: Listing? = null

        /**
         * The selected region id for [listing], or null when there is no
         * listing or no choice.
         */
        fun choose(listing: Listing?): String? {
            if (listing == null || !listing.choice) return null
            // The lock is released before probing. Concurrent callers with a stale cache may each
            // run a race, and the last one to finish is stored.
            synchronized(this) {
                cached?.let { (at, region) ->
                    if (cachedFor == listing && now() - at < CACHE_MS) return region
                }
            }
            // The pool is shut down before returning, so a stuck probe
            // thread never holds up the caller.
            val executor = Executors.newFixedThreadPool(
                listing.regions.size,
            ) { task -> Thread(task, "call-region-probe").apply { isDaemon = true } }
            val timings = LinkedHashMap<String, Long?>()
            try {
                val futures = listing.regions.associate { region ->
                    region.id to executor.submit(
                        Callable { runCatching { probe(region.probeUrl) }.getOrNull() },
                    )
                }
                // One shared deadline for the whole race: probes still
                // in flight when the budget elapses count as missed.
                val deadline = now() + PROBE_BUDGET_MS
                futures.forEach { (id, future) ->
                    val remaining = (deadline - now()).coerceAtLeast(0)
                    timings[id] = runCatching {
                        future.get(remaining, TimeUnit.MILLISECONDS)
                    }.getOrNull()
                }
            } finally {
                executor.shutdownNow()
            }
            val region = fastest(listing.default, timings)
            synchronized(this) {
                cached = now() to region
                cachedFor = listing
            }
            return region
        }

        /** Drop the cached pick so the next [choose] races afresh. */
        @Synchronized
        fun forget() {
            cached = null
            cachedFor = null
        }
    }
}
