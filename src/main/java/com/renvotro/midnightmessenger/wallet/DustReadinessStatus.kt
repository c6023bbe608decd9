/*
 * Pairs a DustReadiness state with display text and a flag for whether a private proof may be
 * created.
 */
package com.renvotro.midnightmessenger.wallet

data class DustReadinessStatus(
    val state: DustReadiness,
    val title: String,
    val explanation: String,
    val mayCreatePrivateProof: Boolean,
)
