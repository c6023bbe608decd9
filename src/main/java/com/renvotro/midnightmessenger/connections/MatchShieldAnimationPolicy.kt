/*
 * Picks which shield animation moments to play for a match.
 */
package com.renvotro.midnightmessenger.connections

object MatchShieldAnimationPolicy {
    fun sequence(reduceMotion: Boolean): List<MatchShieldMoment> {
        // With reduced motion only the final verified moment is shown; otherwise all three play in
        // order.
        return if (reduceMotion) listOf(MatchShieldMoment.MUTUALLY_VERIFIED) else listOf(
            MatchShieldMoment.TWO_HALVES,
            MatchShieldMoment.JOINING,
            MatchShieldMoment.MUTUALLY_VERIFIED
        )
    }
}
