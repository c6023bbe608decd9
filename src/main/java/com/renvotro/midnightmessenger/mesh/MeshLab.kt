package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signalpilot.mesh.MeshWire
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory record of mesh activity: neighbours, tracked messages and a
 * bounded event log, published as a [Snapshot]. The state is cleared when
 * you clear it.
 */
object MeshLab {

    /**
     * Decides how entries are created: ownOffered and sent with own create MINE, sent without own
     * and received while carrying create CARRIED, and received for us and opened create FOR_ME.
     */
    enum class Role { MINE, CARRIED, FOR_ME }

    /**
     * since is the link-up time, which linkDown uses to report seconds connected; sent and
     * received count hand-offs on this link since then.
     */
    data class Neighbour(
        val alias: String,
        val radio: String,
        val since: Long,
        val sent: Int = 0,
        val received: Int = 0,
    )

    /**
     * A maxHops of 64 marks a v2 message; sent sets it whenever copies is positive, and hopText
     * then shows a bucket instead of an exact hop.
     */
    data class Message(
        val shortId: String,
        val role: Role,
        val firstAt: Long,
        val hops: Int = 0,
        val maxHops: Int = 0,
        val handedAt: Long? = null,
        val receiptAt: Long? = null,
        val ageMs: Long? = null,
        /** How many times this message was handed to a neighbour. */
        val handedTo: Int = 0,
    )

    /**
     * link holds the short alias, not the raw link string, or null for mesh-wide notes.
     */
    data class Event(val at: Long, val link: String?, val text: String)

    data class Snapshot(
        val running: Boolean = false,
        val startedAt: Long = 0L,
        val neighbours: List<Neighbour> = emptyList(),
        val messages: List<Message> = emptyList(),
        val events: List<Event> = emptyList(),
    )

    /**
     * When these caps are exceeded, the oldest entries are dropped first.
     */
    private const val MAX_EVENTS = 200
    private const val MAX_MESSAGES = 60

    /**
     * Each log call and clear publish a fresh Snapshot here, so collectors get list copies rather
     * than the live maps.
     */
    private val mutable = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = mutable

    // Link → short alias such as "L3".
    private val aliases = HashMap<String, String>()
    private val radios = HashMap<String, String>()
    /**
     * This is reset to 1 on each start, so the first link after a restart is again "L1".
     */
    private var nextAlias = 1

    /**
     * Insertion order matters: put removes and then reinserts, so the first key is always the
     * least recently updated message.
     */
    private val neighbours = LinkedHashMap<String, Neighbour>()
    private val messages = LinkedHashMap<String, Message>()
    private val events = ArrayDeque<Event>()
    private var running = false
    private var startedAt = 0L

    /**
     * Repeated calls for the same link return the same alias; only a new link advances the
     * counter.
     */
    fun alias(link: String): String = aliases.getOrPut(link) { "L${nextAlias++}" }

    @Synchronized
    fun started(now: Long, radioNames: List<String>) {
        // Aliases and neighbours are reset, but tracked messages and events survive a restart;
        // only clear empties those.
        aliases.clear(); radios.clear(); neighbours.clear(); nextAlias = 1
        running = true; startedAt = now
        log(now, null, "Mesh started · ${radioNames.joinToString(" + ").ifEmpty { "no radio" }}")
    }

    @Synchronized
    fun stopped(now: Long, why: String) {
        // A stop when the mesh is not running logs nothing, so repeated stops produce one event.
        if (!running) return
        running = false; neighbours.clear()
        log(now, null, "Mesh stopped · $why")
    }

    @Synchronized
    fun linkUp(now: Long, link: String, radio: String) {
        val a = alias(link); radios[link] = radio
        neighbours[link] = Neighbour(a, radio, now)
        log(now, a, "Link up · $radio")
    }

    @Synchronized
    fun linkDown(now: Long, link: String) {
        // Links never reported up are ignored, and no event is logged for them.
        val n = neighbours.remove(link) ?: return
        // Duration is in whole seconds; for example, since 1000 and now 4500 gives 3 s.
        log(now, n.alias, "Link down · ${n.radio} · ${(now - n.since) / 1000} s · sent ${n.sent} · got ${n.received}")
    }

    @Synchronized
    fun note(now: Long, text: String) = log(now, null, text)

    /**
     * Starts tracking our own messages offered to the engine, unless they are
     * already tracked.
     */
    @Synchronized
    fun ownOffered(now: Long, shortIds: Collection<String>) {
        // A duplicate id keeps its existing role and timestamps.
        shortIds.forEach { id ->
            if (messages.containsKey(id)) return@forEach
            put(Message(id, Role.MINE, now, hops = 1))
        }
    }

    /**
     * For v2 messages (maxHops 64) only a hop bucket is known, so that is shown
     * together with the copy count instead of an exact hop position.
     */
    fun hopText(hops: Int, maxHops: Int, copies: Int): String =
        if (maxHops == 64) "hops ${MeshWire.hopBucket(hops)} · v2 · $copies cop${if (copies == 1) "y" else "ies"}"
        else "hop $hops${if (maxHops > 0) " of $maxHops" else ""}"

    @Synchronized
    fun sent(now: Long, link: String, shortId: String, own: Boolean, hops: Int, size: Int, copies: Int = 0) {
        // Only known neighbours are counted; a hand-off on an unknown link still updates the
        // message and logs it.
        neighbours[link]?.let { neighbours[link] = it.copy(sent = it.sent + 1) }
        val m = messages[shortId] ?: Message(shortId, if (own) Role.MINE else Role.CARRIED, now, hops = hops)
        put(
            m.copy(
                hops = maxOf(m.hops, hops),
                maxHops = if (copies > 0) 64 else m.maxHops,
                handedAt = m.handedAt ?: now,
                handedTo = m.handedTo + 1,
            )
        )
        log(now, alias(link), "Handed ${if (own) "mine" else "carried"} #$shortId · ${if (copies > 0) hopText(hops, 64, copies) else "hop $hops"} · $size B")
    }

    @Synchronized
    fun received(now: Long, link: String, shortId: String, hops: Int, maxHops: Int, size: Int, outcome: String, forMe: Boolean, carrying: Boolean, copies: Int = 0) {
        neighbours[link]?.let { neighbours[link] = it.copy(received = it.received + 1) }
        // Messages that are neither for us nor carried are only logged, not tracked.
        if (forMe) {
            val m = messages[shortId] ?: Message(shortId, Role.FOR_ME, now)
            // Unlike sent, received overwrites hops and maxHops with the latest values.
            put(m.copy(hops = hops, maxHops = maxHops, handedAt = now))
        } else if (carrying) {
            val m = messages[shortId] ?: Message(shortId, Role.CARRIED, now)
            put(m.copy(hops = hops, maxHops = maxHops))
        }
        log(now, alias(link), "Got #$shortId · ${hopText(hops, maxHops, copies)} · $size B · $outcome")
    }

    @Synchronized
    fun vaccine(now: Long, link: String, shortId: String, what: String) =
        log(now, alias(link), "Vaccine #$shortId · $what")

    @Synchronized
    fun opened(now: Long, shortId: String, sentAt: Long?, receipts: Int) {
        // If the message is not tracked yet, opening it creates a FOR_ME entry.
        val m = messages[shortId] ?: Message(shortId, Role.FOR_ME, now)
        // ageMs is null when sentAt is unknown; for example, sentAt 10000 and now 12500 gives
        // 2500, which is logged as 2.5 s.
        put(m.copy(ageMs = sentAt?.let { now - it }))
        val age = sentAt?.let { " · ${(now - it) / 1000.0} s after it was sent" } ?: ""
        log(now, null, "Opened #$shortId$age${if (receipts > 0) " · a delivery receipt for $receipts of yours" else ""}")
    }

    @Synchronized
    fun receiptFor(now: Long, shortId: String) {
        val m = messages[shortId] ?: return
        // Only the first receipt is recorded and logged.
        if (m.receiptAt != null) return
        put(m.copy(receiptAt = now))
        // The delay is measured from firstAt, when tracking of the message began.
        log(now, null, "Delivered #$shortId · receipt back after ${(now - m.firstAt) / 1000.0} s")
    }

    @Synchronized
    fun clear() {
        // Neighbours, aliases and running state are kept; publish is called directly because no
        // event is logged.
        events.clear(); messages.clear(); publish()
    }

    private fun put(m: Message) {
        // Removing before inserting moves the id to the end of the map, marking it as most recent.
        messages.remove(m.shortId); messages[m.shortId] = m
        // For example, at 61 entries the least recently updated one is dropped.
        while (messages.size > MAX_MESSAGES) messages.remove(messages.keys.first())
    }

    private fun log(now: Long, link: String?, text: String) {
        events.addLast(Event(now, link, text))
        while (events.size > MAX_EVENTS) events.removeFirst()
        publish()
    }

    private fun publish() {
        // Messages and events are reversed so the newest comes first; neighbours stay in link-up
        // order.
        mutable.value = Snapshot(
            running = running,
            startedAt = startedAt,
            neighbours = neighbours.values.toList(),
            messages = messages.values.toList().asReversed(),
            events = events.toList().asReversed(),
        )
    }
}
