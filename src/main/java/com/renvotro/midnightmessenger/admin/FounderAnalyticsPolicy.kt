package com.renvotro.midnightmessenger.admin

object FounderAnalyticsPolicy {
    const val MINIMUM_REGION_BUCKET_SIZE: Long = 100

    /**
     * Filters public region counts so a region containing fewer than 100 users is
     * omitted.
     */
    fun publishableRegions(buckets: List<PrivateRegionBucket>): List<PrivateRegionBucket> =
        buckets.filter { it.userCount >= MINIMUM_REGION_BUCKET_SIZE }

    /**
     * Founding Pass changes require a strongly authenticated administrator and the
     * estimated proof capacity must cover every member of the proposed limit.
     */
    fun evaluateCohortLimit(
        proposedLimit: Int,
        estimatedProofCapacity: Long,
        estimatedProofsPerMember: Long,
        stronglyAuthenticated: Boolean,
    ): CohortLimitDecision = when {
        // Auth is checked first, so an unauthenticated caller gets REQUIRES_STRONG_AUTH even for
        // an invalid limit.
        !stronglyAuthenticated -> CohortLimitDecision.REQUIRES_STRONG_AUTH
        proposedLimit < 1 -> CohortLimitDecision.INVALID_LIMIT
        // Widened to Long before multiplying; e.g. 500 members × 4 proofs = 2000 passes when
        // capacity is exactly 2000.
        proposedLimit.toLong() * estimatedProofsPerMember > estimatedProofCapacity ->
            CohortLimitDecision.INSUFFICIENT_CAPACITY
        else -> CohortLimitDecision.ALLOW
    }
}
