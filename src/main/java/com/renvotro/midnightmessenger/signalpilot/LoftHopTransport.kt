package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import org.bouncycastle.crypto.InvalidCipherTextException
import org.json.JSONObject

/**
 * Sends requests to the Home through an OHTTP relay ("loft") when the Home's
 * gateway offers a trusted config and enough relays are listed.
 */
class LoftHopTransport(
    home: String,
    /** Supplies the current route; its proxy is used for each relay POST. */
    private val routeOf: () -> RelayRoute,
) {

    /** Calls the Home directly and returns status and body. */
    fun interface HomeCall {
        fun call(method: String, path: String, authenticated: Boolean): Pair<Int, String>
    }

    /** The last successful message send and the relay cell it went through (null when sent without one). */
    class LastSend(val relayCell: String?, val atMs: Long)

    private val homeBase = URI(home.trimEnd('/'))

    /** How each peer's last successful send left the phone; in memory only. */
    private val taken = ConcurrentHashMap<String, LoftHopRoute.Taken>()
    fun takenFor(peer: String): LoftHopRoute.Taken? = taken[peer]

    /** Lets one GET of /v1/messages go direct; set by allowOneDirectCheck. */
    @Volatile
    private var directCheck = false

    /** True when an exchange found no usable hop; cleared when a request gets through. */
    @Volatile
    var waiting = false
        private set

    /** The last message send that got a 2xx. */
    @Volatile
    var lastSend: LastSend? = null
        private set
    private fun noteSent(peer: String?, status: Int, relayCell: String?) {
        if (peer != null && status in 200..299) {
            lastSend = LastSend(relayCell, System.currentTimeMillis())
        }
    }

    /** true  = the gateway served a config.
     *  false = it answered 404.
     *  null  = not known yet. */
    @Volatile
    var configOffered: Boolean? = null
        private set
    @Volatile
    var configTrusted: Boolean = false
        private set
    private var configReadAt = 0L
    private var config: LoftHop.GatewayConfig? = null

    @Volatile
    var relayCount: Int? = null
        private set
    private var relaysReadAt = 0L
    private var relays: LoftHop.Relays? = null
    private val scores = HashMap<String, LoftScore.Stats>()
    private val random = SecureRandom()

    fun allowOneDirectCheck() {
        directCheck = true
    }

    internal fun consumeDirectCheck(method: String, path: String): Boolean {
        // Only a GET of /v1/messages uses up the flag; other requests leave it set.
        if (directCheck && method == "GET" && path.startsWith("/v1/messages")) {
            directCheck = false
            return true
        }
        return false
    }

    internal fun noteDirect(method: String, path: String, status: Int) {
        val peer = outboxPeer(method, path)
        // Only a 2xx send to a valid peer is recorded.
        if (peer != null && status in 200..299) taken[peer] = LoftHopRoute.Taken.SentDirectly
        noteSent(outboxPeer(method, path), status, null)
    }

    internal fun noteFallback(method: String, path: String, status: Int) {
        waiting = false
        val peer = outboxPeer(method, path)
        // An unknown relay count is recorded as zero.
        if (peer != null && status in 200..299) taken[peer] = LoftHopRoute.Taken.NotEnough(relayCount ?: 0)
        noteSent(outboxPeer(method, path), status, null)
    }

    @Synchronized
    fun reset() {
        // Scores and the offered, trusted and count flags are kept, so check still reports them
        // until the next fetch.
        config = null
        configReadAt = 0L
        relays = null
        relaysReadAt = 0L
        waiting = false
    }

    fun check(home: HomeCall, now: Long = System.currentTimeMillis()): LoftHopRoute.Unavailable? {
        // Fetch errors are ignored; availability is computed from whatever state the last fetches
        // left.
        runCatching { ensureConfig(home, now) }
        runCatching { ensureRelays(home, now) }
        return LoftHopRoute.availability(configOffered, configTrusted, relayCount)
    }

    @Synchronized
    private fun ensureConfig(home: HomeCall, now: Long, force: Boolean = false): LoftHop.GatewayConfig? {
        val cached = config
        // A cached config is reused only while it is more than a day from expiry and was read less
        // than a day ago. For example, one expiring in 30 hours and read 2 hours ago is reused; at
        // 23 hours to expiry it is fetched again.
        if (!force && cached != null && now < cached.expiresAt - REFETCH_BEFORE_EXPIRY_MS && now - configReadAt < CONFIG_MAX_AGE_MS) return cached
        val (status, body) = home.call("GET", "/v1/ohttp/config", false)
        if (status == 404) {
            configOffered = false
            configTrusted = false
            config = null
            return null
        }
        if (status !in 200..299) {
            // A gateway that did not answer proved nothing: keep what was
            // trusted until it expires.
            return if (cached != null && now < cached.expiresAt) cached else null
        }
        configOffered = true
        val fresh = LoftHop.parseConfig(runCatching { JSONObject(body) }.getOrNull())
        // The cell's id and public key are what the fresh config is checked against; a failed or
        // unparsable cell answer leaves the config untrusted.
        val (cellStatus, cellBody) = home.call("GET", "/v1/cell", false)
        val cell = if (cellStatus in 200..299) runCatching { JSONObject(cellBody) }.getOrNull() else null
        val cellId = cell?.opt("id") as? String
        val cellKey = cell?.opt("publicKey") as? String
        configTrusted = fresh != null && cellId != null &&
            LoftHop.configTrusted(fresh, cellId, cellKey, now)
        // An untrusted config is not kept, so exchange waits rather than using it.
        config = fresh.takeIf { configTrusted }
        configReadAt = now
        return config
    }

    @Synchronized
    private fun ensureRelays(home: HomeCall, now: Long, force: Boolean = false): LoftHop.Relays? {
        val cached = relays
        if (!force && cached != null && now - relaysReadAt < RELAYS_MAX_AGE_MS) return cached
        val (status, body) = home.call("GET", "/v1/ohttp/relays", true)
        if (status == 404) {
            relays = null
            relayCount = 0
            return null
        }
        // Other failures keep the old list without touching relaysReadAt, so the next call asks
        // again.
        if (status !in 200..299) return cached
        val fresh = LoftHop.parseRelays(runCatching { JSONObject(body) }.getOrNull())
        relays = fresh
        relayCount = fresh?.count ?: 0
        relaysReadAt = now
        return fresh
    }

    private fun post(relay: LoftHop.Relay, gateway: String, body: ByteArray): ByteArray? {
        // The relay hop follows the current route; its proxy is read per call.
        val proxy = routeOf().proxy()
        val conn = try {
            URL(relay.url + "/v1/ohttp/relay/$gateway").openConnection(proxy) as HttpURLConnection
        } catch (_: Exception) { return null }
        return try {
            conn.requestMethod = "POST"
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "message/ohttp-req")
            conn.setRequestProperty("Accept", "message/ohttp-res")
            // The body is sent with a fixed length rather than chunked.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
            // Any status but 200, redirects included, counts as a failed relay.
            if (conn.responseCode != 200) return null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    out.write(chunk, 0, read)
                    // The cap is checked after each chunk, so reading stops soon after 256 KiB
                    // instead of buffering the whole body.
                    if (out.size() > MAX_ENCAPSULATED_RESPONSE) return null
                }
                out.toByteArray()
            }
        } catch (_: IOException) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun innerPath(method: String, path: String): String {
        // Only message GETs without their own limit get one. For example, "/v1/messages" becomes
        // "/v1/messages?limit=100" and "/v1/messages?since=5" becomes
        // "/v1/messages?since=5&limit=100".
        if (method != "GET" || !path.startsWith("/v1/messages") || "limit=" in path) return path
        return "$path${if ('?' in path) '&' else '?'}limit=$PAGE"
    }

    /**
     * Sends one request through a relay to the Home's gateway. Each attempt
     * tries up to two relays in score order; a second attempt is made only
     * when the gateway on the same cell has rotated its key config. Throws
     * RelayException(0, WAITING) when no hop is usable.
     */
    @Throws(RelayException::class, IOException::class, InvalidCipherTextException::class)
    fun exchange(
        home: HomeCall,
        method: String,
        path: String,
        body: ByteArray?,
        headers: List<Pair<String, String>>,
        maxResponse: Int,
        now: Long = System.currentTimeMillis(),
    ): Pair<Int, String> {
        var gateway = runCatching { ensureConfig(home, now) }.getOrNull() ?: waitForHop()
        val relays = runCatching { ensureRelays(home, now) }.getOrNull()
            ?.takeIf { it.enough && it.gateway == gateway.cell } ?: waitForHop()
        val inner = innerPath(method, path)
        // A Home URL without an authority cannot be addressed through the gateway.
        val authority = homeBase.rawAuthority ?: waitForHop()
        for (attempt in 0..1) {
            val tried = LinkedHashSet<String>()
            // The gateway's own cell never relays to itself.
            val candidates = relays.relays.filter { it.cell != gateway.cell }
            val order = synchronized(scores) {
                // Scores are copied under the lock so ordering does not race with record.
                LoftScore.order(candidates.map { it.cell }, scores.toMap(), now, random)
            }
            for (round in 0..1) {
                val relay = order.asSequence().filter { it !in tried }
                    .mapNotNull { cell -> candidates.firstOrNull { it.cell == cell } }
                    .firstOrNull() ?: continue
                tried.add(relay.cell)
                val blob = LoftHop.encapsulateRequest(
                    gateway.keyConfig,
                    LoftHop.encodeRequest(
                        LoftHop.HttpRequest(method, "https", authority, inner, headers, body ?: ByteArray(0)),
                    ),
                )
                val started = System.nanoTime()
                val response = post(relay, gateway.cell, blob.bytes)
                synchronized(scores) {
                    // Latency is recorded in milliseconds and a relay that returned nothing counts
                    // as a failure.
                    scores[relay.cell] = LoftScore.record(
                        scores[relay.cell] ?: LoftScore.Stats(), response != null,
                        (System.nanoTime() - started) / 1_000_000L, System.currentTimeMillis(),
                    )
                }
                val plain = response?.let {
                    runCatching { LoftHop.decodeResponse(blob.openResponse(it)) }.getOrNull()
                } ?: continue
                // An oversized response throws at once instead of trying another relay.
                if (plain.body.size > maxResponse) throw RelayException(502, "response_too_large")
                waiting = false
                val peer = outboxPeer(method, path)
                if (peer != null && plain.status in 200..299)
                    taken[peer] = LoftHopRoute.Taken.Through(relay.cell)
                noteSent(outboxPeer(method, path), plain.status, relay.cell)
                return plain.status to String(plain.body, Charsets.UTF_8)
            }
            if (attempt == 1) break
            // Retry only with a new key config from the same gateway cell.
            val fresh = runCatching { ensureConfig(home, now, force = true) }.getOrNull()
            // A second attempt needs a fresh config on the same cell with different key bytes; an
            // unchanged or moved gateway ends the loop.
            if (fresh == null || fresh.keyConfig.contentEquals(gateway.keyConfig) || fresh.cell != gateway.cell) break
            gateway = fresh
        }
        // Forces the relay list to be fetched again on the next call.
        synchronized(this) { relaysReadAt = 0L }
        waitForHop()
    }

    private fun waitForHop(): Nothing {
        waiting = true
        throw RelayException(0, WAITING)
    }

    fun callCertifiedLofts(now: Long = System.currentTimeMillis()): List<String> =
        synchronized(scores) {
            // Sorted so callers get a stable order.
            scores.filterValues { LoftScore.callCertified(it, now) }.keys.sorted()
        }

    fun forHome(url: String): LoftHopTransport = LoftHopTransport(url, routeOf)

    companion object {
        const val WAITING = "loft_hop_waiting"
        const val PAGE = 100
        private const val TIMEOUT_MS = 20_000
        private const val MAX_ENCAPSULATED_RESPONSE = 256 * 1024
        private const val REFETCH_BEFORE_EXPIRY_MS = 24 * 60 * 60_000L
        private const val CONFIG_MAX_AGE_MS = 24 * 60 * 60_000L
        private const val RELAYS_MAX_AGE_MS = 10 * 60_000L
        private const val DAY_MS = 24 * 60 * 60_000L

        @JvmStatic
        @Volatile
        var switchOn: () -> Boolean = { false }
        private val directHere = ThreadLocal<Boolean>()
        internal fun directNow(): Boolean = directHere.get() == true

        /** Runs block with this thread marked as sending directly, restoring the previous mark afterwards. */
        fun <T> directly(block: () -> T): T {
            val was = directHere.get()
            directHere.set(true)
            try {
                return block()
            } finally {
                // Restoring the earlier mark keeps nested calls correct and leaves no value behind
                // on pooled threads.
                if (was == null) directHere.remove() else directHere.set(was)
            }
        }
    }

    /** The recipient of a message send (POST or PUT to /v1/messages/{peer}), or null. */
    private fun outboxPeer(method: String, path: String): String? {
        if ((method != "POST" && method != "PUT") ||
            !path.startsWith("/v1/messages/")
        ) return null
        // The rest of the path must be a valid account id; otherwise the request is not treated as
        // a send.
        return path.removePrefix("/v1/messages/").takeIf { AccountId.isValid(it) }
    }
}
