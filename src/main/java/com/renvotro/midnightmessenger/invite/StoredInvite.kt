package com.renvotro.midnightmessenger.invite

import java.time.Instant
import java.util.UUID

/** State kept by the inviter: a hash of the secret, not the secret itself. */
data class StoredInvite(
    val publicId: UUID,
    val secretHash: ByteArray,
    val inviterPersonaId: String,
    val policy: InvitePolicy,
    val inviterSignature: ByteArray,
    val redemptionCount: Int,
    val revokedAt: Instant? = null,
)
