package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ProfileInterestCatalog

/**
 * The onboarding community picker. It has three jobs:
 *
 *  1. **Community cards.** Which directory communities appear in the picker,
 *     and the pre-pick derived from the onboarding answers.
 *  2. **Interest chips.** Which profile tags get suggested (derived from the
 *     [Interests] table), plus the opt-in 18+ chips.
 *  3. **Help is pre-picked.** `#help` is required and always selected.
 *
 * Everything here is pure; the screen only renders it.
 */
object OnboardingCommunities {

    /** The required handle. */
    const val HELP_HANDLE = "help"

    /** At most this many chips may be selected (picks beyond it are ignored). */
    const val MAX_PICKS = 10

    /**
     * Tags whose category list contains "singles". Pick-derivation excludes
     * them so an 18+ pick never acts as a community signal.
     */
    val ADULT_TAGS: Set<String> =
        Interests.TABLE.filterValues { "singles" in it }.keys

    /** The 18+ chips appended to the interest catalog. */
    val ADULT_CHIPS: List<ProfileInterestCatalog.Item> = listOf(
        ProfileInterestCatalog.Item("meeting-people", "Meeting people (18+)", "🤝"),
        ProfileInterestCatalog.Item("dating", "Dating (18+)", "💞"),
    )

    /** Localised labels for the 18+ chips; null for any other id. */
    fun adultChipLabel(id: String): Int? = when (id) {
        "meeting-people" -> R.string.onb_chip_meeting_people
        "dating" -> R.string.onb_chip_dating
        else -> null
    }

    /**
     * The Midnight-operated community channels shown in onboarding, listed as
     * (handle, fallback category) so they can be added from the listed
     * directory even when they are not among the official rows.
     */
    val MIDNIGHT_HANDLES: List<Pair<String, String>> = listOf(
        "help" to "help",
        "strangers" to "strangers",
        "travel" to "travel",
        "espanol" to "spanish",
        "worldmobile" to "worldmobile",
        "midnight" to "midnight",
        "cardano" to "cardano",
        "singles" to "singles",
        "carriermsg" to "other",
        "midnightselect" to "other",
    )

    /**
     * May this id be stored as a community tag? It must be a known [Interests]
     * tag and must not be an 18+ tag.
     */
    fun matchesCommunity(id: String): Boolean =
        Interests.TABLE.containsKey(id) && id !in ADULT_TAGS

    /**
     * The persisted community signal: the picked ids that are known
     * [Interests] tags and not 18+ tags, without duplicates, capped at 12.
     */
    fun communityTags(picked: Collection<String>): List<String> =
        picked.asSequence()
            .filter { matchesCommunity(it) }
            .distinct()
            .take(12)
            .toList()

    /**
     * The profile vocabulary to persist: picked catalog ids that are not 18+
     * tags, without duplicates, capped at 10.
     */
    fun profileIds(picked: Collection<String>): List<String> =
        picked.asSequence()
            .filter { it !in ADULT_TAGS && ProfileInterestCatalog.isId(it) }
            .distinct()
            .take(10)
            .toList()

    /**
     * The pre-pick for the community cards: the categories for the chips
     * picked, with `#help` always included. What actually gets joined is a
     * separate, stricter rule — [toJoin].
     */
    fun categories(picked: Collection<String>): Set<String> {
        // Insertion order follows the picks, and a category shared by several picks appears once.
        val out = LinkedHashSet<String>()
        // Ids missing from the table add no categories.
        for (id in picked) Interests.TABLE[id]?.let(out::addAll)
        out += HELP_HANDLE
        // This runs after the help add, so an 18+ pick never pre-picks the singles category.
        out -= "singles" // the adult rooms only join via the age gate
        return out
    }

    /** Did the user pick any 18+ tag? */
    fun wantsSingles(picked: Collection<String>): Boolean =
        picked.any { it in ADULT_TAGS }

    /**
     * The official rows plus any [MIDNIGHT_HANDLES] room missing from them but
     * present in [listed]. Added rooms are ordered after the official ones by
     * their roster position and fall back to the roster category.
     */
    fun withListed(official: List<DirectoryCommunity>, listed: List<DirectoryCommunity>): List<DirectoryCommunity> {
        // Lowercased so the roster check below ignores case, e.g. an official "Travel" row blocks
        // the roster "travel" entry.
        val officialHandles = official.map { it.handle.lowercase() }.toSet()
        // Extras get order = roster index + 100, so "travel" at index 2 gets 102. The roster
        // category is used only when the listed row has none.
        val extras = MIDNIGHT_HANDLES.mapIndexedNotNull { index, (handle, category) ->
            if (handle in officialHandles) {
                null
            } else {
                // A roster room absent from both official and listed rows is dropped, and only the
                // first listed match is used.
                listed.firstOrNull { it.handle.equals(handle, ignoreCase = true) }
                    ?.let { it.copy(order = index + 100, category = it.category ?: category) }
            }
        }
        // Official rows come first, unchanged. Extras keep roster order.
        return official + extras
    }

    /**
     * The pick-derived card list:
     *
     *  - `#help` is required and pre-picked.
     *  - 18+ rooms are locked unless the user is verified 18+; they are marked
     *    matched only when the user picked an 18+ tag.
     *  - Everything else is off by default. Rooms whose category was derived
     *    from the picks, or whose handle is in [suggested], are marked matched
     *    and rank first, but are never pre-selected.
     *
     * Help sorts first, then matched non-adult rooms, then the rest, then adult rooms.
     */
    fun cards(
        defaults: List<DirectoryCommunity>,
        picked: Collection<String>,
        suggested: Collection<String>?,
        verifiedAdult: Boolean,
    ): List<Card> {
        // Help has its own card, so its category must not count as a derived match.
        val derived = categories(picked) - HELP_HANDLE
        // Suggested handles, normalised to lowercase without a leading "@".
        val _signalHandles = suggested?.map { it.lowercase().removePrefix("@") }?.toSet().orEmpty() - HELP_HANDLE
        val wantsSingles = wantsSingles(picked)
        // Both sorts are stable, so cards within one rank keep ascending order.
        val sorted = defaults.sortedBy { it.order }
        return sorted.map { community ->
            when {
                // Checked before the adult test, so a help room is required even if it is
                // age-gated.
                isHelp(community) -> Card(community, required = true, locked = false, matched = false)
                isAdult(community) ->
                    Card(
                        community = community,
                        required = false,
                        locked = !verifiedAdult,
                        matched = wantsSingles,
                    )
                else -> {
                    val category = community.category
                    val rankedDerived = (category != null && category in derived) || community.handle in _signalHandles
                    Card(community, required = false, locked = false, matched = rankedDerived)
                }
            }
        }.sortedBy(::rank)
    }

    /** Sort key: Help → matched non-adult → other → adult. */
    private fun rank(c: Card): Int = when {
        // Adult is tested before matched, so a matched 18+ room still sorts last.
        c.required -> 0
        c.adult -> 3
        c.matched -> 1
        else -> 2
    }

    /** The initial selection: only the required cards. */
    fun initialSelection(cards: List<Card>): Set<String> =
        cards.asSequence().filter { it.required }.map { it.community.handle }.toSet()

    /** Pure toggle: required cards stay selected, adult rooms are never selected here. */
    fun toggle(selection: Set<String>, card: Card): Set<String> = when {
        // Toggling the required card never deselects it.
        card.required -> selection + card.community.handle
        // Adult handles are always removed here, never added, even when unlocked.
        card.adult -> selection - card.community.handle
        card.community.handle in selection -> selection - card.community.handle
        else -> selection + card.community.handle
    }

    /**
     * The communities to join, from the shown cards plus the current selection.
     * Required rows always join, other non-adult rows only when selected, adult
     * rows never.
     */
    fun toJoin(cards: List<Card>, selection: Set<String>): List<DirectoryCommunity> =
        cards.filter {
            // An adult handle in the selection still never joins.
            it.adult.not() && (it.required || it.community.handle in selection)
        }.map { it.community }

    /** CTA label resource; `null` means plain "Continue" (no extra rooms). */
    fun joinLabel(extra: Int): Int? = when {
        // Zero extra rooms gives the plain label. Any other count uses the plural resource.
        extra == 0 -> null
        else -> R.plurals.onb_join_more_continue
    }

    /**
     * The interest-chip groups: the catalog's search result with an 18+ group
     * appended. [query] also filters the 18+ chips by label or id.
     */
    fun groups(query: String): List<ProfileInterestCatalog.Category> {
        // The catalog gets the raw query. Only the 18+ filter trims and lowercases it.
        val catalog = ProfileInterestCatalog.search(query)
        val q = query.trim().lowercase()
        // An empty query keeps both 18+ chips. Spaces match id hyphens, so "meeting people"
        // matches "meeting-people".
        val matchingAdult = ADULT_CHIPS.filter { chip ->
            q.isEmpty() || chip.label.lowercase().contains(q) ||
                chip.id.contains(q.replace(' ', '-'))
        }
        // No empty 18+ group is appended.
        if (matchingAdult.isEmpty()) return catalog
        return catalog + ProfileInterestCatalog.Category(
            "adult",
            "Meeting people (18+)",
            matchingAdult,
        )
    }

    /** A pure pick toggle; adding stops at [MAX_PICKS]. */
    fun togglePick(picked: List<String>, id: String): List<String> = when {
        // Removal works even at the cap. List minus drops only the first occurrence.
        id in picked -> picked - id
        // At MAX_PICKS, a new id leaves the list unchanged.
        picked.size >= MAX_PICKS -> picked
        else -> picked + id
    }

    /**
     * One community card. [matched] ranks a card; [locked] is the age-gate
     * lock; [required] is the `#help` card.
     */
    data class Card(
        val community: DirectoryCommunity,
        val required: Boolean,
        val locked: Boolean,
        val matched: Boolean,
    ) {
        /** Whether this card is an 18+ room. */
        val adult: Boolean get() = isAdult(community)
    }

    /**
     * Matches by category or handle, case-sensitive.
     */
    fun isHelp(c: DirectoryCommunity): Boolean =
        c.category == HELP_HANDLE || c.handle == HELP_HANDLE

    /**
     * An 18+ room is either flagged age-gated or in the singles category.
     */
    fun isAdult(c: DirectoryCommunity): Boolean =
        c.ageGated || c.category == "singles"
}
