package com.renvotro.midnightmessenger.signalpilot

import java.util.TreeSet
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local connection meter: per-peer, minute-granular activity logs over a
 * 30-day window, measured against the active-minute rule, together with the
 * state of the broker attestation attempts made for each peer.
 *
 * Everything here is a pure, deterministic transformation over explicitly
 * passed events and timestamps: each change returns a new meter.
 */
class ConnectionMeter private constructor(
    /** peer account id -> that peer's observation log. */
    val peers: Map<String, PeerLog>,
    /** Broker backoff fence: nothing is due before this time. */
    val backoffUntil: Long,
    /** Issuance times of recent FIRST-TIME attestations, for the 20/day cap. */
    val newPeerAttempts: List<Long>,
) {
    /** One peer's observation log. */
    class PeerLog(
        /** Active minutes (epoch minute) we sent to that peer, capped at 30 days. */
        val sent: Set<Long> = emptySet(),
        /** Active minutes we received from that peer, capped at 30 days. */
        val received: Set<Long> = emptySet(),
        /** Call minutes shared with that peer. */
        val call: Set<Long> = emptySet(),
        /** When we last ATTEMPTED an attestation for this peer (0 = never). */
        val lastAttestAt: Long = 0L,
        /** A broker attestation has come back confirmed for this peer. */
        val confirmed: Boolean = false,
        /** The broker refused this peer: never retry. */
        val refused: Boolean = false,
    ) {
        fun with(
            sent: Set<Long> = this.sent,
            received: Set<Long> = this.received,
            call: Set<Long> = this.call,
            lastAttestAt: Long = this.lastAttestAt,
            confirmed: Boolean = this.confirmed,
            refused: Boolean = this.refused,
        ): PeerLog = PeerLog(sent, received, call, lastAttestAt, confirmed, refused)
    }

    /** The outcome of one attestation attempt, as the broker reported it. */
    enum class AttestOutcome {
        /** The badge is granted (`confirmed`). */
        CONFIRMED,

        /** Accepted but not confirmed: retry in 24 hours. */
        PENDING,

        /** The broker cannot attest yet: retry in 24 hours. */
        NOT_YET,

        /** The broker refused the peer terminally: never retry. */
        REFUSED,

        /** Rate limited (429): back off 24 hours. */
        RATE_LIMITED,

        /** The broker answered 404 without a known code: back off 6 hours. */
        UNSUPPORTED,
    }

    /** The scorecard row for one peer. */
    class Measurement(
        val minutes: Int,
        /** Epoch ms of the first active minute. */
        val firstAt: Long,
        /** Epoch ms of the latest active minute. */
        val lastAt: Long,
    ) {
        /**
         * Days are UTC epoch days, so 23:50 and 00:10 on the next UTC day span two days although
         * only 20 minutes apart.
         */
        val spansTwoDays: Boolean
            get() = Math.floorDiv(firstAt, DAY_MS) != Math.floorDiv(lastAt, DAY_MS)

        /** The v1 client-side badge heuristic (>= 30 active minutes across two calendar days). */
        val meetsRule: Boolean
            get() = minutes >= MIN_MINUTES && spansTwoDays
    }

    /**
     * Adds the sent and received activity timestamps (epoch ms) seen for
     * [peer]; only minutes inside the window are kept.
     */
    fun record(
        peer: String,
        sentAt: Collection<Long>,
        receivedAt: Collection<Long>,
        now: Long,
    ): ConnectionMeter {
        if (sentAt.isEmpty() && receivedAt.isEmpty()) return this
        // Example with now on a minute boundary M: the floor is M - 43190, because the span taken
        // off is 30 days less 11 minutes, plus 1 ms.
        val floor = windowStartMinute(now)
        // Minutes up to five past now are kept; anything later is dropped.
        val ceil = minuteOf(now) + 5 // small tolerance for caller clock skew
        fun keep(ms: Collection<Long>): Set<Long> =
            ms.asSequence().map(::minuteOf).filter { it in floor..ceil }.toSet()
        val newSent = keep(sentAt)
        val newReceived = keep(receivedAt)
        // No empty log is created for an unknown peer. A known peer still goes through pruning.
        if (newSent.isEmpty() && newReceived.isEmpty() && peer !in peers) return this
        val log = peers[peer] ?: PeerLog()
        // cap keeps only the newest minutes once a set grows past MAX_MINUTES_PER_SET.
        val updated = log.with(sent = cap(log.sent + newSent), received = cap(log.received + newReceived))
        return copy(peers = peers + (peer to updated)).pruned(now)
    }

    /**
     * Adds the call minutes between [from] and [to] (epoch ms) for [peer];
     * spans longer than [MAX_CALL_MINUTES] are ignored.
     */
    fun recordCall(peer: String, from: Long, to: Long, now: Long): ConnectionMeter {
        if (to < from) return this
        val floor = windowStartMinute(now)
        val start = maxOf(minuteOf(from), floor)
        val end = min(minuteOf(to), minuteOf(now) + 5)
        // The span is checked after clamping, so a call that began before the window is accepted
        // if its in-window part fits. Because both ends are inclusive, up to 1441 minutes pass.
        if (end < start || end - start > MAX_CALL_MINUTES) return this
        val log = peers[peer] ?: PeerLog()
        // Example: a call from 10:00:30 to 10:02:10 records the three minutes 10:00, 10:01 and
        // 10:02.
        val minutes = (start..end).toSet()
        val updated = log.with(call = cap(log.call + minutes))
        return copy(peers = peers + (peer to updated)).pruned(now)
    }

    /** Drops a peer's log. */
    fun forget(peer: String): ConnectionMeter =
        if (peer in peers) copy(peers = peers - peer) else this

    /**
     * Null for an unknown peer or one with no active minute in the window.
     */
    fun measure(peer: String, now: Long): Measurement? =
        peers[peer]?.let { measure(it, now) }

    /**
     * Peers whose attestation is due, under the per-peer 24-hour cap and the
     * 20-FIRST-TIME-peers-per-day client cap, in peer id order; empty while
     * broker backoff stands.
     */
    fun due(now: Long): List<Pair<String, Measurement>> {
        if (now < backoffUntil) return emptyList()
        // A rolling 24 hours before now, not a calendar day.
        val usedToday = newPeerAttempts.count { it > now - DAY_MS }
        var freshBudget = MAX_NEW_PEERS_PER_DAY - usedToday
        val out = ArrayList<Pair<String, Measurement>>()
        // Sorting by id makes budget use deterministic: when it runs out, lower ids have been
        // served first.
        for ((peerId, log) in peers.entries.sortedBy { it.key }) {
            if (log.confirmed || log.refused) continue
            // A lastAttestAt of 0 always passes this check for any now at least a day past the
            // epoch.
            if (now - log.lastAttestAt < DAY_MS) continue
            val m = measure(log, now)?.takeIf(Measurement::meetsRule) ?: continue
            // Only first-time peers spend the daily budget. Retries of already attempted peers are
            // limited only by the 24-hour per-peer gap.
            if (log.lastAttestAt == 0L) {
                if (freshBudget <= 0) continue
                freshBudget--
            }
            out += peerId to m
        }
        return out
    }

    /**
     * Records one attestation attempt's outcome. A null outcome (a transport
     * failure) leaves the meter unchanged.
     */
    fun afterAttest(peer: String, outcome: AttestOutcome?, now: Long): ConnectionMeter {
        val log = peers[peer] ?: return this
        // Only answered attempts on a never-attested peer count toward the daily cap. Only the
        // peer-level outcomes below store the extended list.
        val firstAttempt = log.lastAttestAt == 0L && outcome != null
        val newAttempts = if (firstAttempt) {
            newPeerAttempts.filter { it > now - DAY_MS } + now
        } else {
            newPeerAttempts
        }
        return when (outcome) {
            AttestOutcome.CONFIRMED -> copy(
                peers = peers + (peer to log.with(lastAttestAt = now, confirmed = true)),
                newPeerAttempts = newAttempts,
            )
            AttestOutcome.PENDING, AttestOutcome.NOT_YET -> copy(
                peers = peers + (peer to log.with(lastAttestAt = now)),
                newPeerAttempts = newAttempts,
            )
            AttestOutcome.REFUSED -> copy(
                peers = peers + (peer to log.with(lastAttestAt = now, refused = true)),
                newPeerAttempts = newAttempts,
            )
            // Backoff outcomes leave the peer log untouched, so lastAttestAt keeps its value and a
            // first-time peer is still first-time when the backoff ends.
            AttestOutcome.RATE_LIMITED -> copy(backoffUntil = now + DAY_MS)
            AttestOutcome.UNSUPPORTED -> copy(backoffUntil = now + UNSUPPORTED_BACKOFF_MS)
            // A transport failure records nothing and spends no budget.
            null -> this
        }
    }

    /**
     * Drops observation data outside the window, empty peer logs that are
     * neither confirmed nor refused and were not attested in the last 31
     * days, and caps the peer count.
     */
    fun pruned(now: Long): ConnectionMeter {
        val floor = windowStartMinute(now)
        val survivors = peers.mapValues { (_, log) ->
            val sent = log.sent.filterTo(HashSet()) { it >= floor }
            val received = log.received.filterTo(HashSet()) { it >= floor }
            val call = log.call.filterTo(HashSet()) { it >= floor }
            log.with(sent = sent, received = received, call = call)
        }.filterValues { log ->
            log.sent.isNotEmpty() || log.received.isNotEmpty() || log.call.isNotEmpty() ||
                log.confirmed || log.refused || log.lastAttestAt > now - 31L * DAY_MS
        }
        val capped = if (survivors.size <= MAX_PEERS) {
            survivors
        } else {
            survivors.entries.sortedByDescending { e ->
                val log = e.value
                // Peers are ranked by their latest minute of any kind. A peer with no minutes
                // (only confirmed, refused or recently attested) ranks as 0 and is evicted first.
                max(log.sent.maxOrNull() ?: 0L, max(log.received.maxOrNull() ?: 0L, log.call.maxOrNull() ?: 0L))
            }.take(MAX_PEERS).associate { it.key to it.value }
        }
        val attempts = newPeerAttempts.filter { it > now - DAY_MS }
        return copy(peers = capped, newPeerAttempts = attempts)
    }

    private fun copy(
        peers: Map<String, PeerLog> = this.peers,
        backoffUntil: Long = this.backoffUntil,
        newPeerAttempts: List<Long> = this.newPeerAttempts,
    ): ConnectionMeter = ConnectionMeter(peers, backoffUntil, newPeerAttempts)

    /** Versioned JSON. */
    fun encode(): String {
        val root = JSONObject()
            .put("v", 1)
            .put("backoffUntil", backoffUntil)
            .put("newPeerAttempts", JSONArray(newPeerAttempts))
        val peersJson = JSONObject()
        for ((peerId, log) in peers) {
            // Minute sets are written sorted, so the same logs always encode to the same arrays.
            peersJson.put(
                peerId,
                JSONObject()
                    .put("s", JSONArray(log.sent.sorted()))
                    .put("r", JSONArray(log.received.sorted()))
                    .put("c", JSONArray(log.call.sorted()))
                    .put("at", log.lastAttestAt)
                    .put("ok", log.confirmed)
                    .put("no", log.refused),
            )
        }
        return root.put("peers", peersJson).toString()
    }

    companion object {
        /** The observation window, in days. */
        const val WINDOW_DAYS = 30

        /** The packaged v1 client-side badge threshold: 30 active minutes... */
        const val MIN_MINUTES = 30

        /** Two-way tolerance: minutes between a sent and a received minute. */
        const val TWO_WAY_SPAN = 10L

        /** ...with at most 20 first-time attestations issued per local day. */
        const val MAX_NEW_PEERS_PER_DAY = 20

        /** Backoff after an unsupported answer: 6 hours. */
        const val UNSUPPORTED_BACKOFF_MS = 6L * 60L * 60L * 1000L

        const val MINUTE_MS = 60_000L
        const val DAY_MS = 24L * 60L * 60L * 1000L

        /** 30 days of minute entries. */
        const val MAX_MINUTES_PER_SET = 30 * 24 * 60

        /** Longest call span accepted by [recordCall] (24 hours). */
        const val MAX_CALL_MINUTES = 24L * 60L

        /** Client peer-log cap (oldest-activity peers are evicted beyond this). */
        const val MAX_PEERS = 500

        /** Slack taken off the 30-day window. */
        const val WINDOW_MARGIN_MS = 10L * MINUTE_MS

        val EMPTY = ConnectionMeter(emptyMap(), 0L, emptyList())

        /**
         * floorDiv rounds negative times down: -1 ms is minute -1, not 0.
         */
        fun minuteOf(ms: Long): Long = Math.floorDiv(ms, MINUTE_MS)

        /** The oldest epoch minute still inside the window at [now]. */
        fun windowStartMinute(now: Long): Long =
            Math.floorDiv(now - (WINDOW_DAYS * DAY_MS - WINDOW_MARGIN_MS - MINUTE_MS + 1), MINUTE_MS)

        private fun cap(minutes: Set<Long>): Set<Long> =
            if (minutes.size <= MAX_MINUTES_PER_SET) {
                minutes
            } else {
                minutes.sortedDescending().take(MAX_MINUTES_PER_SET).toHashSet()
            }

        /**
         * The peer's active minutes inside the window: sent or received
         * minutes that have both a sent and a received minute within
         * [TWO_WAY_SPAN] minutes, plus every call minute.
         */
        fun activeMinutes(log: PeerLog, now: Long): List<Long> {
            val floor = windowStartMinute(now)
            val sent = log.sent.filter { it >= floor }.sorted()
            val received = log.received.filter { it >= floor }.sorted()
            val active = TreeSet<Long>()
            for (m in sequenceOf(sent, received).flatten()) {
                // A sent and a received minute can coincide; each distinct minute is tested once.
                if (m in active) continue
                // m always lies in its own list, so in effect a minute counts once the opposite
                // direction has a minute within 10 of it. Sent at 100 and received at 108 make
                // both active; a lone received at 115 does not.
                if (sent.anyWithin(m) && received.anyWithin(m)) active += m
            }
            // Call minutes count without the two-way check.
            active += log.call.filter { it >= floor }
            return active.toList()
        }

        /** Whether any entry of this sorted list lies within [TWO_WAY_SPAN] minutes of [minute]. */
        private fun List<Long>.anyWithin(minute: Long): Boolean {
            // Lower-bound search for the first entry >= minute - TWO_WAY_SPAN. The ushr halves the
            // sum without going negative even if it overflows Int.
            var low = 0
            var high = size
            while (low < high) {
                val mid = (low + high) ushr 1
                if (this[mid] < minute - TWO_WAY_SPAN) low = mid + 1 else high = mid
            }
            // The entry found is the smallest one not below the lower bound, so one check against
            // minute + TWO_WAY_SPAN settles the ±10 range. On an empty list low == size and the
            // answer is false.
            return low < size && this[low] <= minute + TWO_WAY_SPAN
        }

        private fun measure(log: PeerLog, now: Long): Measurement? {
            val active = activeMinutes(log, now)
            if (active.isEmpty()) return null
            return Measurement(active.size, active.first() * MINUTE_MS, active.last() * MINUTE_MS)
        }

        /** Decodes persisted state; any parse failure yields a fresh meter. */
        fun decode(text: String?): ConnectionMeter {
            if (text.isNullOrEmpty()) return EMPTY
            return runCatching {
                val root = JSONObject(text)
                val peersJson = root.optJSONObject("peers") ?: JSONObject()
                val peers = HashMap<String, PeerLog>()
                for (key in peersJson.keys()) {
                    // Entries whose key fails AccountId.isValid are dropped without error.
                    if (!AccountId.isValid(key)) continue
                    // A non-object peer entry, or a non-numeric value further down, throws.
                    // runCatching then discards the whole state and returns EMPTY.
                    val p = peersJson.getJSONObject(key)
                    peers[key] = PeerLog(
                        sent = decodeLongs(p.optJSONArray("s")),
                        received = decodeLongs(p.optJSONArray("r")),
                        call = decodeLongs(p.optJSONArray("c")),
                        lastAttestAt = p.optLong("at", 0L),
                        confirmed = p.optBoolean("ok", false),
                        refused = p.optBoolean("no", false),
                    )
                }
                val attempts = root.optJSONArray("newPeerAttempts")
                val newAttempts = if (attempts == null) {
                    emptyList()
                } else {
                    (0 until minOf(attempts.length(), 100)).map { attempts.getLong(it) }
                }
                ConnectionMeter(peers, root.optLong("backoffUntil", 0L), newAttempts)
            }.getOrDefault(EMPTY)
        }

        private fun decodeLongs(array: JSONArray?): Set<Long> {
            if (array == null) return emptySet()
            val out = HashSet<Long>()
            // At most MAX_MINUTES_PER_SET entries are read; duplicates collapse in the set.
            for (i in 0 until minOf(array.length(), MAX_MINUTES_PER_SET)) out += array.getLong(i)
            return out
        }

        /**
         * Maps a broker attestation HTTP result to an [AttestOutcome]; `null`
         * for any status not handled here.
         */
        fun outcomeOf(status: Int, codeOrState: String?): AttestOutcome? = when {
            // Any 2xx whose state is not "confirmed" is treated as pending.
            status in 200..299 ->
                if (codeOrState == "confirmed") AttestOutcome.CONFIRMED else AttestOutcome.PENDING
            // Order matters: the specific 400 and 404 codes must be tested before the bare status
            // checks below them.
            status == 400 && codeOrState == "self_connection" -> AttestOutcome.REFUSED
            status == 400 -> AttestOutcome.NOT_YET
            status == 403 -> AttestOutcome.REFUSED
            status == 404 && codeOrState == "peer_not_on_this_cell" -> AttestOutcome.NOT_YET
            status == 404 && codeOrState == "peer_not_found" -> AttestOutcome.NOT_YET
            status == 404 -> AttestOutcome.UNSUPPORTED
            status == 429 -> AttestOutcome.RATE_LIMITED
            else -> null
        }
    }
}
