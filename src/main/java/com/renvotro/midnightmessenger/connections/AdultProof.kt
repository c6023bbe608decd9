/*
 * Holds an age-18 proof bound to an audience, nonce and expiry.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class AdultProof(
    val provesAgeAtLeast18: Boolean,
    val audience: String,
    val nonce: ByteArray,
    val expiresAt: Instant,
)
