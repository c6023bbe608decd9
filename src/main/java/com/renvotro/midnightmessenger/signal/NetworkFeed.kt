package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// NetworkFeed — a human-readable account of the Loft's network, built by diffing successive
// [RelayClient.NetworkStatus] polls. Each successful poll may add feed events, always adds its round-trip
// time to the trips window, and adds one block cell per newly reported finalized block (sized by its
// message count). A failed poll logs a single "not answering" line until the next successful read.
object NetworkFeed {

    private const val MAX_EVENTS = 40
    private const val MAX_BLOCKS = 24

    class Event(val at: Long, val text: String, val tone: CoreTone)

    /** One finalized block: its end timestamp and how many messages passed. */
    class Block(val endsAt: Long, val messages: Int)

    private val _events = MutableStateFlow<List<Event>>(emptyList())
    val events: StateFlow<List<Event>> = _events.asStateFlow()
    private val _blocks = MutableStateFlow<List<Block>>(emptyList())
    val blocks: StateFlow<List<Block>> = _blocks.asStateFlow()

    // Round-trip times of successful reads in ms, oldest→newest, capped at MAX_TRIPS.
    private val _trips = MutableStateFlow<List<Int>>(emptyList())
    val trips: StateFlow<List<Int>> = _trips.asStateFlow()

    /**
     * This is the baseline for the next diff. It is null until the first successful poll.
     */
    private var last: FeedSnapshot? = null
    private var failing = false // a failed poll was seen since the last successful read

    /** Diff one successful poll against the previous one and record the resulting events, the
     *  round-trip time [roundTripMs] of this read, and any newly reported block. */
    @Suppress("LongParameterList")
    @Synchronized
    fun observe(
        status: RelayClient.NetworkStatus?,
        roundTripMs: Long,
        at: Long = System.currentTimeMillis(),
        context: Context? = null,
    ) {
        val snap = FeedSnapshot.of(status, roundTripMs, context)
        // feedEvents must see the failing flag before it is cleared, so the first good read after
        // a failure gets the full "connected" summary.
        val out = feedEvents(last, snap, failing, context)
        failing = false
        last = snap
        if (out.isNotEmpty()) {
            // Every line from one poll shares the same timestamp.
            val add = out.map { (t, tone) -> Event(at, t, tone) }
            // Keeps only the newest MAX_EVENTS lines; older ones drop off the front.
            _events.value = (_events.value + add).takeLast(MAX_EVENTS)
        }
        // Trip times are clamped to 0..60 s.
        _trips.value = (_trips.value + roundTripMs.coerceIn(0, 60_000).toInt()).takeLast(MAX_TRIPS)
        // One cell per block end — an already known block is skipped; the strip stays in endsAt order.
        val act = status?.activity ?: return
        // A block end already in the strip is skipped, so repeated polls of the same block add no
        // cell.
        if (_blocks.value.any { it.endsAt == act.to }) return
        val add = Block(endsAt = act.to, messages = blockTotal(act))
        // A late, older block is sorted into place. If that puts it outside the newest MAX_BLOCKS
        // by endsAt, it is dropped at once.
        _blocks.value = (_blocks.value + add).sortedBy { it.endsAt }.takeLast(MAX_BLOCKS)
    }

    /** A poll failed — the home Loft stopped answering. Logged once (not on every retry) until another
     *  successful read. */
    @Synchronized
    fun failed(at: Long = System.currentTimeMillis(), context: Context? = null) {
        // Repeated failures add only one warning. observe clears the flag on the next successful
        // read.
        if (failing) return
        failing = true
        _events.value = (
            _events.value + Event(
                at,
                cellText(context, R.string.cell_feed_home_not_answering, "Home Loft not answering"),
                CoreTone.WARN,
            )
            ).takeLast(MAX_EVENTS)
    }

    /** The trip capacity. */
    private const val MAX_TRIPS = 30

    /** UTC HH:mm:ss readout for the feed. */
    fun utcTime(at: Long): String = utc.get()!!.format(Date(at))
    /**
     * One formatter per thread. utcTime is not synchronized, and SimpleDateFormat keeps mutable
     * state.
     */
    private val utc = ThreadLocal.withInitial {
        SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}

/** A finalized block's total message count: every cell's local count plus the messages of its routes.
 *  Capped to Int. */
fun blockTotal(activity: RelayClient.NetworkActivity): Int {
    // The sum is kept in a Long so that many large counts cannot wrap. For example, two cells of
    // 2,000,000,000 each sum to 4,000,000,000, which is then capped to 2,147,483,647.
    var total = 0L
    for (c in activity.cells) {
        total += c.local
        for (r in c.routes) total += r.messages
    }
    return total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * The Elder's state in words, shared by every screen that shows it.
 */
@Suppress("ReturnCount")
fun shieldWords(state: ShieldState, context: Context? = null): String = when (state) {
    ShieldState.ACTIVE -> cellText(context, R.string.cell_shield_words_serving, "Serving")
    ShieldState.STANDBY -> cellText(context, R.string.cell_shield_state_standby, "Disconnected — standby")
    ShieldState.FALLBACK -> cellText(context, R.string.cell_shield_words_back, "Back in service")
    ShieldState.UNKNOWN -> cellText(context, R.string.cell_shield_words_starter, "First home")
}

/**
 * Diff two successive network-status snapshots into feed lines. On the first reading, after a failure,
 * or across a different home, it reports the connection, the number of other Lofts and how many are
 * online, and the Elder's state. Otherwise it reports roster joins/leaves and presence flips, Elder state
 * transitions, the Loft network switching on/off, and new blocks by message count.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
fun feedEvents(
    prev: FeedSnapshot?,
    next: FeedSnapshot,
    wasFailing: Boolean = false,
    context: Context? = null,
): List<Pair<String, CoreTone>> {
    fun shieldLine(context: Context?, words: String) = cellText(
        context,
        R.string.cell_feed_shield,
        "Elder Loft: $words",
        words,
    )

    val out = ArrayList<Pair<String, CoreTone>>()
    // A missing previous snapshot, a failure in between, or a changed home has no reliable
    // baseline. These cases get a fresh summary instead of a diff.
    if (prev == null || wasFailing || prev.homeId != next.homeId) {
        out.add(
            cellText(
                context,
                R.string.cell_feed_connected,
                "Connected to ${next.homeName} (home) · ${next.roundTripMs} ms",
                next.homeName,
                next.roundTripMs,
            ) to CoreTone.OK,
        )
        // entry.second is the online flag; entry.first is the display name.
        val online = next.peers.values.count { it.second }
        @Suppress("LocaleDefaultLanguage", "MagicNumber", "StringLiteralDuplication")
        if (next.peers.isNotEmpty()) {
            out.add(
                cellPlural(
                    context,
                    R.plurals.cell_feed_other_cells,
                    next.peers.size,
                    "${next.peers.size} other Loft${if (next.peers.size != 1) "s" else ""} " +
                        "reported · $online online",
                    next.peers.size,
                    online,
                ) to CoreTone.LIVE,
            )
        }
        // The Elder's state is reported only when a dropletId is present.
        if (next.shield != null && next.dropletId != null) {
            out.add(shieldLine(context, shieldWords(next.shield, context)) to shieldTone(next.shield))
        }
        // Returning here means the first reading lists no individual joins or transitions.
        return out
    }
    // Roster: new peers, presence flips.
    for ((hash, entry) in next.peers) {
        // A peer not seen before gets a single "joined" line. continue skips the presence-flip
        // check for it.
        val before = prev.peers[hash] ?: run {
            val seed = if (entry.second) {
                cellText(
                    context,
                    R.string.cell_feed_joined_online,
                    "${entry.first} joined · online",
                    entry.first,
                )
            } else {
                cellText(context, R.string.cell_feed_joined, "${entry.first} joined", entry.first)
            }
            out.add(seed to CoreTone.LIVE)
            continue
        }
        if (before.second && !entry.second) {
            out.add(
                cellText(context, R.string.cell_feed_not_answering, "${entry.first} not answering", entry.first) to
                    CoreTone.OFF,
            )
        } else if (!before.second && entry.second) {
            out.add(
                cellText(context, R.string.cell_feed_back_online, "${entry.first} back online", entry.first) to
                    CoreTone.OK,
            )
        }
    }
    // Leaves are found from the previous roster, because the loop above only visits peers still
    // present.
    for ((hash, entry) in prev.peers) {
        if (hash !in next.peers) {
            out.add(
                cellText(context, R.string.cell_feed_left, "${entry.first} left the list", entry.first) to
                    CoreTone.OFF,
            )
        }
    }
    // The Elder's state — only a change is reported, with the previous state when known.
    if (next.shield != null && next.dropletId != null && next.shield != prev.shield) {
        // With a known previous state, the line reads "Serving → Back in service".
        val from = prev.shield?.let { "${shieldWords(it, context)} → " } ?: ""
        out.add(shieldLine(context, from + shieldWords(next.shield, context)) to shieldTone(next.shield))
    }
    if (next.cellsOn != prev.cellsOn) {
        out.add(
            (if (next.cellsOn) {
                cellText(context, R.string.cell_feed_network_on, "Loft network turned on")
            } else {
                cellText(context, R.string.cell_feed_network_off, "Loft network turned off")
            }) to CoreTone.LIVE,
        )
    }
    // A new finalized block — reported by total message count only, never its content.
    if (next.blockEnd != null && next.blockEnd != prev.blockEnd) {
        @Suppress("MagicNumber", "StringLiteralDuplication")
        out.add(
            if ((next.blockMessages ?: 0) > 0) {
                cellText(
                    context,
                    R.string.cell_feed_block,
                    "New 15-min block: ≈${next.blockMessages ?: 0} messages",
                    next.blockMessages ?: 0,
                ) to CoreTone.VIOLET
            } else {
                cellText(context, R.string.cell_feed_block_few, "New 15-min block: fewer than 5 messages") to
                    CoreTone.VIOLET
            },
        )
    }
    return out
}

fun shieldTone(state: ShieldState): CoreTone = when (state) {
    // ACTIVE and UNKNOWN fall to the else branch and get LIVE.
    ShieldState.STANDBY -> CoreTone.OFF
    ShieldState.FALLBACK -> CoreTone.WARN
    else -> CoreTone.LIVE
}
