package com.renvotro.midnightmessenger.signalpilot

/**
 * Loft milestones: which thresholds are reached from the loft's aggregates, what to celebrate
 * (one at a time, the highest new one), and the first-look seed.
 */
object LoftMilestones {

    const val DAY_MS = 86_400_000L

    /**
     * celebrate ranks by ordinal, so declaration order is the priority; reordering changes which
     * milestone wins. Ids are matched against seen ids, so renaming one makes it celebrate again.
     */
    enum class Milestone(val id: String) {
        FIRST_MESSAGE("first-message"),
        MESSAGES_100("messages-100"),
        MESSAGES_1000("messages-1000"),
        FIRST_CALL("first-call"),
        FIRST_VIDEO_CALL("first-video-call"),
        DAYS_30("days-30"),
    }

    /** The thresholds reached. [totals] are the loft's aggregates (null = none — only the
     *  time-based one can show). */
    fun reached(totals: RelayClient.CellTotals?, linkedAtMs: Long?, nowMs: Long): Set<Milestone> {
        val out = LinkedHashSet<Milestone>()
        if (totals != null) {
            if (totals.messages >= 1) out += Milestone.FIRST_MESSAGE
            if (totals.messages >= 100) out += Milestone.MESSAGES_100
            if (totals.messages >= 1000) out += Milestone.MESSAGES_1000
            if (totals.calls >= 1) out += Milestone.FIRST_CALL
            if (totals.videoCalls >= 1) out += Milestone.FIRST_VIDEO_CALL
        }
        // A link time of zero or less counts as unknown. Thirty days is 2,592,000,000 ms; a clock
        // earlier than the link time gives a negative span and no milestone.
        if (linkedAtMs != null && linkedAtMs > 0 && nowMs - linkedAtMs >= 30 * DAY_MS) out += Milestone.DAYS_30
        return out
    }

    /**
     * What to celebrate now: of the reached milestones not yet seen, the highest one only.
     * Null = nothing new to celebrate.
     */
    fun celebrate(reached: Set<Milestone>, seenIds: Set<String>): Milestone? =
        reached.filter { it.id !in seenIds }.maxByOrNull { it.ordinal }

    /**
     * The first-look seed: the ids of the milestones already reached, to be marked seen without
     * celebrating.
     */
    fun firstLook(reached: Set<Milestone>): Set<String> = reached.map { it.id }.toSet()
}
