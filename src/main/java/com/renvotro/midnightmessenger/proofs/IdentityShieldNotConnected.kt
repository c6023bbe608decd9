/*
 * Emits one NOT_CONNECTED evidence with empty commitment and records and no check time, then
 * completes.
 */
package com.renvotro.midnightmessenger.proofs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object IdentityShieldNotConnected : IdentityShieldSource {
    override fun observe(): Flow<IdentityShieldEvidence> = flowOf(
        IdentityShieldEvidence(connection = VerificationConnection.NOT_CONNECTED),
    )
}
