/*
 * Pairs a display amount text with a network-estimate flag.
 */
package com.renvotro.midnightmessenger.proofs

data class DustEstimate(
    val displayAmount: String,
    val networkEstimate: Boolean,
)
