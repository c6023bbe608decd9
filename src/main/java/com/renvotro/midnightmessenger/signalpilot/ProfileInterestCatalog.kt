package com.renvotro.midnightmessenger.signalpilot

/**
 * The directory's interest vocabulary: selections store a stable **id**, with
 * an emoji and a readable label for each.
 *
 * Legacy free-text interests keep their raw labels in [ProfileDetails.interests]
 * and are folded into ids where they match a known interest.
 */
object ProfileInterestCatalog {

    /** Maximum number of interests a profile picks. */
    const val MAX_PICKS = 10

    data class Item(val id: String, val label: String, val emoji: String)

    data class Category(val id: String, val label: String, val items: List<Item>)

    /**
     * The arguments run id, emoji, label so the catalog rows read that way, but Item stores them
     * as id, label, emoji.
     */
    private fun id(id: String, emoji: String, label: String) = Item(id, label, emoji)

    /** The curated interests, grouped by category. */
    val CATEGORIES = listOf(
        Category("outdoors", "Outdoors & active", listOf(
            id("hiking", "🥾", "Hiking"), id("camping", "🏕️", "Camping"),
            id("running", "🏃", "Running"), id("cycling", "🚴", "Cycling"),
            id("gym", "🏋️", "Gym & fitness"), id("yoga", "🧘", "Yoga"),
            id("swimming", "🏊", "Swimming"), id("surfing", "🏄", "Surfing"),
            id("climbing", "🧗", "Climbing"), id("skiing", "⛷️", "Skiing & snowboarding"),
            id("fishing", "🎣", "Fishing"), id("gardening", "🌱", "Gardening"),
            id("dancing", "💃", "Dancing"), id("walking", "🚶", "Walking"),
        )),
        Category("sports", "Sports", listOf(
            id("soccer", "⚽", "Soccer"), id("american-football", "🏈", "American football"),
            id("basketball", "🏀", "Basketball"), id("baseball", "⚾", "Baseball"),
            id("hockey", "🏒", "Hockey"), id("tennis", "🎾", "Tennis"),
            id("golf", "⛳", "Golf"), id("martial-arts", "🥋", "Martial arts"),
            id("motorsports", "🏎️", "Motorsports"), id("pickleball", "🏓", "Pickleball"),
        )),
        Category("arts", "Arts & culture", listOf(
            id("music", "🎵", "Music"), id("live-music", "🎤", "Live music"),
            id("jazz", "🎷", "Jazz"), id("playing-music", "🎸", "Playing music"),
            id("art", "🎨", "Art"), id("photography", "📷", "Photography"),
            id("film", "🎬", "Movies"), id("tv", "📺", "TV series"),
            id("reading", "📚", "Reading"), id("writing", "✍️", "Writing"),
            id("theater", "🎭", "Theater"), id("museums", "🏛️", "Museums"),
            id("fashion", "👗", "Fashion"), id("design", "📐", "Design"),
            id("crafts", "🧶", "Crafts & DIY"), id("podcasts", "🎧", "Podcasts"),
        )),
        Category("food", "Food & drink", listOf(
            id("cooking", "🍳", "Cooking"), id("baking", "🧁", "Baking"),
            id("coffee", "☕", "Coffee"), id("tea", "🍵", "Tea"),
            id("wine", "🍷", "Wine"), id("craft-beer", "🍺", "Craft beer"),
            id("foodie", "🍜", "Trying new food"), id("vegan", "🥗", "Plant-based food"),
            id("bbq", "🍖", "BBQ"),
        )),
        Category("games", "Games & fun", listOf(
            id("gaming", "🎮", "Video games"), id("board-games", "🎲", "Board games"),
            id("chess", "♟️", "Chess"), id("anime", "🍥", "Anime"),
            id("comics", "🦸", "Comics"), id("puzzles", "🧩", "Puzzles"),
            id("trivia", "❓", "Trivia"), id("karaoke", "🎙️", "Karaoke"),
        )),
        // The "midnight" id is labelled "Shielded chains".
        Category("tech", "Tech & crypto", listOf(
            id("privacy", "🔐", "Privacy"), id("zero-knowledge", "🧠", "Zero-knowledge"),
            id("developers", "👩‍💻", "Developers"), id("building", "🛠️", "Building on Midnight"),
            id("startups", "🚀", "Startups"), id("crypto", "🪙", "Crypto"),
            id("blockchain", "⛓️", "Blockchain"), id("midnight", "🛡️", "Shielded chains"),
            id("cardano", "🔷", "Cardano"), id("staking", "📈", "Staking"),
            id("defi", "🏦", "DeFi"), id("ai", "🤖", "AI"),
            id("science", "🔬", "Science"), id("space", "🔭", "Space"),
            id("world-mobile", "📶", "World Mobile"),
            id("connectivity", "📡", "Connectivity"), id("telecom", "☎️", "Telecom"),
        )),
        Category("travel", "Travel & places", listOf(
            id("travel", "✈️", "Travel"), id("digital-nomad", "🧳", "Digital nomad"),
            id("road-trips", "🚗", "Road trips"), id("beaches", "🏖️", "Beaches"),
            id("mountains", "🏔️", "Mountains"), id("languages", "🗣️", "Learning languages"),
            id("spanish", "🇪🇸", "Spanish"), id("latin-america", "🌎", "Latin America"),
        )),
        Category("life", "Community & wellbeing", listOf(
            id("new-here", "💡", "New here"), id("volunteering", "🤲", "Volunteering"),
            id("animals", "🐾", "Animals"), id("sustainability", "♻️", "Sustainability"),
            id("meditation", "🕯️", "Meditation"), id("mental-health", "💚", "Mental health"),
            id("faith", "🙏", "Faith"), id("parenting", "👪", "Parenting"),
            id("history", "📜", "History"), id("politics", "🗳️", "Politics"),
            id("entrepreneurship", "💼", "Entrepreneurship"), id("investing", "💹", "Investing"),
        )),
    )

    /** Flat view for lookups and search. */
    val ALL: List<Item> = CATEGORIES.flatMap { it.items }
    /**
     * associateBy keeps the last item when two share an id, so ids in CATEGORIES must stay unique.
     */
    private val BY_ID: Map<String, Item> = ALL.associateBy { it.id }

    /** A slug, never a free-text tag. */
    private val ID = Regex("^[a-z0-9_-]{2,24}$")

    /** Migration table: "what people used to type" → the id it now is. */
    private val ALIASES: Map<String, String> = mapOf(
        "hike" to "hiking", "hikes" to "hiking",
        "run" to "running", "biking" to "cycling", "bikes" to "cycling",
        "fitness" to "gym", "working out" to "gym", "workout" to "gym", "gym" to "gym",
        "football" to "soccer",
        "movies" to "film", "films" to "film", "cinema" to "film",
        "books" to "reading",
        "food" to "foodie", "foodie" to "foodie",
        "games" to "gaming", "video games" to "gaming", "gaming" to "gaming",
        "beer" to "craft-beer", "plant-based" to "vegan", "vegan" to "vegan", "vegetarian" to "vegan",
        "dogs" to "animals", "cats" to "animals", "pets" to "animals",
        "dance" to "dancing",
        "art" to "art", "painting" to "art", "drawing" to "art",
        "concerts" to "live-music",
        "tech" to "developers", "technology" to "developers",
        "coding" to "developers", "programming" to "developers",
        "zk" to "zero-knowledge",
        "español" to "spanish", "espanol" to "spanish",
        "bitcoin" to "crypto",
        "travelling" to "travel", "traveling" to "travel",
        "nature" to "hiking", "outdoors" to "hiking",
        "guitar" to "playing-music", "piano" to "playing-music", "singing" to "karaoke",
        "theatre" to "theater", "tv shows" to "tv", "television" to "tv",
        "volunteer" to "volunteering",
        "church" to "faith", "spirituality" to "faith",
        "space" to "space", "astronomy" to "space",
        "board games" to "board-games",
    )

    fun item(id: String): Item? = BY_ID[id]

    /** The wire label for an id — an unknown one is title-cased from its slug words. */
    fun label(id: String): String = BY_ID[id]?.label ?: id.split('-', '_')
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

    /**
     * Accepts 2 to 24 characters from lowercase letters, digits, '_' and '-'. "ai" passes and "a"
     * fails.
     */
    fun isId(value: String): Boolean = ID.matches(value)

    /** Case-insensitive, whitespace-collapsed form used everywhere text is matched. */
    private fun normalized(text: String): String = text.trim().lowercase().replace(Regex("\\s+"), " ")

    /**
     * Resolve a typed string to a known interest: the exact id, the spaces→dashes
     * id, a curated label, or a known legacy synonym. Null for anything unknown.
     */
    fun match(text: String): Item? {
        // Checks run in a fixed order and the first hit wins: exact id, id with spaces turned to
        // dashes, curated label, then alias. For example, " Board  Games " normalizes to "board
        // games", misses as an id, then hits "board-games" on the dashed try.
        val n = normalized(text)
        if (n.isEmpty()) return null
        BY_ID[n]?.let { return it }
        BY_ID[n.replace(' ', '-')]?.let { return it }
        // Labels are compared in normalized form, so typing "gym & fitness" resolves to the "gym"
        // item.
        ALL.firstOrNull { normalized(it.label) == n }?.let { return it }
        // An alias resolves only if its target id exists in BY_ID; otherwise the result is null.
        return ALIASES[n]?.let { BY_ID[it] }
    }

    /**
     * Categories narrowed by a query — empty query returns everything. Matches a
     * category's label or any of its items' labels/ids.
     */
    fun search(query: String): List<Category> {
        val q = normalized(query)
        if (q.isEmpty()) return CATEGORIES
        // When the category label contains the query, all of that category's items are kept.
        // Otherwise only matching items are kept, and categories left empty are dropped.
        return CATEGORIES.mapNotNull { category ->
            val items = if (normalized(category.label).contains(q)) category.items
            else category.items.filter { normalized(it.label).contains(q) || it.id.contains(q.replace(' ', '-')) }
            // The copy narrows only items; CATEGORIES itself is not modified.
            if (items.isEmpty()) null else category.copy(items = items)
        }
    }

    /** What a profile actually carries once legacy free text is split out. */
    data class Selection(val ids: List<String>, val legacy: List<String>) {
        /**
         * The count is a plain sum. Separate deduping happens in migrate, not here.
         */
        val count: Int get() = ids.size + legacy.size
    }

    /**
     * Split a profile's interests into catalog ids and genuinely unknown labels.
     *
     * Valid [ids] are kept; any [typed] legacy entry that maps to an existing id
     * is folded into it rather than listed twice. Unmatched text survives in
     * [Selection.legacy].
     */
    fun migrate(ids: List<String>, typed: List<String>): Selection {
        // Insertion order keeps stored ids first, in their original order, and repeated ids
        // collapse. Ids that fail the slug pattern are dropped. Well-formed ids absent from the
        // catalog are kept.
        val kept = LinkedHashSet<String>().apply { addAll(ids.filter { isId(it) }) }
        val legacy = ArrayList<String>()
        for (raw in typed) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) continue
            val hit = match(trimmed)
            // A matched typed entry joins the id set, so a legacy "hikes" next to a stored
            // "hiking" yields one entry.
            if (hit != null) { kept.add(hit.id); continue }
            // Dedupe the legacy leftovers by their normalized text.
            val n = normalized(trimmed)
            // This compares against label(), so an unmatched text equal to an uncatalogued id's
            // title-cased slug is dropped too. For example, "salsa night" against kept
            // "salsa-night" ("Salsa Night").
            val duplicate = kept.any { normalized(label(it)) == n } ||
                legacy.any { normalized(it) == n }
            // The first spelling seen is kept, with its original casing.
            if (!duplicate) legacy.add(trimmed)
        }
        return Selection(kept.toList(), legacy)
    }

    /**
     * The wire labels to send: labels not ids, trimmed to 24 chars, deduplicated
     * case-insensitively, cut to twelve.
     */
    fun wireLabels(selection: Selection): List<String> {
        val out = ArrayList<String>()
        for (raw in (selection.ids.map(::label) + selection.legacy)) {
            // Truncation happens before the duplicate check, so two labels sharing their first 24
            // characters collapse into one.
            val cleaned = raw.trim().take(24)
            if (cleaned.isEmpty()) continue
            if (out.none { it.equals(cleaned, ignoreCase = true) }) out.add(cleaned)
        }
        // The cap applies after dedupe. Id labels come before legacy text, so legacy entries are
        // the first cut. The cap is 12, while MAX_PICKS is 10.
        return out.take(12)
    }

    /** One interest as it should read on screen, whichever side it came from. */
    data class Shown(val text: String, val emoji: String?, val known: Boolean)

    /** Everything a profile carries, as it should *read* — catalog ids in label +
     *  emoji, genuinely unknown text as itself. */
    fun shown(details: ProfileDetails): List<Shown> {
        /**
         * migrate runs on every call, so legacy text that now matches the catalog is shown as its
         * curated item.
         */
        val split = migrate(details.interestIds, details.interests)
        val known = split.ids.map { id ->
            val found = BY_ID[id]
            // A well-formed id missing from the catalog is shown by its title-cased slug, with no
            // emoji, and marked unknown.
            if (found != null) Shown(found.label, found.emoji, true) else Shown(label(id), null, false)
        }
        return known + split.legacy.map { Shown(it, null, false) }
    }
}
