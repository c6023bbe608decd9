/*
 * Unlocks the wallet by biometrics, PIN or a sensitive-action prompt; the PIN path adds a
 * five-strike, 30-second lockout kept in two mutable fields.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL

class AndroidWalletUnlockGate(
    private val biometricManager: BiometricManager,
    private val pinVerifier: suspend (CharArray) -> Boolean,
    private val biometricPrompt: suspend () -> UnlockResult,
    private val sensitiveActionPrompt: suspend () -> UnlockResult,
) : WalletUnlockGate {
    private var failures = 0
    private var lockedUntil = 0L

    override suspend fun unlockWithBiometrics(): UnlockResult {
        // Either a strong biometric or the device credential is enough; if neither is available,
        // the prompt is never shown.
        if (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS)
            return UnlockResult.Failed("Biometric authentication unavailable")
        return biometricPrompt()
    }

    override suspend fun unlockWithPin(pin: CharArray): UnlockResult {
        // The finally block wipes the PIN array on every return path, including the lockout path.
        try {
            // A badly formatted PIN returns before the lockout check and does not count as a
            // failure.
            if (WalletUnlockPolicy.validatePin(pin) != PinValidation.Valid)
                return UnlockResult.Failed("Invalid PIN format")
            // After five wrong PINs, the verifier is not called for 30 seconds. The count lives only
            // in this instance.
            if (failures >= 5 && SystemClock.elapsedRealtime() < lockedUntil) return UnlockResult.RetryAfter(30)
            return if (pinVerifier(pin)) { failures = 0; UnlockResult.Unlocked }
            else {
                failures += 1
                // Failures are not reset when the lockout ends, so each further wrong PIN starts
                // another 30 seconds.
                if (failures >= 5) lockedUntil = SystemClock.elapsedRealtime() + 30_000L
                UnlockResult.Failed("Incorrect PIN")
            }
        } finally { pin.destroyPin() }
    }

    override suspend fun requireSensitiveActionAuthentication(): UnlockResult = sensitiveActionPrompt()
}
