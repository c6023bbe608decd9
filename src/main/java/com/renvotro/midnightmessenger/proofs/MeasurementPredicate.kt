/*
 * Measurement conditions, each sealed variant carrying its own unit, so an exact value, a lower or
 * upper bound, or a range is matched exhaustively.
 */
package com.renvotro.midnightmessenger.proofs

sealed interface MeasurementPredicate {
    data class AtLeast(val value: Int, val unit: MeasurementUnit) : MeasurementPredicate
    data class AtMost(val value: Int, val unit: MeasurementUnit) : MeasurementPredicate
    data class Exact(val value: Int, val unit: MeasurementUnit) : MeasurementPredicate
    /**
     * Both range bounds share one unit.
     */
    data class Range(
        val minimum: Int,
        val maximum: Int,
        val unit: MeasurementUnit
    ) : MeasurementPredicate
}
