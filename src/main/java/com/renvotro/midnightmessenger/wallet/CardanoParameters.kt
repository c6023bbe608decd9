/*
 * Holds network fee, size and slot parameters with the time they were observed; validate rejects
 * values outside fixed bounds.
 */
package com.renvotro.midnightmessenger.wallet

data class CardanoParameters(
    val feePerByte: Long,
    val feeFixed: Long,
    val coinsPerByte: Long,
    val maxTxSize: Int,
    val maxValueSize: Int,
    val slot: Long,
    val observedAt: Long,
) {
    fun validate(now: Long) {
        require(feePerByte in 1..10_000)
        require(feeFixed in 1..10_000_000)
        require(coinsPerByte in 1..100_000)
        require(maxTxSize in 512..100_000)
        require(maxValueSize in 100..100_000)
        require(slot in 1..Long.MAX_VALUE - 900)
        // Observations older than 120_000 fail, and so do future ones: observed at 1_000 with now
        // at 121_001 gives a difference of 120_001 and fails.
        require(observedAt in 0..Long.MAX_VALUE - 120_000 && now >= observedAt && now - observedAt <= 120_000) {
            "Refresh network data"
        }
    }
}
