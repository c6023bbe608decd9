/*
 * Rules for private matches: a seven-day lifetime, an allowlist for labels shown on success, and
 * checks for activity and discoverability.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Duration
import java.time.Instant

object PrivateMatchPolicy {
    val lifetime: Duration = Duration.ofDays(7)
    private val allowedSuccessLabels = setOf(
        "Age", "Distance", "Intentions", "Verified human", "Photo verified", "Government ID",
        "Interests", "Lifestyle", "Community", "Group requirements"
    )

    /**
     * Keeps allowlisted labels in input order, drops repeats after the first, then caps at six;
     * [Age, Foo, Age, Distance] gives [Age, Distance].
     */
    fun sanitizeSuccessfulLabels(labels: List<String>): List<String> =
        labels.filter { it in allowedSuccessLabels }.distinct().take(6)

    fun isActive(match: PrivateMatch, now: Instant): Boolean = match.mutuallyEligible && now < match.expiresAt
    fun canRevealFailureReason(): Boolean = false
    fun isDiscoverable(isAdult: Boolean, photoVerified: Boolean, blocked: Boolean): Boolean =
        isAdult && photoVerified && !blocked
}
