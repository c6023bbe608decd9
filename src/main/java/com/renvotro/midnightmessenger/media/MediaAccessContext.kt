/*
 * Current time, expected verifier domain and nonce, and count of completed views for an access
 * check.
 */
package com.renvotro.midnightmessenger.media

import java.time.Instant

data class MediaAccessContext(
    val now: Instant,
    val expectedVerifierDomain: String,
    val expectedNonce: ByteArray,
    val completedViews: Int,
)
