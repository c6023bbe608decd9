/*
 * Suspending contract for PIN, biometric and sensitive-action authentication, each yielding an
 * UnlockResult.
 */
package com.renvotro.midnightmessenger.wallet

interface WalletUnlockGate {
    suspend fun unlockWithPin(pin: CharArray): UnlockResult
    suspend fun unlockWithBiometrics(): UnlockResult
    suspend fun requireSensitiveActionAuthentication(): UnlockResult
}
