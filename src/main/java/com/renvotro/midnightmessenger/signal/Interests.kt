package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import org.json.JSONObject

/**
 * Interest tags. [TABLE] maps a picked tag to the community categories it suggests:
 * midnight / cardano / builders / travel / spanish / singles / worldmobile plus help / strangers.
 * [parseTable] reads the same kind of matrix from a server document.
 */
object Interests {

    /** Most interests the picker accepts. */
    const val MAX_PICKS = 12

    /**
     * A linked map keeps insertion order, which chips() uses by default and parseTable() uses to
     * order known tags.
     */
    val TABLE: Map<String, List<String>> = linkedMapOf(
        "new-here" to listOf("help", "strangers"),
        "privacy" to listOf("help", "midnight"),
        "zero-knowledge" to listOf("midnight", "builders"),
        "developers" to listOf("builders"),
        "building" to listOf("builders"),
        "startups" to listOf("builders"),
        "crypto" to listOf("midnight", "cardano"),
        "blockchain" to listOf("midnight", "cardano"),
        "midnight" to listOf("midnight"),
        "cardano" to listOf("cardano"),
        "staking" to listOf("cardano"),
        "defi" to listOf("cardano", "midnight"),
        "travel" to listOf("travel"),
        "digital-nomad" to listOf("travel", "worldmobile"),
        "languages" to listOf("spanish", "travel"),
        "spanish" to listOf("spanish"),
        "espanol" to listOf("spanish"),
        "latin-america" to listOf("spanish", "travel"),
        "world-mobile" to listOf("worldmobile"),
        "connectivity" to listOf("worldmobile"),
        "telecom" to listOf("worldmobile"),
        "dating" to listOf("singles"),
        "singles" to listOf("singles"),
        "meeting-people" to listOf("singles")
    )

    /**
     * A tag with no entry here gets the ✨ fallback label built from its id in chips().
     */
    private val LABELS: Map<String, Pair<String, String>> = mapOf(
        "new-here" to ("💡" to "New here / how it works"),
        "privacy" to ("🔐" to "Privacy"),
        "zero-knowledge" to ("🧩" to "Zero-knowledge"),
        "developers" to ("👩‍💻" to "Developers"),
        "building" to ("🛠️" to "Building on Midnight"),
        "startups" to ("🚀" to "Startups"),
        "crypto" to ("🪙" to "Crypto"),
        "blockchain" to ("⛓️" to "Blockchain"),
        "midnight" to ("🛡️" to "Shielded chains"),
        "cardano" to ("🔷" to "Cardano"),
        "staking" to ("📈" to "Staking"),
        "defi" to ("🏦" to "DeFi"),
        "travel" to ("✈️" to "Travel"),
        "digital-nomad" to ("🧳" to "Digital nomad"),
        "languages" to ("🗣️" to "Languages"),
        "spanish" to ("🇪🇸" to "Spanish"),
        "espanol" to ("💬" to "Español"),
        "latin-america" to ("🌎" to "Latin America"),
        "world-mobile" to ("📶" to "World Mobile"),
        "connectivity" to ("📡" to "Connectivity"),
        "telecom" to ("☎️" to "Telecom"),
        "dating" to ("💞" to "Dating (18+)"),
        "singles" to ("💘" to "Singles (18+)"),
        "meeting-people" to ("🤝" to "Meeting people (18+)")
    )

    /**
     * Only 2 to 24 characters of lowercase ASCII letters, digits, '_' or '-' are accepted, so
     * uppercase or spaced tags are dropped rather than normalised.
     */
    private val TAG = Regex("^[a-z0-9_-]{2,24}$")

    /** The chip set for the given tags (default: the whole TABLE). Unknown tags that pass
     * TAG get a generic fallback label. */
    fun chips(tags: List<String> = TABLE.keys.toList()): List<Interest> {
        // distinct() keeps the first occurrence, so the chip order follows the input order.
        val keep = tags.filter { TAG.matches(it) }.distinct()
        // The fallback label capitalises each dash-separated word, e.g. "deep-sea" becomes "Deep
        // Sea".
        return keep.map { id ->
            val (icon, label) = LABELS[id] ?: ("✨" to id.split("-")
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } })
            // True only when TABLE maps the tag to the singles category; tags not in TABLE get
            // false.
            Interest(id, label, icon, TABLE[id]?.contains("singles") == true)
        }
    }

    /** Chips for every tag in [TABLE]. */
    val ALL: List<Interest>
        get() = chips()

    /** Translated label for a curated tag; other tags fall back to the English label above. */
    fun labelRes(tag: String): Int? = when (tag) {
        "spanish" -> R.string.comm_interest_spanish
        "meeting-people" -> R.string.comm_interest_meeting_people
        "staking" -> R.string.comm_interest_staking
        "digital-nomad" -> R.string.comm_interest_digital_nomad
        "building" -> R.string.comm_interest_building
        "telecom" -> R.string.comm_interest_telecom
        "crypto" -> R.string.comm_interest_crypto
        "dating" -> R.string.comm_interest_dating
        "travel" -> R.string.comm_interest_travel
        "privacy" -> R.string.comm_interest_privacy
        "latin-america" -> R.string.comm_interest_latin_america
        "zero-knowledge" -> R.string.comm_interest_zero_knowledge
        "blockchain" -> R.string.comm_interest_blockchain
        "startups" -> R.string.comm_interest_startups
        "new-here" -> R.string.comm_interest_new_here
        "languages" -> R.string.comm_interest_languages
        "developers" -> R.string.comm_interest_developers
        "connectivity" -> R.string.comm_interest_connectivity
        "singles" -> R.string.comm_interest_singles
        else -> null
    }

    /**
     * Tags without a string resource show the Interest's own English or fallback label.
     */
    fun label(context: Context, interest: Interest): String = labelRes(interest.id)?.let(context::getString) ?: interest.label

    /** Parse a server matrix ({interests:{tag:[…]}}) into the tag list.
     * Known tags keep TABLE's order; server-only tags are sorted to the end.
     * Null on malformed or empty input. */
    fun parseTable(text: String): List<String>? = try {
        // Only the keys of "interests" are read and their arrays are ignored. A missing or
        // non-object "interests" returns null, and invalid JSON is caught below.
        val serverTags = JSONObject(text.trim()).optJSONObject("interests")
            ?.keys()?.asSequence()?.filter { TAG.matches(it) }?.toSet() ?: return null
        (TABLE.keys.filter { it in serverTags } + (serverTags - TABLE.keys).sorted()).takeIf { it.isNotEmpty() }
    } catch (e: Throwable) { null }

    /** Keep only valid tags, without duplicates. */
    fun valid(ids: Collection<String>): List<String> = ids.filter { TAG.matches(it) }.distinct()

    /** The communities implied by the picked interests (+ help), as handles. */
    fun localSuggest(picked: Collection<String>, defaults: List<DirectoryCommunity>): List<String> {
        // "help" is always added, so even an empty pick suggests the help communities. Picks not
        // in TABLE add nothing.
        val cats = picked.flatMap { TABLE[it].orEmpty() }.toSet() + "help"
        // The order follows defaults, not the picks.
        return defaults.filter { it.category in cats }.map { it.handle }
    }

    /** Tick the given handles but never the 18+ ones. */
    fun preselect(defaults: List<DirectoryCommunity>, suggested: Collection<String>): Set<String> {
        // Suggestions are lowercased and lose a leading "@", but default handles are compared as
        // they are.
        val want = suggested.map { it.lowercase().removePrefix("@") }.toSet()
        // Either ageGated or the singles category alone excludes a community.
        return defaults.filter { !it.ageGated && it.category != "singles" && it.handle in want }.map { it.handle }.toSet()
    }

    /**
     * Unlisted ids only get their first letter capitalised, e.g. "gaming" becomes "Gaming".
     */
    fun categoryLabel(id: String) = when (id) {
        "spanish" -> "Español"
        "midnight" -> "Midnight"
        "cardano" -> "Cardano"
        "builders" -> "Builders"
        "worldmobile" -> "World Mobile"
        "travel" -> "Travel"
        "strangers" -> "Meet Strangers"
        "help" -> "Help"
        "other" -> "Other"
        "singles" -> "Adult 18+"
        else -> id.replaceFirstChar { it.uppercase() }
    }

    /**
     * Only these categories have translations; all others use the English labels above.
     */
    fun categoryLabel(context: Context, id: String) = when (id) {
        "builders" -> context.getString(R.string.comm_category_builders)
        "travel" -> context.getString(R.string.comm_category_travel)
        "strangers" -> context.getString(R.string.comm_category_strangers)
        "help" -> context.getString(R.string.comm_category_help)
        "other" -> context.getString(R.string.comm_category_other)
        "singles" -> context.getString(R.string.comm_category_adult)
        else -> categoryLabel(id)
    }
}
