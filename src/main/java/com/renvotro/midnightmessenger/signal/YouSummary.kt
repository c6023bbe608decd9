package com.renvotro.midnightmessenger.signal

/**
 * Identity summary: the current tier, Keeper standing, the count of kept lofts,
 * and the full tier ladder.
 */
data class YouSummary(
    /** Tier level, 1..[MAX_TIER]; null when unknown. */
    val tier: Int?,
    /** True when the user is a Keeper, either by tier or by operator certification. */
    val keeper: Boolean,
    /** Number of kept lofts; null when unknown. */
    val lofts: Int?,
) {
    /**
     * Full tier ladder, in display order. One entry per rung with its earned
     * and next flags. The first entry is the floor; the last is the cap.
     */
    fun ladder(): List<Rung> {
        // A null tier counts as 0, so no rung is earned and rung 1 is next. At tier 3, rungs 1 to
        // 3 are earned and rung 4 is next; at MAX_TIER no rung is next.
        val reached = tier ?: 0
        return (1..MAX_TIER).map { t ->
            Rung(tier = t, earned = t <= reached, next = t == reached + 1)
        }
    }

    data class Rung(val tier: Int, val earned: Boolean, val next: Boolean)

    companion object {
        /**
         * Pure assembly — no Android dependencies.
         *
         * @param tier the user's current tier, or null when unknown; values outside 1..[MAX_TIER] are dropped.
         * @param tierSaysKeeper true when the tier marks the user as a Keeper.
         * @param operatorCertified true when the user is operator-certified.
         * @param keptLofts the user's kept-loft slug set, or null when unknown.
         */
        fun of(
            tier: Int?,
            tierSaysKeeper: Boolean?,
            operatorCertified: Boolean?,
            keptLofts: Set<String>?,
        ): YouSummary {
            // A tier of 0 or 11 becomes null, so the ladder then shows nothing earned.
            val clean = tier?.takeIf { it in 1..MAX_TIER }
            // Null Keeper flags count as false, so Keeper needs at least one flag that is exactly
            // true.
            return YouSummary(
                tier = clean,
                keeper = tierSaysKeeper == true || operatorCertified == true,
                lofts = keptLofts?.size,
            )
        }

        /** Highest tier the ladder shows. */
        const val MAX_TIER = 10
    }
}
