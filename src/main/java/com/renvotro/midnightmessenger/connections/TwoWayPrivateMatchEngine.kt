/*
 * Scores two profiles against each other from per-criterion results in both directions, giving a
 * PrivateMatch that expires one policy lifetime after matching. The same match is then checked for
 * recommendation and renewal.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

object TwoWayPrivateMatchEngine {
    fun calculate(opaqueProfileId: String, criteria: List<MutualCriterionResult>, matchedAt: Instant): PrivateMatch {
        val ignored = setOf(PreferenceImportance.DISABLED, PreferenceImportance.DOES_NOT_MATTER)
        // A criterion stays if at least one side gives it an importance other than the two ignored
        // ones; criteria both sides ignore are dropped.
        val active = criteria.filter { it.requesterImportance !in ignored || it.candidateImportance !in ignored }
        val expires = matchedAt.plus(PrivateMatchPolicy.lifetime)
        val hardFailure = active.any {
            (it.requesterImportance == PreferenceImportance.MUST_MATCH && !it.candidateSatisfiesRequester) ||
            (it.candidateImportance == PreferenceImportance.MUST_MATCH && !it.requesterSatisfiesCandidate)
        }
        // No active criteria, or an unmet MUST_MATCH in either direction, yields 0 percent, no
        // labels and an ineligible match.
        if (active.isEmpty() || hardFailure) return PrivateMatch(opaqueProfileId, 0, emptyList(), false, expires)

        // Each criterion's weight counts once per direction.
        val possible = active.sumOf { it.weight * 2 }
        val achieved = active.sumOf {
            (if (it.requesterSatisfiesCandidate) it.weight else 0) +
            (if (it.candidateSatisfiesRequester) it.weight else 0)
        }
        return PrivateMatch(
            opaqueProfileId = opaqueProfileId,
            percentage = (achieved * 100.0 / possible).toInt().coerceIn(0, 100),
            satisfiedCategoryLabels = PrivateMatchPolicy.sanitizeSuccessfulLabels(
                active.filter { it.requesterSatisfiesCandidate && it.candidateSatisfiesRequester }.map { it.categoryLabel }
            ),
            mutuallyEligible = true,
            expiresAt = expires
        )
    }

    fun recommend(match: PrivateMatch, settings: RecommendationSettings, shownToday: Int, now: Instant): Boolean =
        settings.enabled && PrivateMatchPolicy.isActive(match, now) && match.percentage >= settings.minimumMatchPercent && shownToday < settings.maximumRecommendationsPerDay

    /**
     * The new expiry counts from now, not from the old expiry.
     */
    fun renew(match: PrivateMatch, requestedByParticipant: Boolean, now: Instant): MatchRenewalDecision = when {
        !requestedByParticipant -> MatchRenewalDecision.Blocked("Only either matched participant may renew")
        !match.mutuallyEligible -> MatchRenewalDecision.Blocked("An ineligible match cannot be renewed")
        else -> MatchRenewalDecision.Renewed(match.copy(expiresAt = now.plus(PrivateMatchPolicy.lifetime)))
    }
}
