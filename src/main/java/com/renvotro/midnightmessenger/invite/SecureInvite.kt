package com.renvotro.midnightmessenger.invite

import java.util.UUID

/**
 * An invite handed to its recipient together with [opaqueSecret].
 * The inviter keeps only a hash of [opaqueSecret].
 */
data class SecureInvite(
    val publicId: UUID,
    val opaqueSecret: ByteArray,
    val inviterPersonaId: String,
    val policy: InvitePolicy,
    val inviterSignature: ByteArray,
)
