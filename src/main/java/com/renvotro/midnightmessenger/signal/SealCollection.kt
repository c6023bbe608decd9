package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.VerificationTiers

/**
 * The invite-yield trophy shelf. Each seal unlocks at a count of cleared invites.
 */
object SealCollection {

    /** Rarity tier of a seal. */
    enum class Rarity { COMMON, UNCOMMON, RARE, LEGENDARY }

    /** `invites` is the cleared-invite count that unlocks the seal. */
    data class Seal(val id: String, val invites: Int, val rarity: Rarity, val moves: Boolean = false)

    /**
     * Kept in ascending order of invites; next() takes the first unmet entry and depends on this
     * order.
     */
    val SEALS: List<Seal> = listOf(
        Seal("red", 1, Rarity.COMMON),
        Seal("feather", 2, Rarity.COMMON),
        Seal("loft", 3, Rarity.COMMON),
        Seal("capsule", 5, Rarity.COMMON),
        Seal("flight", 7, Rarity.UNCOMMON),
        Seal("fleck", 10, Rarity.UNCOMMON),
        Seal("telegraph", 15, Rarity.UNCOMMON),
        Seal("antique", 20, Rarity.UNCOMMON),
        Seal("brass", 30, Rarity.RARE),
        Seal("crest", 40, Rarity.RARE),
        Seal("drip", 50, Rarity.RARE, moves = true),
        Seal("cherami", 75, Rarity.LEGENDARY, moves = true),
    )

    fun earned(seal: Seal, count: Int?): Boolean = count != null && count >= seal.invites

    fun collected(count: Int?): Int = SEALS.count { earned(it, count) }

    /** The next seal to earn, or null when every seal is earned or the count is unknown. */
    fun next(count: Int?): Seal? {
        if (count == null) return null
        // For example, a count of 6 returns "flight" (7), and 75 or more returns null.
        return SEALS.firstOrNull { count < it.invites }
    }

    /**
     * True only once the count reaches the largest threshold, 75; a null count is never complete.
     */
    fun complete(count: Int?): Boolean = count != null && collected(count) == SEALS.size

    /** The user's own cleared-invite count from the verification tiers ("contributor"). */
    fun ownCount(mine: VerificationTiers.Mine?): Int? =
        mine?.step("contributor")?.invites?.coerceAtLeast(0)
}
