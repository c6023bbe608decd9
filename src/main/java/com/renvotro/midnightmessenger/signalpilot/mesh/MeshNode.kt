package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * The mesh router. Stateful, reactive, and free of any platform dependency: links
 * push frames in; the node pushes frames out through [MeshNodeOutput].
 *
 * Each node keeps a small store of sealed envelopes carried for neighbours, plus the
 * client's own. It announces what it holds with an inventory and fetches what it
 * wants. An envelope whose hint matches one of our own keys is delivered, never
 * forwarded.
 *
 * A v2 node additionally keeps a Bloom filter of ids it has seen, offers envelopes
 * by class with a copy budget that depends on the density of neighbours heard,
 * admits over-quota envelopes only with a proof-of-work stamp, and spreads vaccines
 * that purge delivered envelopes. Classic neighbours keep the classic protocol.
 *
 * Everything is bounded: count and bytes in every store, a per-neighbour count and byte
 * fair share, a deposit-rate limit, and an expiry clamp. Dedup memory is fixed too.
 */
class MeshNode(
    private val output: MeshNodeOutput,
    hintKeys: List<ByteArray>,
    private val limits: Limits = Limits(),
    private val random: MeshRandom = SecureMeshRandom(),
) {
    data class Limits(
        val maxEnvelopes: Int = 4_000,
        val maxBytes: Int = 32 * 1024 * 1024,
        /** One neighbour may not occupy more than this share of the store. */
        val maxPerNeighbour: Int = 600,
        val maxBytesPerNeighbour: Int = 8 * 1024 * 1024,
        /** Deposits from one link beyond this per minute are refused. */
        val maxEnvelopesPerMinute: Int = 240,
        val maxBytesPerMinute: Int = 2 * 1024 * 1024,
        /** The per-minute deposit ceilings for links of rank above zero. */
        val fastEnvelopesPerMinute: Int = 4_000,
        val fastBytesPerMinute: Int = 48 * 1024 * 1024,
        val maxCarryMs: Long = 3 * 24 * 60 * 60 * 1000L,
        val rememberIds: Int = 8_192,
        val maxWantsPerInventory: Int = 256,
        val ephemeralRotationMs: Long = 15 * 60 * 1000L,
        /**
         * Spray: a carried classic envelope already given to this many neighbours is
         * not advertised to another; neighbours that already got it may still fetch it.
         */
        val sprayCopies: Int = 6,
        /** Newest protocol we speak. */
        val maxVersion: Int = 2,
        val vaccines: Boolean = true,
        /** Admission stamp difficulty; 0 disables. */
        val powDifficulty: Int = 17,
        /** Our own originals get a stamp when a neighbour asks for one. */
        val stampOwn: Boolean = true,
        /** Size in bits of each generation of the seen-ids Bloom filter. */
        val seenBloomBits: Int = 655_360,
        val seenBloomCapacity: Int = 65_536,
        /** Two-generation rotation: an id leaves the filter within two of these. */
        val seenRotateMs: Long = 6 * 60 * 60 * 1000L,
        /** Neighbours heard within this window count toward the density. */
        val densityWindowMs: Long = 5 * 60 * 1000L,
        /** A fresh own twin waits a random moment up to this before it is offered. */
        val ownDelayMaxMs: Long = 20_000L,
        /** A vaccine is injected a random moment in this range after [vaccinate]. */
        val vaccineDelayMinMs: Long = 60_000L,
        val vaccineDelayMaxMs: Long = 15 * 60 * 1000L,
        val maxVaccines: Int = 4_096,
        val vaccineKeepMs: Long = 3 * 24 * 60 * 60 * 1000L,
        /** Stamped envelopes are still admitted up to this many times the quota. */
        val stampedQuotaFactor: Int = 2,
        /** How many delivered v2 ids are remembered. */
        val maxDelivered: Int = 4_096,
        /** Override of copies-by-density for tests; null keeps the doubling schedule. */
        val copiesByDensity: List<Int>? = null,
    ) {
        companion object {
            /** The chat app's limits: v2 only in protest mode. */
            fun app(protest: Boolean) = Limits(maxVersion = if (protest) 2 else 1)
        }
    }

    /** A sealed envelope as a node stores and forwards it. */
    private class Held(
        var envelope: MeshEnvelope,
        /** Who gave it to us: never sent straight back to them. Null for our own. */
        val fromNeighbour: String?,
        val own: Boolean,
        val keepUntil: Long,
        /** The link it arrived on: counted toward that link's quota. */
        val fromLink: String? = null,
    ) {
        /**
         * Keyed by neighbour identity, or by link id before the neighbour is known.
         */
        val sprayedTo = HashSet<String>()
        /** The copy budget this node still holds. */
        var copies: Int = envelope.copies
        /** Earliest moment an own envelope may be offered. */
        var availableAt: Long = 0L
        /** The v2 twin of one of our classic originals. */
        var twin: Boolean = false

        val isMedia: Boolean get() = envelope.kind == 3
    }

    /** A vaccine's secret and how much more of it this node will inject. */
    private class Vax(
        val secret: ByteArray,
        var copies: Int,
        val until: Long,
        /** Confirmed against an envelope or a delivery, not only heard from a link. */
        var verified: Boolean,
    )

    /** What is known about one link: the connection view, by anonymous identity. */
    private class Link(
        val id: String,
        val rank: Int,
    ) {
        var neighbour: String? = null
        var version: Int = 1
        var helloDone: Boolean = false
        var theirPressure: Int = 0
        var theirBloom: MeshBloom? = null
        /** The neighbour's own capabilities, learned from their hello. */
        var theirCaps: Int = 0
        /** The last full offer was cut at the cap. */
        var moreToOffer: Boolean = false
        /** We sent the one pressure frame this connection. */
        var pressureSent: Boolean = false
        val vaccinesSent = HashSet<String>()

        /**
         * Until the hello is done a link is treated as classic, whatever version it claims.
         */
        val isV2: Boolean get() = version >= 2 && helloDone
        val known = HashSet<String>()
        var windowStart = 0L
        var windowEnvelopes = 0
        var windowBytes = 0
        val offered = HashSet<String>()
    }

    /** Two generations of Bloom filters over the v2 ids seen, rotated by count or age. */
    private inner class SeenBloom {
        /**
         * Each generation holds seenBloomBits / 8 bytes, 81920 with defaults.
         */
        private var cur = MeshBloom(ByteArray(limits.seenBloomBits / 8), 7)
        private var old = MeshBloom(ByteArray(limits.seenBloomBits / 8), 7)
        private var count = 0
        /**
         * The sentinel means no id was added yet; the first add starts the age clock.
         */
        private var since = Long.MIN_VALUE

        fun add(id: ByteArray, now: Long) {
            if (since == Long.MIN_VALUE) since = now
            // A rotation is triggered by either count or age. Clearing the old generation and
            // making it current means an id survives at least one and at most two generations.
            if (count >= limits.seenBloomCapacity || now - since >= limits.seenRotateMs) {
                // The old generation is cleared and becomes the current one.
                old.clear()
                val cleared = old
                old = cur
                cur = cleared
                count = 0
                since = now
            }
            cur.add(id)
            count++
        }

        fun mightContain(id: ByteArray): Boolean = cur.mightContain(id) || old.mightContain(id)
    }

    private val held = LinkedHashMap<String, Held>()
    private var heldBytes = 0L
    private var mediaCount = 0
    private var mediaBytes = 0L
    /**
     * An insertion-ordered map with eviction, so the oldest remembered id is forgotten once more
     * than rememberIds are kept. Marking an id again does not move it.
     */
    private val seen = object : LinkedHashMap<String, Boolean>(256, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) =
            size > limits.rememberIds
    }
    private val links = LinkedHashMap<String, Link>()
    private var ephemeral = ByteArray(8)
    private var ephemeralAt = Long.MIN_VALUE
    private var hintKeys: List<ByteArray> = hintKeys

    private val perSession = HashMap<String, Int>()
    private val seenBloom: SeenBloom by lazy { SeenBloom() }
    private val heard = LinkedHashMap<String, Long>()
    private val vaccines = LinkedHashMap<String, Vax>()
    /** Scheduled vaccine injections: id hex, secret, due at. */
    private val pendingVaccines = ArrayList<Triple<String, ByteArray, Long>>()
    /** Ids whose payload arrived: bytes kept only to verify vaccine secrets. */
    private val deliveredV2 = object : LinkedHashMap<String, ByteArray>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) =
            size > limits.maxDelivered
    }
    /** Our own twins already vaccinated: no new twin is made for them. */
    private val ownVaccinated = HashSet<String>()
    /** Own twins waiting for their available moment, by id hex. */
    private val pendingOwn = ArrayList<String>()

    private var ownSent = 0

    private var delivered = 0
    private var forwarded = 0
    private var refused = 0
    private var vaccinatedCount = 0
    private val v2 get() = limits.maxVersion >= 2

    /** Replace the hints we recognise. */
    fun setHintKeys(keys: List<ByteArray>) {
        // The keys are copied, so later changes to the caller's arrays do not alter matching.
        hintKeys = keys.map { it.copyOf() }
    }

    fun stats(): MeshStats {
        val carried = held.values.count { !it.own }
        val ourOwn = held.values.count { it.own && !it.twin }
        val carriedBytes = held.values.filter { !it.own }.sumOf { it.envelope.size }
        return MeshStats(
            links = links.size,
            carrying = carried,
            own = ourOwn,
            carriedBytes = carriedBytes,
            delivered = delivered,
            forwarded = forwarded,
            refused = refused,
            ownSent = ownSent,
            vaccinated = vaccinatedCount,
            vaccines = vaccines.size,
            v2Links = links.values.count { it.isV2 },
        )
    }

    fun holds(idHex: String): Boolean = held.containsKey(idHex)

    /** Anonymous identity that rotates every [Limits.ephemeralRotationMs]. */
    fun ephemeral(now: Long): ByteArray {
        // The explicit check on Long.MIN_VALUE is needed because now minus Long.MIN_VALUE
        // overflows to a negative number for any positive now. Without it the first call would
        // never generate an identity.
        if (now - ephemeralAt >= limits.ephemeralRotationMs || ephemeralAt == Long.MIN_VALUE) {
            random.nextBytes(ephemeral)
            ephemeralAt = now
        }
        // A copy is returned, so callers cannot change the identity we announce.
        return ephemeral.copyOf()
    }

    /**
     * The density bucket now, from neighbours whose hello was heard within
     * [Limits.densityWindowMs].
     */
    fun density(now: Long): Int {
        val cutoff = now - limits.densityWindowMs
        val it = heard.entries.iterator()
        // Entries are in order of last hello, so pruning stops at the first one still inside the
        // window. Anything after it is newer.
        while (it.hasNext() && it.next().value < cutoff) it.remove()
        return MeshWire.densityBucket(heard.size)
    }

    private fun copiesNow(now: Long): Int {
        val d = density(now)
        // An override value is clamped to 1..64.
        return limits.copiesByDensity?.get(d)?.coerceIn(1, 64) ?: MeshWire.copiesFor(d)
    }

    /** Account a held envelope; everything that changes the store goes through here. */
    private fun addHeld(id: String, h: Held) {
        held[id] = h
        heldBytes += h.envelope.size
        if (h.isMedia) {
            mediaCount++
            mediaBytes += h.envelope.size
        }
        // Only envelopes that recorded a link are counted toward that link's quota.
        h.fromLink?.let { perSession[it] = (perSession[it] ?: 0) + 1 }
    }

    private fun removeHeld(id: String): Held? {
        val h = held.remove(id) ?: return null
        forget(h)
        return h
    }

    private fun forget(h: Held) {
        heldBytes -= h.envelope.size
        if (h.isMedia) {
            mediaCount--
            mediaBytes -= h.envelope.size
        }
        h.fromLink?.let { link ->
            val n = (perSession[link] ?: 1) - 1
            if (n <= 0) perSession.remove(link) else perSession[link] = n
        }
    }

    /**
     * Removal goes through the iterator so forget() can keep every counter in step.
     */
    private fun removeHeldWhere(predicate: (String, Held) -> Boolean) {
        val it = held.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (predicate(e.key, e.value)) {
                it.remove()
                forget(e.value)
            }
        }
    }

    /**
     * Replace our own outbound set (the client recomputes it whenever its outbox or its
     * neighbourhood changes). Expired and removed own-envelopes drop out; new ones start
     * spraying to connected neighbours immediately.
     */
    fun setOwn(envelopes: List<MeshEnvelope>, now: Long, vaccineHashes: Map<String, ByteArray> = emptyMap()) {
        // Own envelopes are keyed by hex id. freshV2 holds the twin ids of the classic originals,
        // so a twin survives the drop below while its original stays.
        val fresh = envelopes.filter { it.expiresAt > now }.associateBy { it.idHex }
        val freshV2 = if (v2) {
            fresh.filterValues { !it.isV2 }.mapKeys { (_, e) ->
                MeshEnvelope.v2IdFor(e, vaccineHashes[e.idHex])
            }.keys
        } else emptySet()
        // Drop own envelopes that left the set.
        removeHeldWhere { id, h -> h.own && id !in fresh && id !in freshV2 }
        val newClassic = ArrayList<ByteArray>()
        val newV2 = ArrayList<Held>()
        for ((id, envelope) in fresh) {
            val h = held[id]
            // An id we carry for someone else is replaced by our own copy. removeHeld first
            // releases its accounting.
            if (h == null || !h.own) {
                removeHeld(id)
                val created = Held(envelope, fromNeighbour = null, own = true, keepUntil = envelope.expiresAt)
                addHeld(id, created)
                if (!envelope.isV2) {
                    // A classic original is marked seen so an inventory echoing it back does not
                    // make us want it.
                    seen[id] = true
                    newClassic.add(envelope.id)
                } else {
                    created.availableAt = now
                    newV2.add(created)
                    // Mark our own as seen, so an echo from a neighbour is not carried again.
                    if (v2) seenBloom.add(envelope.id, now)
                }
            }
            // A classic original gets its v2 twin, scheduled at a random moment
            // inside the delay window.
            if (v2 && !envelope.isV2) {
                val v2id = MeshEnvelope.v2IdFor(envelope, vaccineHashes[id])
                // A twin is not recreated once we hold one or once it has been vaccinated.
                val already = held[v2id]?.own == true || v2id in ownVaccinated
                if (!already) {
                    val secret = vaccineHashes[id]
                    val twin = MeshEnvelope.v2Twin(
                        envelope, copiesNow(now), 1 + random.nextInt(16),
                        if (limits.vaccines) secret else null,
                    )
                    // One surviving twin (ours), never a pair.
                    removeHeld(v2id)
                    val t = Held(twin, fromNeighbour = null, own = true, keepUntil = twin.expiresAt)
                    // The delay is uniform from 0 to ownDelayMaxMs inclusive, so 0 to 20000 ms
                    // with defaults.
                    t.availableAt = now + random.nextInt(limits.ownDelayMaxMs.toInt() + 1)
                    t.twin = true
                    addHeld(v2id, t)
                    seenBloom.add(twin.id, now)
                    pendingOwn.add(v2id)
                }
            }
        }
        // Advertise new classic originals (a v1 node to all links; a v2 node only to
        // classic links past hello); fresh v2 ones are offered to v2 links.
        if (newClassic.isNotEmpty()) {
            // On a v2 node, links still before hello are skipped; hello() announces to them later.
            links.values.filter { !v2 || (it.helloDone && it.version == 1) }
                .forEach { announce(it, newClassic) }
        }
        if (newV2.isNotEmpty()) offerToV2Links(now, exceptLink = null, newV2)
    }

    fun linkUp(link: String, now: Long, rank: Int = 0) {
        if (links.containsKey(link)) return
        val l = Link(link, rank)
        links[link] = l
        // A v1 node says hello and announces at once; a v2 node waits for their hello.
        if (!v2) {
            output.send(link, MeshFrame.encode(MeshFrame.Hello(version = 1, ephemeral = ephemeral(now))))
            announce(l, forwardable(l, now).map { it.envelope.id })
            return
        }
        // Bit 1 advertises vaccines and is the bit sprayVaccines and sendVaccine test. Bit 2 is
        // always set.
        val caps = (if (limits.vaccines) 1 else 0) or 2
        output.send(
            link,
            MeshFrame.encode(
                MeshFrame.Hello(2, ephemeral(now), density(now), caps),
            ),
        )
    }

    fun linkDown(link: String) {
        links.remove(link)
    }

    fun onFrame(link: String, bytes: ByteArray, now: Long) {
        // Frames for a link not in links, including one already dropped, are ignored.
        val l = links[link] ?: return // frames for an unknown link are dropped
        val frame = try {
            MeshFrame.decode(bytes)
        } catch (e: MeshFormatException) {
            refused++
            drop(link) // a format violation is worth a disconnect; content rejections are not
            return
        }
        when (frame) {
            is MeshFrame.Hello -> hello(l, frame, now)
            is MeshFrame.Inventory -> {
                // Ids the link advertises are remembered so we never announce them back.
                frame.ids.forEach { l.known.add(MeshWire.hex(it)) }
                val wants = frame.ids.map { MeshWire.hex(it) }
                    .filter { it !in seen && it !in held }
                    .take(limits.maxWantsPerInventory)
                if (wants.isNotEmpty()) {
                    output.send(link, MeshFrame.encode(MeshFrame.Want(wants.map { MeshWire.unhex(it) })))
                }
            }
            is MeshFrame.Want -> {
                for (id in frame.ids) {
                    val idHex = MeshWire.hex(id)
                    val h = held[idHex] ?: continue
                    if (h.envelope.isV2) {
                        // A v2 envelope goes only to a link that has finished a v2 hello.
                        if (l.isV2) sendV2(l, idHex, h, now)
                    } else if (canSend(h, l, now)) {
                        // Carries are sent with one more hop. Our own originals leave with the hop
                        // count they have.
                        val out = if (h.own) h.envelope else h.envelope.withHops(h.envelope.hops + 1)
                        output.send(link, MeshFrame.encode(MeshFrame.Envelope(out)))
                        l.known.add(idHex)
                        h.sprayedTo.add(l.neighbour ?: l.id)
                        if (h.own) ownSent++ else forwarded++
                        output.event(MeshEvent.Sent(link, idHex, own = h.own, hops = out.hops, size = out.size))
                    }
                }
                // The last offer was cut at the cap: offer the rest.
                if (l.isV2 && l.moreToOffer) sendOffer(l, now, authoritative = false)
            }
            is MeshFrame.Envelope -> {
                if (!frame.envelope.isV2) {
                    receive(l, frame.envelope, now)
                } else if (l.isV2) {
                    receiveV2(l, frame.envelope, now)
                } else {
                    refused++
                    output.event(MeshEvent.Skipped(link, MeshEvent.Skip.NEWER_ENVELOPE, bytes.size))
                }
            }
            is MeshFrame.Offer -> if (l.isV2) offerReceived(l, frame, now)
            is MeshFrame.Vaccines -> if (l.isV2) vaccinesReceived(l, frame.entries, now)
            is MeshFrame.Pressure -> if (l.isV2) {
                l.theirPressure = frame.difficulty
                output.event(MeshEvent.Pressure(link, frame.difficulty, fromUs = false))
            }
            is MeshFrame.Unknown ->
                output.event(MeshEvent.Skipped(link, MeshEvent.Skip.UNKNOWN_FRAME, frame.bytes.size))
            is MeshFrame.UnsupportedEnvelope -> {
                refused++
                output.event(MeshEvent.Skipped(link, MeshEvent.Skip.NEWER_ENVELOPE, frame.bytes.size))
            }
        }
    }

    /** Expire held envelopes, inject due vaccines and offer own twins whose moment came. */
    fun tick(now: Long) {
        removeHeldWhere { _, h -> h.keepUntil <= now || h.envelope.expiresAt <= now }
        if (!v2) return
        vaccines.entries.removeAll { it.value.until <= now }
        val due = pendingVaccines.filter { it.third <= now }
        var injected = false
        if (due.isNotEmpty()) {
            // The due entries are removed after filtering, so the list is not changed while it is
            // being read.
            pendingVaccines.removeAll { it.third <= now }
            for ((id, secret) in due) {
                putVaccine(id, Vax(secret, copiesNow(now), now + limits.vaccineKeepMs, verified = true))
                injected = true
            }
        }
        if (injected) links.values.toList().forEach { o ->
            if (o.isV2) sprayVaccines(o)
        }
        if (pendingOwn.isNotEmpty()) {
            val ready = ArrayList<Held>()
            val it = pendingOwn.iterator()
            while (it.hasNext()) {
                val h = held[it.next()]
                // A pending twin that vanished or was replaced by a carry leaves the queue without
                // being offered.
                if (h == null || !h.own) {
                    it.remove()
                    continue
                }
                if (h.availableAt <= now) {
                    ready.add(h)
                    it.remove()
                }
            }
            if (ready.isNotEmpty()) offerToV2Links(now, exceptLink = null, ready)
        }
    }

    private fun hello(l: Link, hello: MeshFrame.Hello, now: Long) {
        if (hello.version < 1) {
            drop(l.id)
            return
        }
        // Speak the lower of the two; pre-v2 nodes keep working unchanged.
        l.version = minOf(hello.version, limits.maxVersion)
        val neighbour = MeshWire.hex(hello.ephemeral)
        val ours = MeshWire.hex(ephemeral(now))
        if (neighbour == ours) { // a link to ourselves
            drop(l.id)
            return
        }
        // Two links to one neighbour: the higher rank stays; on equal rank the end
        // whose ephemeral sorts lower drops the new link.
        val existing = links.values.firstOrNull { it !== l && it.neighbour == neighbour }
        if (existing != null) {
            if (existing.rank > l.rank) {
                output.event(MeshEvent.Duplicate(l.id, existing.id))
                drop(l.id)
                return
            }
            if (existing.rank < l.rank) {
                output.event(MeshEvent.Duplicate(existing.id, l.id))
                drop(existing.id)
            } else if (ours < neighbour) {
                output.event(MeshEvent.Duplicate(l.id, existing.id))
                drop(l.id)
                return
            }
        }
        l.neighbour = neighbour
        output.event(MeshEvent.Hello(l.id, neighbour, l.version))
        if (!v2) return
        // A repeated hello updates neighbour and version, but the inventory, offer and vaccines go
        // out only on the first.
        if (l.helloDone) return // a repeated hello does not re-announce
        l.helloDone = true
        // Removing and re-inserting moves this neighbour to the end of the map. This keeps heard
        // ordered by last hello, which the early stop in density() relies on.
        heard.remove(neighbour)
        heard[neighbour] = now
        if (l.version == 1) {
            // A classic neighbour gets the classic inventory only.
            announce(l, forwardable(l, now).map { it.envelope.id })
        } else {
            l.theirCaps = hello.caps
            announce(l, forwardable(l, now).map { it.envelope.id })
            sendOffer(l, now, authoritative = true)
            sprayVaccines(l)
        }
    }

    private fun receive(l: Link, envelope: MeshEnvelope, now: Long) {
        val id = envelope.idHex
        l.known.add(id)
        fun note(outcome: MeshEvent.Outcome) = output.event(
            MeshEvent.Received(l.id, id, envelope.hops, envelope.maxHops, envelope.size, outcome),
        )
        if (id in seen || id in held) return note(MeshEvent.Outcome.ALREADY_SEEN)
        if (envelope.expiresAt <= now || envelope.hops > envelope.maxHops) {
            refused++
            return note(MeshEvent.Outcome.REFUSED)
        }
        if (!withinRate(l, envelope.size, now)) {
            refused++
            return note(MeshEvent.Outcome.REFUSED)
        }
        // The id is marked seen only after the expiry and rate checks. A refusal for rate
        // therefore does not stop a later retry, but a delivered envelope is reported as already
        // seen next time.
        seen[id] = true

        // Intended for us?
        for (key in hintKeys) {
            if (MeshWire.hintMatches(key, envelope)) {
                delivered++
                note(MeshEvent.Outcome.FOR_ME)
                output.deliver(envelope)
                return
            }
        }

        // An envelope at exactly maxHops is still delivered to us above but is not carried
        // further. One past maxHops is refused outright.
        if (envelope.hops >= envelope.maxHops) return note(MeshEvent.Outcome.LAST_HOP)

        val neighbour = l.neighbour ?: l.id
        // The quota is keyed by neighbour identity, not link, so two links to one neighbour share
        // it. Our own envelopes never count.
        val ofNeighbour = held.values.filter { !it.own && it.fromNeighbour == neighbour }
        if (ofNeighbour.size >= limits.maxPerNeighbour ||
            ofNeighbour.sumOf { it.envelope.size } + envelope.size > limits.maxBytesPerNeighbour
        ) {
            refused++
            return note(MeshEvent.Outcome.REFUSED)
        }
        addHeld(
            id,
            Held(
                envelope,
                fromNeighbour = neighbour,
                own = false,
                // Never kept longer than thirty days, nor past the carry limit.
                keepUntil = minOf(envelope.expiresAt, now + 2_592_000_000L, now + limits.maxCarryMs),
            ),
        )
        evictToFit(now)
        if (id !in held) return note(MeshEvent.Outcome.REFUSED) // larger than the whole store
        note(MeshEvent.Outcome.CARRYING)

        // New capacity: tell every other live neighbour we have it.
        links.values.filter { it !== l && (!v2 || it.helloDone) }.forEach { announce(it, listOf(envelope.id)) }
    }

    // --- v2 ---

    private fun receiveV2(l: Link, envelope: MeshEnvelope, now: Long) {
        val id = envelope.idHex
        l.known.add(id)
        // A vaccine we hold for this id: a matching envelope is answered with the
        // vaccine; a mismatch discards an unverified vaccine.
        vaccines[id]?.let { v ->
            if (MeshWire.vaccineMatches(v.secret, envelope.vaccine)) {
                v.verified = true
                receiveV2Note(l, id, envelope, MeshEvent.Outcome.ALREADY_SEEN)
                sendVaccine(l, id, v, targeted = true)
                return
            }
            // An unverified vaccine that fails against a real envelope is dropped. A verified one
            // is kept whatever a link sends.
            if (!v.verified) vaccines.remove(id)
        }
        // A held id adds its copies to what we carry; it is not refused.
        held[id]?.let { h ->
            if (!h.own) h.copies = minOf(64, h.copies + envelope.copies)
            receiveV2Note(l, id, envelope, MeshEvent.Outcome.ALREADY_SEEN)
            return
        }
        if (envelope.expiresAt <= now) {
            refused++
            return receiveV2Note(l, id, envelope, MeshEvent.Outcome.REFUSED)
        }
        if (!withinRate(l, envelope.size, now)) {
            refused++
            return receiveV2Note(l, id, envelope, MeshEvent.Outcome.REFUSED)
        }
        // Ours?
        for (key in hintKeys) {
            if (MeshWire.hintMatches(key, envelope)) {
                // Dedup for deliveries rests on deliveredV2, not on the Bloom filter, because the
                // hint check comes first.
                if (deliveredV2.containsKey(id)) return receiveV2Note(l, id, envelope, MeshEvent.Outcome.ALREADY_SEEN)
                // With no vaccine on the envelope an empty array is stored, which vaccinate()
                // rejects as proof.
                deliveredV2[id] = envelope.vaccine ?: ByteArray(0)
                delivered++
                receiveV2Note(l, id, envelope, MeshEvent.Outcome.FOR_ME)
                output.deliver(envelope)
                return
            }
        }
        // Seen before: refuse without retaining.
        if (seenBloom.mightContain(envelope.id)) {
            return receiveV2Note(l, id, envelope, MeshEvent.Outcome.ALREADY_SEEN)
        }
        // Sixty-four hops is a hard ceiling for v2. The id is still recorded so the envelope is
        // not considered again.
        if (envelope.hops >= 64) {
            seenBloom.add(envelope.id, now)
            return receiveV2Note(l, id, envelope, MeshEvent.Outcome.LAST_HOP)
        }
        // Admission: over the quota only stamped envelopes are taken, up to
        // stampedQuotaFactor times the quota.
        val count = perSession[l.id] ?: 0
        if (count >= limits.maxPerNeighbour) {
            // Tell the link once that stamps are required.
            if (limits.powDifficulty > 0 && !l.pressureSent) {
                l.pressureSent = true
                output.send(l.id, MeshFrame.encode(MeshFrame.Pressure(limits.powDifficulty)))
                output.event(MeshEvent.Pressure(l.id, limits.powDifficulty, fromUs = true))
            }
            // With defaults, a link holding 600 carries needs a valid stamp for each new one. At
            // 1200 (600 times 2) even stamped envelopes are refused.
            if (limits.powDifficulty <= 0 ||
                !MeshWire.powOk(envelope.id, envelope.stamp, limits.powDifficulty) ||
                count >= limits.maxPerNeighbour * limits.stampedQuotaFactor
            ) {
                refused++
                return receiveV2Note(l, id, envelope, MeshEvent.Outcome.REFUSED)
            }
        }
        // The id enters the seen filter only once it passes admission, so a refused envelope can
        // be offered again.
        seenBloom.add(envelope.id, now)
        val from = l.neighbour ?: l.id
        addHeld(id, Held(envelope, fromNeighbour = from, own = false, keepUntil = minOf(envelope.expiresAt, now + limits.maxCarryMs), fromLink = l.id))
        evictToFit(now)
        if (id !in held) return receiveV2Note(l, id, envelope, MeshEvent.Outcome.REFUSED)
        receiveV2Note(l, id, envelope, MeshEvent.Outcome.CARRYING)
        // New capacity: tell every other v2 link.
        offerToV2Links(now, exceptLink = l, only = listOf(held.getValue(id)))
    }

    private fun receiveV2Note(l: Link, id: String, e: MeshEnvelope, outcome: MeshEvent.Outcome) =
        output.event(
            MeshEvent.Received(l.id, id, e.hops, e.maxHops, e.size, outcome, e.copies),
        )

    /** One held envelope's eligibility for one link. */
    private fun canOfferV2(h: Held, l: Link, now: Long): Boolean {
        if (h.keepUntil <= now || h.envelope.expiresAt <= now) return false
        // An own original waits out its moment before leaving.
        if (h.own && h.availableAt > now) return false
        // No media to a rank-zero link at density bucket two.
        if (h.isMedia && l.rank == 0 && density(now) == 2) return false
        if (!h.own) {
            if (h.envelope.hops >= 64) return false
            // Never hand a carry back to the neighbour it came from.
            if (h.fromNeighbour == (l.neighbour ?: l.id)) return false // split horizon
            // A link that asked for stamps gets only stamped carries.
            if (l.theirPressure > 0 && !MeshWire.powOk(h.envelope.id, h.envelope.stamp, l.theirPressure)) return false
        } else if (l.theirPressure > 0 && !limits.stampOwn &&
            !MeshWire.powOk(h.envelope.id, h.envelope.stamp, l.theirPressure)
        ) {
            // An own original we will not stamp does not go to a link that asks for stamps.
            return false
        }
        return true
    }

    /** Build and send one offer: classes in precedence order up to the link's volume cap. */
    private fun sendOffer(l: Link, now: Long, authoritative: Boolean, only: List<Held>? = null) {
        // A rank-zero link gets at most 64 entries per offer.
        val cap = if (l.rank == 0) 64 else Int.MAX_VALUE
        val entries = ArrayList<MeshOffer>()
        var more = false
        fun take(h: Held) {
            entries.add(
                MeshOffer(
                    h.envelope.id, h.envelope.nonce, h.envelope.hint,
                    h.copies.coerceAtLeast(1), h.envelope.cls,
                ),
            )
            l.offered.add(h.envelope.idHex)
        }
        val pool = only ?: held.values
        // Classes are walked 0, 1, 2, so lower classes fill the cap first.
        for (cls in 0..2) for (h in pool) {
            if (!h.envelope.isV2 || h.envelope.cls.toInt() != cls) continue
            if (h.envelope.idHex in l.offered || h.envelope.idHex in l.known) continue
            // The identity check skips an entry that was replaced or removed after the pool was
            // captured.
            if (held[h.envelope.idHex] !== h) continue // vanished since the list was made
            val theirs = l.theirBloom
            if (theirs != null && theirs.mightContain(h.envelope.id)) continue
            if (!canOfferV2(h, l, now)) continue
            if (entries.size >= cap) {
                more = true
                break
            }
            take(h)
        }
        // A partial offer (only set) can raise moreToOffer but never clears it. Only a full offer
        // resets it.
        if (only == null) l.moreToOffer = more else if (more) l.moreToOffer = true
        // The Bloom rides only the authoritative hello summary, never a link offer
        // (EMPTY keeps the wire slot).
        val bloom = if (authoritative) {
            MeshBloom.summary(held.values.filter { it.envelope.isV2 }.map { it.envelope.id })
        } else MeshBloom.EMPTY
        if (entries.isEmpty() && bloom.bits.isEmpty()) return // nothing to say
        // One frame holds 256; the Bloom rides the FIRST frame only.
        var first = true
        // ifEmpty makes a summary with no entries still go out. For example, 300 entries go as 256
        // then 44, with the summary on the first frame only.
        for (chunk in entries.chunked(256).ifEmpty { listOf(emptyList()) }) {
            output.send(l.id, MeshFrame.encode(MeshFrame.Offer(if (first) bloom else MeshBloom.EMPTY, chunk)))
            first = false
        }
    }

    private fun offerToV2Links(now: Long, exceptLink: Link?, only: List<Held>) {
        for (neighbour in links.values.toList()) {
            if (neighbour !== exceptLink && neighbour.isV2) sendOffer(neighbour, now, authoritative = false, only = only)
        }
    }

    private fun offerReceived(l: Link, offer: MeshFrame.Offer, now: Long) {
        // An offer without a summary keeps the last summary the link sent.
        if (offer.bloom.bits.isNotEmpty()) l.theirBloom = offer.bloom
        val wants = ArrayList<ByteArray>()
        val dense = density(now) == 2
        for (e in offer.entries) {
            val id = e.idHex
            l.known.add(id)
            // A vaccine we hold: send it instead of fetching the envelope.
            val vax = vaccines[id]
            if (vax != null && vax.verified) {
                sendVaccine(l, id, vax, targeted = true)
                continue
            }
            // Ids we already hold are never fetched, and at most maxWantsPerInventory are asked
            // for per offer.
            if (wants.size >= limits.maxWantsPerInventory || id in held) continue
            // Ours: want on hint match, whatever the copies.
            if (hintKeys.any { e.hintMatches(it) }) {
                if (id !in deliveredV2) wants.add(e.id)
                continue
            }
            if (e.copies < 2 || seenBloom.mightContain(e.id)) continue // one copy, and it is not for us
            // Class-two content from a rank-zero link waits while density is two.
            if (e.cls.toInt() == 2 && l.rank == 0 && dense) continue
            wants.add(e.id)
        }
        // Answer every non-empty offer, even with an empty want.
        if (offer.entries.isNotEmpty()) output.send(l.id, MeshFrame.encode(MeshFrame.Want(wants)))
    }

    private fun sendV2(l: Link, id: String, h: Held, now: Long) {
        if (!canOfferV2(h, l, now)) return
        // Stamp our own at this link's difficulty when it asks for one.
        if (l.theirPressure > 0 && !MeshWire.powOk(h.envelope.id, h.envelope.stamp, l.theirPressure)) {
            if (!h.own || !limits.stampOwn) return
            // The stamped envelope replaces the held one, so later sends reuse the stamp.
            h.envelope = h.envelope.withStamp(MeshWire.findStamp(h.envelope.id, l.theirPressure))
        }
        // With six copies, a carry gives 3 and keeps 3, while an own envelope gives a random 1 to
        // 3. With seven, a carry gives 3 and keeps 4. Below two copies the single copy is sent and
        // still kept.
        val give = when {
            h.copies < 2 -> 1
            h.own -> random.nextInt(h.copies / 2) + 1 // a jittered half
            else -> h.copies / 2
        }
        // The copy count only drops when there was something to split, so a held envelope never
        // reaches zero copies here.
        if (h.copies >= 2) h.copies -= give
        val hops = if (h.own) h.envelope.hops else h.envelope.hops + 1
        val out = h.envelope.withHops(hops).withCopies(give)
        output.send(l.id, MeshFrame.encode(MeshFrame.Envelope(out)))
        l.known.add(id)
        h.sprayedTo.add(l.neighbour ?: l.id)
        if (h.own) ownSent++ else forwarded++
        output.event(MeshEvent.Sent(l.id, id, own = h.own, hops = out.hops, size = out.size, copies = give))
    }

    /** Record (newest last) and trim to the bound: one policy for learned secrets too. */
    private fun putVaccine(id: String, v: Vax) {
        vaccines.remove(id)
        vaccines[id] = v
        // Re-putting an id moves it to the end, so trimming drops the entry recorded longest ago.
        while (vaccines.size > limits.maxVaccines) vaccines.remove(vaccines.keys.first())
    }

    /**
     * Schedule a vaccine for an envelope we delivered, if [secret] matches it.
     * Returns false on a v1 node, with vaccines off, or when the secret does not match.
     */
    fun vaccinate(idHex: String, secret: ByteArray, now: Long): Boolean {
        if (!v2 || !limits.vaccines) return false
        // Only ids we actually delivered.
        val proof = deliveredV2[idHex] ?: return false
        // Only a secret that matches what we received.
        if (proof.isEmpty() || !MeshWire.vaccineMatches(secret, proof)) return false
        // Scheduling is idempotent; an id already held or pending is not scheduled twice.
        if (idHex in vaccines) return true
        if (pendingVaccines.any { it.first == idHex }) return true
        // Inject at a random moment inside the delay window.
        val when0 = now + limits.vaccineDelayMinMs +
            random.nextInt((limits.vaccineDelayMaxMs - limits.vaccineDelayMinMs).toInt() + 1)
        pendingVaccines.add(Triple(idHex, secret.copyOf(), when0))
        return true
    }

    private fun sprayVaccines(l: Link) {
        if (!limits.vaccines || (l.theirCaps and 1) == 0) return
        val entries = ArrayList<MeshVaccine>()
        for ((id, v) in vaccines) {
            // A vaccine is only split while it has two or more copies. With 6 copies, 3 go to this
            // link and 3 stay.
            if (v.copies < 2 || id in l.vaccinesSent) continue
            val give = v.copies / 2
            v.copies -= give
            l.vaccinesSent.add(id)
            entries.add(MeshVaccine(MeshWire.unhex(id), v.secret, give))
            output.event(MeshEvent.Vaccine(l.id, id, MeshEvent.VaccineOutcome.SENT))
        }
        for (chunk in entries.chunked(64)) {
            output.send(l.id, MeshFrame.encode(MeshFrame.Vaccines(chunk)))
        }
    }

    /** Send one vaccine: a targeted send carries one copy, any other all the copies held. */
    private fun sendVaccine(l: Link, id: String, v: Vax, targeted: Boolean) {
        if (!limits.vaccines || (l.theirCaps and 1) == 0 || id in l.vaccinesSent) return
        l.vaccinesSent.add(id)
        // A targeted send gives one copy without reducing what we hold.
        val give = if (targeted) 1 else maxOf(1, v.copies)
        output.send(
            l.id,
            MeshFrame.encode(MeshFrame.Vaccines(listOf(MeshVaccine(MeshWire.unhex(id), v.secret, give)))),
        )
        output.event(MeshEvent.Vaccine(l.id, id, MeshEvent.VaccineOutcome.SENT))
    }

    private fun vaccinesReceived(l: Link, entries: List<MeshVaccine>, now: Long) {
        if (!limits.vaccines) return
        var changed = false
        for (e in entries) {
            val id = e.idHex
            // Marking the id as theirs stops us sending our own vaccine for it back down this
            // link.
            l.vaccinesSent.add(id) // they have it: never bounce ours back down
            val h = held[id]
            if (h != null && h.envelope.isV2) {
                // Purge, but only on proof: a fake purges nothing.
                if (!MeshWire.vaccineMatches(e.secret, h.envelope.vaccine)) {
                    refused++
                    output.event(MeshEvent.Vaccine(l.id, id, MeshEvent.VaccineOutcome.REFUSED))
                    continue
                }
                removeHeld(id)
                // Recording a purged own id stops setOwn from making a new twin for it.
                if (h.own) ownVaccinated.add(id)
                vaccinatedCount++
                val merged = (vaccines[id]?.copies ?: 0) + e.copies
                putVaccine(id, Vax(e.secret, minOf(64, merged),
                    now + limits.vaccineKeepMs, verified = true))
                output.event(MeshEvent.Vaccine(l.id, id, MeshEvent.VaccineOutcome.PURGED))
                changed = true
            } else {
                val have = vaccines[id]
                if (have == null) {
                    // Kept unverified until a matching envelope shows up.
                    putVaccine(id, Vax(e.secret, e.copies,
                        now + limits.vaccineKeepMs, verified = false))
                    output.event(MeshEvent.Vaccine(l.id, id, MeshEvent.VaccineOutcome.KEPT))
                } else if (have.secret.contentEquals(e.secret)) {
                    // The same secret: merge copies.
                    have.copies = minOf(64, have.copies + e.copies)
                } else continue
                changed = true
            }
        }
        // Only a change is re-sprayed, and never back to the link it came from.
        if (changed) links.values.toList().forEach { o ->
            if (o !== l && o.isV2) sprayVaccines(o)
        }
    }

    /** Shrink the store back under its bounds; own envelopes are never evicted. */
    private fun evictToFit(now: Long) {
        if (!v2) {
            // The oldest carried envelope goes first.
            while (held.size > limits.maxEnvelopes || heldBytes > limits.maxBytes) {
                val victim = held.entries.firstOrNull { !it.value.own } ?: break
                removeHeld(victim.key)
            }
            return
        }
        // Beyond the overall bounds, media alone may not exceed half of the count or byte limits.
        while (held.size > limits.maxEnvelopes || heldBytes > limits.maxBytes ||
            mediaCount > limits.maxEnvelopes / 2 || mediaBytes > limits.maxBytes / 2
        ) {
            // Media may fill at most half the store, by count and by bytes.
            val victim = pickVictim(now) ?: break
            removeHeld(victim)
        }
    }

    private fun pickVictim(now: Long): String? {
        // An expired carry goes first; then media, well-sprayed before the rest, then
        // other content the same way, oldest first within each. The scan stops after
        // 64 carried entries once a media candidate (or, without media pressure, any
        // candidate) is found.
        val mediaOver = mediaCount > limits.maxEnvelopes / 2 || mediaBytes > limits.maxBytes / 2
        var sprayedMedia: String? = null
        var sprayedOther: String? = null
        var oldestMedia: String? = null
        var oldestOther: String? = null
        var scanned = 0
        for ((id, h) in held) {
            if (h.own) continue
            // An expired carry is taken at once, ahead of every other rule.
            if (h.keepUntil <= now || h.envelope.expiresAt <= now) return id
            val sprayed = h.sprayedTo.size >= 2
            if (h.isMedia) {
                if (sprayed && sprayedMedia == null) sprayedMedia = id
                if (oldestMedia == null) oldestMedia = id
            } else {
                if (sprayed && sprayedOther == null) sprayedOther = id
                if (oldestOther == null) oldestOther = id
            }
            // The scan is bounded to 64 carries, so a victim may not be the globally oldest one.
            // Without media pressure, any candidate ends the scan.
            if (++scanned >= 64 && (oldestMedia != null || !mediaOver && oldestOther != null)) break
        }
        return sprayedMedia ?: oldestMedia ?: sprayedOther ?: oldestOther
    }

    private fun withinRate(l: Link, size: Int, now: Long): Boolean {
        // The window is fixed at sixty seconds from its first deposit, not sliding. A burst at the
        // end of one window and the start of the next can reach twice the cap.
        if (now - l.windowStart >= 60_000L) {
            l.windowStart = now
            l.windowEnvelopes = 0
            l.windowBytes = 0
        }
        val envelopeCap = if (l.rank > 0) limits.fastEnvelopesPerMinute else limits.maxEnvelopesPerMinute
        val byteCap = if (l.rank > 0) limits.fastBytesPerMinute else limits.maxBytesPerMinute
        // With the default rank-zero caps, the 241st envelope or any deposit past 2 MiB in one
        // window is refused.
        if (l.windowEnvelopes + 1 > envelopeCap || l.windowBytes + size > byteCap) return false
        l.windowEnvelopes++
        l.windowBytes += size
        return true
    }

    private fun canSend(h: Held, l: Link, now: Long): Boolean {
        // V2 envelopes never go through the classic path.
        if (h.envelope.isV2) return false
        if (h.keepUntil <= now || h.envelope.expiresAt <= now) return false
        // A classic own original goes the classic way except to a v2 link on a v2 node, which gets
        // our own through offers instead.
        if (h.own) return !(v2 && l.isV2) // a v2 link gets our own through offers
        val neighbour = l.neighbour ?: l.id
        if (h.envelope.hops >= h.envelope.maxHops) return false
        if (h.fromNeighbour == neighbour) return false // split horizon
        // Spray: stay out of the way once enough of the crowd holds a copy, unless this
        // particular neighbour already got it from us.
        return neighbour in h.sprayedTo || h.sprayedTo.size < limits.sprayCopies
    }

    private fun forwardable(l: Link, now: Long): List<Held> =
        held.values.filter { canSend(it, l, now) && it.envelope.idHex !in l.known }

    private fun announce(l: Link, ids: List<ByteArray>) {
        // Ids the link is known to have or was already told of are skipped. At most 256 go in each
        // inventory frame.
        val novel = ids.filter { MeshWire.hex(it) !in l.known }
        for (chunk in novel.chunked(256)) {
            output.send(l.id, MeshFrame.encode(MeshFrame.Inventory(chunk)))
        }
    }

    /**
     * Unlike linkDown, this also closes the link at the transport.
     */
    private fun drop(link: String) {
        links.remove(link)
        output.close(link)
    }
}
