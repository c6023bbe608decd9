package com.renvotro.midnightmessenger.connections

/**
 * The defaults pass validate, since with no interests the interest priority is only preferred
 * rather than required.
 */
data class CommunityProfile(
    val name: String = "",
    val introduction: String = "",
    val purpose: CommunityPurpose = CommunityPurpose.FRIENDS,
    val interests: Set<CommunityInterest> = emptySet(),
    val interestPriority: MatchPriority = MatchPriority.PREFERRED,
    val purposePriority: MatchPriority = MatchPriority.REQUIRED,
    val governmentIdPriority: MatchPriority = MatchPriority.ANY,
) {
    // User-authored profile material must not leak through an implicit log or
    // crash toString().
    override fun toString(): String = "CommunityProfile(local draft, redacted)"
}
