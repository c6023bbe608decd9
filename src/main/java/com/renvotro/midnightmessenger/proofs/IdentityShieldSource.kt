/*
 * Supplies identity shield evidence as a Flow of evidence snapshots.
 */
package com.renvotro.midnightmessenger.proofs

import kotlinx.coroutines.flow.Flow

interface IdentityShieldSource {
    fun observe(): Flow<IdentityShieldEvidence>
}
