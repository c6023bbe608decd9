/*
 * Match result whose constructor rejects percentages outside 0 to 100 with
 * IllegalArgumentException.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class PrivateMatch(val opaqueProfileId: String, val percentage: Int, val satisfiedCategoryLabels: List<String>, val mutuallyEligible: Boolean, val expiresAt: Instant) { init { require(percentage in 0..100) } }
