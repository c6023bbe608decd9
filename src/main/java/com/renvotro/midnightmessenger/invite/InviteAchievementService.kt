/*
 * Suspending access to stored achievement state and to receipt verification.
 */
package com.renvotro.midnightmessenger.invite

interface InviteAchievementService {
    suspend fun currentState(): InviteAchievementState
    suspend fun verifyActivation(receipt: PrivateActivationReceipt): Result<Boolean>
}
