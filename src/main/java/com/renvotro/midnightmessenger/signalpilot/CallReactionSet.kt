package com.renvotro.midnightmessenger.signalpilot

object CallReactionSet {

    // Limits — shared values live in CallReactions; these are the tray-specific ones.
    const val QUICK = "heart"
    /**
     * The eight defaults fill the list exactly, so a fresh list makes add return FULL until
     * something is removed.
     */
    const val MAX_FAVOURITES = 8
    const val TRAY = 7
    const val SHOW_MS = 2_500L
    const val DIM_MS = 2_000L
    const val SEND_WINDOW_MS = CallReactions.SEND_WINDOW_MS  // 5 sends per 10 s, dimmed 2 s
    const val SEND_LIMIT = CallReactions.SEND_LIMIT
    const val MIN_GAP_MS = CallReactions.MIN_GAP_MS          // 600 ms between sends

    const val RAISE_HAND = "raise_hand"
    /** Shown in place of RAISE_HAND only in group calls while the hand is up. See [shown]. */
    const val LOWER_HAND = "lower_hand"

    class Category(val id: String, val reactions: List<String>)

    /** Six categories of eight. */
    val CATEGORIES: List<Category> = listOf(
        // Pigeons & mail
        Category("pigeons", listOf("cher_ami", "in_flight", "letter_in_beak", "wing_salute", "on_the_perch", "feather", "coming_home", "message_through")),
        // Seals & stationery
        Category("seals", listOf("wax_seal", "sealed_letter", "shield", "signet", "ribbon", "closed_envelope", "stamp", "folded_note")),
        // Birdhouse & lofts
        Category("lofts", listOf("loft_window", "open_door", "nest", "perch", "route", "gathering", "welcome", "shared_loft")),
        // Small signs
        Category("quiet", listOf("soft_smile", "nod", "quiet_wave", "thanks", "listening", "thinking", "soft_laugh", "heart")),
        // Night sky
        Category("sky", listOf("crescent_moon", "star", "constellation", "calm_sky", "comet", "soft_cloud", "north_star", "dusk_window")),
        // Utility
        Category("utility", listOf("raise_hand", LOWER_HAND, "thumbs_up", "wait", "be_right_back", "yes", "need_a_minute", "quiet_clap")),
    )

    val IDS: List<String> = CATEGORIES.flatMap { it.reactions }

    /** Default favourites. */
    val DEFAULT_FAVOURITES: List<String> = listOf(
        "heart", "thumbs_up", "soft_laugh", "quiet_clap", "comet", "thanks", "raise_hand", "cher_ami",
    )

    /** The allowed emoji that each listed reaction id falls back to. */
    private val FALLBACK: Map<String, String> = buildMap {
        // A later call for the same id overwrites its earlier target. Ids listed nowhere get
        // ALLOWED[0] through fallback, so they need no entry here.
        fun to(target: String, vararg ids: String) = ids.forEach { put(it, target) }
        to(CallReactions.ALLOWED[1], "soft_laugh")                           // laugh
        to(CallReactions.ALLOWED[2], "wing_salute", "message_through",       // clap
            "wax_seal", "signet", "ribbon", "stamp",
            "nod", "thumbs_up", "yes", "quiet_clap")
        to(CallReactions.ALLOWED[3], "star", "comet", "north_star")          // fire
        to(CallReactions.ALLOWED[4], "thinking")                             // surprise
        to(CallReactions.ALLOWED[5], "crescent_moon", "constellation",       // moon
            "calm_sky", "soft_cloud", "dusk_window")
    }

    /** Allowed emoji for an id: null for ids in [NO_FALLBACK], the first allowed emoji for unlisted ids. */
    fun fallback(id: String): String? = if (id in NO_FALLBACK) null else FALLBACK[id] ?: CallReactions.ALLOWED[0]

    /** State and utility items that never fall back to an emoji. */
    val NO_FALLBACK: Set<String> = setOf(
        "wait", "need_a_minute", "be_right_back", RAISE_HAND, LOWER_HAND,
    )

    /** The reactions of a category that are offered in the current call. */
    fun shown(category: Category, group: Boolean, handRaised: Boolean): List<String> =
        // "Lower hand" means something only while a hand is up, and only in a group.
        category.reactions.filter { it != LOWER_HAND || (group && handRaised) }

    /** Resolve a persisted reaction, discarding anything unknown. Null means "show nothing". */
    fun read(reaction: String?): String? = reaction?.takeIf { it in IDS }

    /** Favourites are stored comma-separated; unknown entries are dropped, not repaired. */
    private fun favouriteOk(id: String): Boolean =
        id in IDS && id != CallReactionSet.LOWER_HAND

    fun load(stored: String?): List<String> {
        // Only null gives the defaults. An empty stored string splits to one blank entry, which is
        // dropped, leaving an empty list.
        if (stored == null) return DEFAULT_FAVOURITES
        return stored.split(",").map { it.trim() }
            .filter { favouriteOk(it) }
            .distinct()
            .take(MAX_FAVOURITES)
    }

    /**
     * Nothing is checked here. Load drops unknown, duplicate and excess entries when the string is
     * read back.
     */
    fun store(favourites: List<String>): String = favourites.joinToString(",")

    enum class Added { ADDED, ALREADY, FULL, NOT_ALLOWED }

    /** Add preserves existing order and appends. */
    fun add(favourites: List<String>, id: String): Pair<Added, List<String>> = when {
        // The checks run in this order, so a duplicate in a full list reports ALREADY, and
        // LOWER_HAND is NOT_ALLOWED even if it is already present.
        !favouriteOk(id) -> Added.NOT_ALLOWED to favourites
        id in favourites -> Added.ALREADY to favourites
        favourites.size >= MAX_FAVOURITES -> Added.FULL to favourites
        else -> Added.ADDED to favourites + id
    }

    /**
     * Every copy of the id is dropped. An id that is not in the list leaves it unchanged.
     */
    fun remove(favourites: List<String>, id: String): List<String> = favourites.filterNot { it == id }

    /** Move one favourite to a new position; an out-of-range source leaves the list unchanged. */
    fun move(favourites: List<String>, from: Int, to: Int): List<String> {
        if (from !in favourites.indices) return favourites
        val list = favourites.toMutableList()
        val moved = list.removeAt(from)
        // The target is clamped after removal, so any index past the end appends: moving index 0
        // of three items to 9 puts it last.
        list.add(to.coerceIn(0, list.size), moved)
        return list
    }

    /** Swap a favourite for another reaction at its position. Unknown or duplicate ids are refused
     *  and the list is returned unchanged. */
    fun replace(favourites: List<String>, old: String, new: String): List<String> {
        // This also refuses new == old, since new is then already in the list.
        if (!favouriteOk(new) || new in favourites || old !in favourites) return favourites
        return favourites.map { if (it == old) new else it }
    }

    /** A Quick tap sends the first favourite; if every favourite were removed, fall back to the
     *  default Quick so the button never does nothing. */
    fun quick(favourites: List<String>): String = favourites.firstOrNull() ?: QUICK

    /** The throttle: max 5 sends per rolling 10 s, a 2 s local cooldown once hit, and a minimum
     *  600 ms gap between consecutive sends. Purely local. */
    class Limiter {
        private val sends = ArrayDeque<Long>()
        private var dimUntil = 0L

        /**
         * Only the cooldown and the gap are checked here. The window count is enforced in send,
         * which starts the cooldown.
         */
        fun canSend(now: Long): Boolean {
            if (now < dimUntil) return false
            if (sends.isNotEmpty() && now - sends.last() < MIN_GAP_MS) return false
            return true
        }

        /** Records a send if allowed; returns whether it was. */
        fun send(now: Long): Boolean {
            if (!canSend(now)) return false
            // A send exactly SEND_WINDOW_MS old has left the window.
            while (sends.isNotEmpty() && now - sends.first() >= SEND_WINDOW_MS) sends.removeFirst()
            if (sends.size >= SEND_LIMIT) return false
            sends.addLast(now)
            // Sends at 0, 600, 1200, 1800 and 2400 are all accepted. The fifth sets dimUntil to
            // 4400; the history is kept, so no further send is accepted until the first leaves the window.
            if (sends.size >= SEND_LIMIT) {
                dimUntil = now + DIM_MS
            }
            return true
        }

        fun dimmed(now: Long): Boolean = now < dimUntil

        fun dimUntil(): Long = dimUntil

        /**
         * This lifts any cooldown at once as well as forgetting past sends.
         */
        fun reset() {
            sends.clear()
            dimUntil = 0L
        }
    }
}
