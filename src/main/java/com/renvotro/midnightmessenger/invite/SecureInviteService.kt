/*
 * Suspend operations to create, redeem and revoke invites, each reporting its outcome or failure
 * through Result.
 */
package com.renvotro.midnightmessenger.invite

import java.util.UUID

interface SecureInviteService {
    suspend fun create(policy: InvitePolicy, inviterPersonaId: String): Result<SecureInvite>
    suspend fun redeem(publicId: UUID, secret: ByteArray, recipientCommitment: ByteArray?): Result<Unit>
    suspend fun revoke(publicId: UUID): Result<Unit>
}
