package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decides if the Droplet must be revived and in what order seeds are tried.
 *
 * Health is measured in independent *cells* (distinct upstream hosts outside
 * the Droplet).  An identity is counted only if it stayed usable for the
 * recent window and was recently seen healthy.
 *
 * The Droplet is needed when the qualified cells are below [Config.requiredCells].
 * If the Droplet was already released, more than [Config.fallbackCells]
 * qualified cells are enough to keep it released.
 *
 * The clock is used for timestamps but does not have to be honest: cached
 * timestamps further ahead than [Config.clockSkewMs] mark the clock as odd.
 * Under an odd clock the history is useless and the Droplet is needed.
 *
 * The planner is pure and effect-free.  It does not contact nodes, does not
 * verify signatures and does not set any timers.
 */
object SeedPlanner {

    /**
     * One hour in milliseconds.
     */
    const val HOUR = 60 * 60 * 1000L

    /**
     * Baseline seeds.  [DROPLET] is marked as the droplet.
     */
    val DROPLET = Seed("cell-sfo", "https://relay.example", droplet = true)
    val SEEDS: List<Seed> = listOf(DROPLET)

    data class Seed(val id: String, val url: String, val droplet: Boolean = false)

    data class Peer(
        val id: String,
        val url: String,
        /** Pinned from the card key of the first healthy probe. */
        val publicKey: String? = null,
        /** The time of the last fully verified health probe. */
        val lastHealthyAt: Long? = null,
        /** The beginning of the current continuous qualification interval. */
        val healthySince: Long? = null,
        val rttMs: Long? = null,
        val consecutiveFailures: Int = 0,
        /** The time of any probe (success or failure). */
        val lastProbeAt: Long? = null,
        /**
         * Set once the peer stayed healthy for [Config.windowMs]; cleared when
         * the healthy streak is reset.
         */
        val qualified: Boolean = false,
    )

    data class Cache(
        val peers: List<Peer> = emptyList(),
        val lastRoundAt: Long? = null,
        val released: Boolean = false,
    )

    data class Config(
        /** N: so many independent cells will be required. */
        val requiredCells: Int = 10,
        /** M: hysteresis threshold once the Droplet was released. */
        val fallbackCells: Int = 8,
        /** Recent fully verified window. */
        val windowMs: Long = 24 * HOUR,
        /** Minimum period between probe rounds. */
        val probeIntervalMs: Long = 6 * HOUR,
        /** Beyond this no-news gap the history is overdue: the closed phone is not treated as healthy. */
        val maxGapMs: Long = 12 * HOUR,
        val maxRttMs: Long = 5_000L,
        /** Failures tolerated before the healthy streak is reset. */
        val graceFailures: Int = 1,
        /** At this many failures a peer that is not a seed is evicted from the cache. */
        val evictAfterFailures: Int = 8,
        val maxPeers: Int = 64,
        val maxPlanned: Int = 16,
        /** Cached timestamps further ahead of now than this mean the system clock is off. */
        val clockSkewMs: Long = 5 * 60 * 1000L,
    )

    enum class Reason { CLOCK_ODD, STALE_PROBES, TOO_FEW_CELLS, ENOUGH_CELLS }

    data class Plan(
        val order: List<Seed>,
        val dropletNeeded: Boolean,
        val reason: Reason,
        val healthyNow: Int,
        val qualified: Int,
        val required: Int,
    )

    /**
     * The result of one real probe: [cardId] and [cardPublicKey] are what the
     * card reported.
     */
    data class Probe(
        val id: String,
        val reachable: Boolean,
        val healthOk: Boolean = false,
        val cardId: String? = null,
        val cardPublicKey: String? = null,
        val rttMs: Long = 0L,
    )

    /**
     * Is the observed system clock suspiciously odd?
     *
     * Any cached timestamp further in the future than the skew allows is a sign.
     */
    fun clockOdd(cache: Cache, now: Long, config: Config = Config()): Boolean {
        val future = now + config.clockSkewMs
        /**
         * Only timestamps ahead of now are checked. Old ones never mark the clock odd.
         */
        if (cache.lastRoundAt != null && cache.lastRoundAt > future) return true
        return cache.peers.any { peer ->
            listOfNotNull(peer.lastHealthyAt, peer.healthySince, peer.lastProbeAt).any { it > future }
        }
    }

    /**
     * Is there a reason to go for a probe round now?
     *
     * This is not "whether the seed is healthy": this only governs the
     * schedule of health checks.  An odd clock always makes a round due.
     */
    fun isDue(cache: Cache, now: Long, config: Config = Config()): Boolean {
        // A cache that has never run a round is always due.
        val last = cache.lastRoundAt ?: return true
        return clockOdd(cache, now, config) || now - last >= config.probeIntervalMs
    }

    /**
     * What does one tunnel observation weigh.
     *
     * The id from the card must exactly match the peer id, the card must report
     * a public key that matches any pinned key (cut to [MAX_KEY_CHARS], as it is
     * pinned), and the RTT must be within [Config.maxRttMs].
     */
    fun isHealthy(peer: Peer, probe: Probe, config: Config = Config()): Boolean =
        probe.reachable && probe.healthOk &&
            probe.cardId == peer.id &&
            !probe.cardPublicKey.isNullOrEmpty() &&
            (peer.publicKey == null || probe.cardPublicKey.take(MAX_KEY_CHARS) == peer.publicKey) &&
            probe.rttMs in 0..config.maxRttMs

    /**
     * Applies the results of a real health check round ([probes]) to the cache.
     *
     * Peers whose ids are in [seeds] are never evicted, however long their
     * history has been red.
     */
    fun apply(
        cache: Cache,
        probes: List<Probe>,
        now: Long,
        seeds: List<Seed> = SEEDS,
        config: Config = Config(),
    ): Cache {
        val odd = clockOdd(cache, now, config)
        // If one id has several probes, the last one is used.
        val reply = probes.associateBy { it.id }
        val trustedSeeds = seeds.map { it.id }.toSet()

        val updated = cache.peers.mapNotNull { raw ->
            // An odd clock resets the accumulated history: not a single
            // healthy minute measured under the wrong clock should be counted.
            val peer = if (odd) raw.copy(lastHealthyAt = null, healthySince = null, lastProbeAt = null, qualified = false) else raw
            // A peer missing from this round keeps its state. Probes for ids not in the cache are
            // ignored, because only learn() adds peers.
            val probe = reply[peer.id] ?: return@mapNotNull peer
            if (isHealthy(peer, probe, config)) {
                // A new run starts from the first success after the hole is
                // larger than maxGapMs. Continuous success within the same
                // interval does not change the start of the streak.
                val streakStart = if (peer.healthySince != null && peer.lastHealthyAt != null &&
                    now - peer.lastHealthyAt <= config.maxGapMs
                ) {
                    peer.healthySince
                } else {
                    now
                }
                // The card key cannot be null here because isHealthy required it to be non-empty.
                // It is cut to MAX_KEY_CHARS so that decode accepts it again, and later card keys are
                // cut the same way before they are compared. Only the first healthy probe pins the key.
                val key = peer.publicKey ?: probe.cardPublicKey!!.take(200)
                // Once qualified, a healthy peer stays qualified while its streak continues.
                peer.copy(
                    publicKey = key,
                    lastHealthyAt = now,
                    healthySince = streakStart,
                    rttMs = probe.rttMs,
                    consecutiveFailures = 0,
                    lastProbeAt = now,
                    qualified = (peer.qualified && streakStart == peer.healthySince) || now - streakStart >= config.windowMs,
                )
            } else {
                val failures = peer.consecutiveFailures + 1
                val hardFault = probe.reachable && (
                    (probe.cardId != null && probe.cardId != peer.id) ||
                        (peer.publicKey != null && probe.cardPublicKey != null && probe.cardPublicKey.take(MAX_KEY_CHARS) != peer.publicKey)
                    )
                // Failures within the grace keep the streak, while an
                // identity mismatch resets it at once.
                val resetStreak = hardFault || failures > config.graceFailures
                // Eviction is judged on the count before the hard-fault bump. The bumped count
                // only matters from the next round on.
                if (failures >= config.evictAfterFailures && peer.id !in trustedSeeds) {
                    null // evicted
                } else {
                    var out = peer.copy(
                        healthySince = if (resetStreak) null else peer.healthySince,
                        consecutiveFailures = failures,
                        lastProbeAt = now,
                        qualified = if (resetStreak) false else peer.qualified,
                    )
                    if (hardFault) {
                        // An identity mismatch pushes the failure count past the grace, so plan()
                        // stops treating the peer as qualified until a healthy probe resets the
                        // count. For example, with graceFailures = 1, a first failure that is a
                        // hard fault is stored as 2.
                        out = out.copy(consecutiveFailures = maxOf(failures, config.graceFailures + 1))
                    }
                    out
                }
            }
        }

        // `released` must not survive a clock anomaly.
        val withObservations = Cache(
            peers = updated,
            lastRoundAt = now,
            released = cache.released && !odd,
        )
        // The Droplet counts as released when the fresh plan no longer needs it.
        val released = !plan(withObservations, now, seeds, config).dropletNeeded
        return withObservations.copy(released = released)
    }

    private fun hostOf(url: String): String? =
        RelayHosts.canonicalHost(CellTunnelPlan.origin(url)?.second)

    fun plan(
        cache: Cache,
        now: Long,
        seeds: List<Seed> = SEEDS,
        config: Config = Config(),
    ): Plan {
        val dropletIds = seeds.filter { it.droplet }.map { it.id }.toSet()
        val dropletHosts = seeds.filter { it.droplet }.mapNotNull { hostOf(it.url) }.toSet()
        val skewed = clockOdd(cache, now, config)

        // A peer is independent when it is neither a droplet nor on a droplet's host.
        fun isIndependent(p: Peer): Boolean {
            if (p.id in dropletIds) return false
            // A peer whose URL yields no host is never counted as independent.
            val host = hostOf(p.url) ?: return false
            return host !in dropletHosts
        }
        val independent = cache.peers.filter { isIndependent(it) }

        fun recent(p: Peer) = p.lastHealthyAt != null &&
            now - p.lastHealthyAt in 0..config.maxGapMs
        fun qualifiedNow(p: Peer) = !skewed && p.qualified && p.healthySince != null &&
            recent(p) && p.consecutiveFailures <= config.graceFailures
        // Stricter than qualifiedNow: any failure since the last success excludes the peer.
        fun healthyNow(p: Peer) = !skewed && recent(p) && p.consecutiveFailures == 0

        // The number of independent cells is counted by the distinct origin –
        // a set of multiple links should not be transformed into many cells.
        fun countDistinct(pred: (Peer) -> Boolean): Int {
            val hosts = mutableSetOf<String>()
            val ids = mutableSetOf<String>()
            for (p in independent) {
                if (!pred(p)) continue
                val host = hostOf(p.url) ?: continue
                // One host counts once, and one id counts once. The result is the number of
                // distinct hosts among peers that pass the predicate.
                if (host in hosts || p.id in ids) continue
                hosts.add(host); ids.add(p.id)
            }
            return hosts.size
        }

        val qualified = countDistinct(::qualifiedNow)
        val healthy = countDistinct(::healthyNow)

        val reason = when {
            skewed -> Reason.CLOCK_ODD
            // A lastRoundAt even slightly ahead of now, within the skew, gives a negative gap and
            // counts as stale.
            cache.lastRoundAt == null || now - cache.lastRoundAt !in 0..config.maxGapMs ->
                Reason.STALE_PROBES
            // Hysteresis with the defaults: while not released, 10 qualified cells are needed.
            // Once released, 9 keeps it released and 8 revives the Droplet.
            qualified < config.requiredCells &&
                (!cache.released || qualified <= config.fallbackCells) -> Reason.TOO_FEW_CELLS
            else -> Reason.ENOUGH_CELLS
        }
        val revive = reason != Reason.ENOUGH_CELLS

        // Order: what is healthy now first, then by RTT, then by most recent
        // health, and then by id: the order does not depend on the insertion
        // sequence of the cache or the probes, and it is stable.
        val candidates = cache.peers.sortedWith(
            compareByDescending<Peer> { healthyNow(it) }
                .thenBy { it.rttMs ?: Long.MAX_VALUE }
                .thenByDescending { it.lastHealthyAt ?: Long.MIN_VALUE }
                .thenBy { it.id },
        )

        val order = LinkedHashMap<String, Seed>()
        fun add(seed: Seed) {
            // The first insertion wins and the list stops at maxPlanned. In the revive path the
            // Droplet seeds are added first, so the cap never drops them.
            if (seed.id !in order && order.size < config.maxPlanned) order[seed.id] = seed
        }

        if (revive) {
            // The Droplet goes first, then the known peers, then the remaining seeds.
            seeds.filter { it.droplet }.forEach(::add)
            candidates.forEach { peer ->
                add(Seed(peer.id, peer.url, peer.id in dropletIds))
            }
            seeds.forEach(::add)
        } else {
            // With enough verified separate cells, the Droplet remains silent:
            // first the cells that are fully qualified at this moment, then
            // the ones that are healthy now without full credit, and only
            // then the seeds.
            candidates.filter { isIndependent(it) && qualifiedNow(it) }
                .forEach { add(Seed(it.id, it.url)) }
            candidates.filter { isIndependent(it) && healthyNow(it) }
                .forEach { add(Seed(it.id, it.url)) }
            // Droplet seeds and seeds sharing a Droplet host are left out. With the default SEEDS
            // this adds nothing.
            seeds.filter { it.id !in dropletIds && hostOf(it.url) !in dropletHosts }.forEach(::add)
        }

        return Plan(
            order = order.values.toList(),
            dropletNeeded = revive,
            reason = reason,
            healthyNow = healthy,
            qualified = qualified,
            required = config.requiredCells,
        )
    }

    /** Serialises the cache to JSON. */
    fun encode(cache: Cache): String {
        val root = JSONObject()
        root.put("v", 1)
        cache.lastRoundAt?.let { root.put("lastRoundAt", it) }
        if (cache.released) root.put("released", true)
        val peers = JSONArray()
        cache.peers.forEach { peer ->
            val entry = JSONObject()
            entry.put("id", peer.id)
            entry.put("url", peer.url)
            peer.publicKey?.let { entry.put("publicKey", it) }
            peer.lastHealthyAt?.let { entry.put("lastHealthyAt", it) }
            peer.healthySince?.let { entry.put("healthySince", it) }
            peer.rttMs?.let { entry.put("rttMs", it) }
            entry.put("consecutiveFailures", peer.consecutiveFailures)
            peer.lastProbeAt?.let { entry.put("lastProbeAt", it) }
            entry.put("qualified", peer.qualified)
            peers.put(entry)
        }
        root.put("peers", peers)
        return root.toString()
    }

    /**
     * Decodes the cache, trusting nothing blindly: the size is limited, the id
     * matches the format, the URL is its own origin, there is only one entry
     * for each id, and non-numeric / negative times are not accepted. Invalid
     * entries are excluded.
     */
    fun decode(json: String?, config: Config = Config()): Cache {
        if (json == null || json.length > MAX_JSON_CHARS) return Cache()
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return Cache()
        // Only the integer 1 matches. A value of 1.0 or "1" discards the whole cache.
        if (root.opt("v") != 1) return Cache()
        val lastRoundAt = readNonNegativeLong(root, "lastRoundAt")
        if (lastRoundAt == null && root.has("lastRoundAt")) return Cache()
        val arr = root.optJSONArray("peers") ?: return Cache()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<Peer>()
        // Only the first maxPeers array slots are read. Invalid ones among them still use up room.
        for (i in 0 until minOf(arr.length(), config.maxPeers)) {
            val entry = arr.optJSONObject(i) ?: continue
            val id = entry.opt("id") as? String ?: continue
            // Only a valid entry claims its id, because seen is filled at the end. An earlier
            // broken duplicate does not block a later good one.
            if (!ID.matches(id) || id in seen) continue

            val url = CellTunnelPlan.origin(entry.opt("url") as? String)?.first ?: continue
            // A URL carrying a path or other extras is rejected rather than trimmed to its origin.
            if (url != entry.opt("url")) continue
            val publicKey = entry.opt("publicKey")
                .let { it == null || it is String && it.isNotEmpty() && it.length <= MAX_KEY_CHARS }
            // A count that does not fit in an Int, or is not an integer at all, drops the entry.
            val failures = entry.opt("consecutiveFailures") as? Int ?: continue
            if (failures < 0 || !publicKey) continue
            if (listOf("lastHealthyAt", "healthySince", "rttMs", "lastProbeAt").any {
                    entry.has(it) && readNonNegativeLong(entry, it) == null
                }
            ) continue
            val qualified = entry.opt("qualified") as? Boolean ?: continue

            seen.add(id)
            out.add(Peer(
                id = id,
                url = url,
                publicKey = entry.opt("publicKey") as? String,
                lastHealthyAt = readNonNegativeLong(entry, "lastHealthyAt"),
                healthySince = readNonNegativeLong(entry, "healthySince"),
                rttMs = readNonNegativeLong(entry, "rttMs"),
                consecutiveFailures = failures,
                lastProbeAt = readNonNegativeLong(entry, "lastProbeAt"),
                qualified = qualified,
            ))
        }
        // optBoolean also accepts the string "true", so the strict equality check makes sure only
        // a JSON boolean true restores the released state.
        return Cache(peers = out, lastRoundAt = lastRoundAt, released = root.optBoolean("released", false) && root.opt("released") == true)
    }

    /** Non-numeric and negative values are excluded, not treated as 0. */
    private fun readNonNegativeLong(o: JSONObject, key: String): Long? {
        val value = o.opt(key)
        return when (value) {
            is Int -> value.toLong().takeIf { it >= 0 }
            is Long -> value.takeIf { it >= 0 }
            else -> null
        }
    }

    private val ID = Regex("^[a-z0-9-]{3,40}$")

    private const val MAX_JSON_CHARS = 64 * 1024
    private const val MAX_KEY_CHARS = 200

    /**
     * Adds newly listed peers with a valid id and URL origin to the cache.
     * Known ids are left untouched, so an existing snapshot is never
     * overwritten.
     */
    fun learn(
        cache: Cache,
        listed: List<Pair<String, String>>,
        seeds: List<Seed> = SEEDS,
        config: Config = Config(),
    ): Cache {
        val knownIds = cache.peers.map { it.id }.toMutableSet()
        val added = mutableListOf<Peer>()
        for ((id, rawKey) in listed) {
            if (!ID.matches(id) || id in knownIds) continue
            // Only the origin of the listed URL is stored.
            val (url, _) = CellTunnelPlan.origin(rawKey) ?: continue
            knownIds.add(id)
            added.add(Peer(id, url))
        }
        return cache.copy(peers = cap(cache.peers + added, seeds, config))
    }

    /**
     * The cache has a hard upper limit. During eviction the seeds are kept
     * first, and then the most recently healthy identities. The original
     * cache order is maintained by the remaining peers.
     */
    private fun cap(peers: List<Peer>, seeds: List<Seed>, config: Config): List<Peer> {
        if (peers.size <= config.maxPeers) return peers
        val trustedSeeds = seeds.map { it.id }.toSet()
        // sortedWith is stable, so ties keep their original cache order. Newly learned peers that
        // were never healthy are the first to go when the cache is full.
        val keep = peers
            .sortedWith(
                compareByDescending<Peer> { it.id in trustedSeeds }
                    .thenByDescending { it.lastHealthyAt ?: Long.MIN_VALUE },
            )
            .take(config.maxPeers)
            .map { it.id }
            .toSet()
        // Ids are unique in the cache, so exactly maxPeers entries remain.
        return peers.filter { it.id in keep }
    }
}
