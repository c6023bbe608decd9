/*
 * Pure functions over a CommunityProfile value that return new values and never store anything.
 * They toggle interests under a cap of five, tell whether an interest is still missing, decide
 * when an edited profile may be saved, and build summary and hint text.
 */
package com.renvotro.midnightmessenger.connections

object CommunityProfileReview {
    fun toggleInterest(
        profile: CommunityProfile,
        interest: CommunityInterest,
    ): CommunityProfile {
        val selected = interest in profile.interests
        // A selected interest can always be removed, but an unselected one is added only while
        // fewer than five are chosen. With five already chosen, adding a sixth returns the same
        // profile unchanged.
        return if (selected || profile.interests.size < 5) {
            profile.copy(
                interests = if (selected) profile.interests - interest else profile.interests + interest,
            )
        } else {
            profile
        }
    }

    fun needsInterest(profile: CommunityProfile): Boolean =
        profile.interestPriority == MatchPriority.REQUIRED && profile.interests.isEmpty()

    /**
     * Saving needs a change from the initial profile and a codec validation that does not throw.
     * Any exception from validate counts as invalid.
     */
    fun canSave(profile: CommunityProfile, initial: CommunityProfile): Boolean =
        profile != initial && runCatching { CommunityProfileCodec.validate(profile) }.isSuccess

    fun preferenceSummary(profile: CommunityProfile): List<String> = listOf(
        "Purpose: ${profile.purposePriority.label} · ${profile.purpose.label}",
        "Shared interests: ${profile.interestPriority.label}",
        "Government ID: ${profile.governmentIdPriority.label} · Not verified here",
    )

    fun preparationHints(profile: CommunityProfile): List<String> = buildList {
        if (profile.name.isBlank()) add("Add a profile name when you're ready.")
        if (profile.introduction.isBlank()) add("Add an introduction when you're ready.")
        // This uses the same check as needsInterest, so the hint appears exactly when a required
        // interest list is empty.
        if (needsInterest(profile)) add("Choose an interest or change Shared interests from Must match.")
        if (profile.purpose == CommunityPurpose.RELATIONSHIPS) {
            add(
                "Relationship discovery will require a current private adult-age proof and photo verification. " +
                    "Those services are not connected."
            )
        }
    }
}
