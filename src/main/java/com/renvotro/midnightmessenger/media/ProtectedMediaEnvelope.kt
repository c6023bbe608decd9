/*
 * Describes stored protected media by identifiers, a key commitment, a stripping flag, sensitivity
 * and state, which defaults to ACTIVE.
 */
package com.renvotro.midnightmessenger.media

data class ProtectedMediaEnvelope(
    val mediaId: String,
    val encryptedPayloadId: String,
    val contentKeyCommitment: String,
    val metadataStripped: Boolean,
    val sensitivity: MediaSensitivity,
    val state: ProtectedMediaState = ProtectedMediaState.ACTIVE,
)
