package com.renvotro.midnightmessenger.signal

/**
 * Pure planning rules for the group-info and membership-management dialogs.
 */
object GroupInfoPlan {
    /** Maximum number of members a group may hold. */
    const val LIMIT = 50

    /**
     * [members] display-ordered, duplicates dropped: me first, then the
     * [leaders], then the rest, each band keeping its original order.
     */
    fun order(members: List<String>, me: String?, leaders: Collection<String>): List<String> {
        // distinct keeps each id's first occurrence, which fixes its position within its band.
        val deduped = members.distinct()
        val leaderSet = leaders.toSet()
        // A null me matches no member, so this band is empty and everyone falls into the later
        // bands.
        val mine = deduped.filter { it == me }
        // me is excluded even when it is a leader, so it appears exactly once.
        val leading = deduped.filter { it != me && it in leaderSet }
        val others = deduped.filter { it != me && it !in leaderSet }
        return mine + leading + others
    }

    /** Slots left under the [LIMIT] ceiling (never negative). */
    fun roomLeft(memberCount: Int): Int = (LIMIT - memberCount).coerceAtLeast(0)

    /**
     * May [me] remove [member] from this group? Never yourself; otherwise only
     * when you are a managed admin or the community owner.
     */
    fun canRemove(
        member: String,
        me: String?,
        managedAdmin: Boolean,
        communityOwner: String?,
    ): Boolean = me != null && member != me &&
        (managedAdmin || (communityOwner != null && communityOwner == me))

    /**
     * Add targets: candidates that are not blank, not "me" and not already
     * in the group, deduped.
     */
    fun addable(candidates: List<String>, members: Collection<String>, me: String?): List<String> =
        candidates
            .filter { it.isNotBlank() && it != me && it !in members }
            .distinct()

    /**
     * One pick-list interaction: toggling an id off always works; toggling one
     * on only works while the picks still fit in the [roomLeft] slots.
     */
    fun toggle(picks: List<String>, id: String, memberCount: Int): List<String> = when {
        // Removal is checked first, so an id already picked can always be unticked, even when the
        // group is full.
        id in picks -> picks - id
        // With 48 members, roomLeft is 2, so a third pick is ignored. At 50 or more members,
        // nothing can be added.
        picks.size >= roomLeft(memberCount) -> picks
        else -> picks + id
    }

    /**
     * Typed usernames → add candidates: split on commas, spaces and newlines,
     * strip a leading at-sign, lowercase, drop blanks, dedupe.
     */
    fun typedUsernames(text: String): List<String> =
        text.split(',', ' ', '\n')
            .map { it.trim().removePrefix("@").lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
}
