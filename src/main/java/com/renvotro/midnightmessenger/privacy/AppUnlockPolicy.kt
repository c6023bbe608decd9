/*
 * Holds authenticator bitmasks from the AndroidX biometric library, along with pure checks on
 * them.
 */
package com.renvotro.midnightmessenger.privacy

import androidx.biometric.BiometricManager

/**
 * Which authenticators may satisfy an app unlock.
 */
object AppUnlockPolicy {
    const val DEVICE_CREDENTIAL = BiometricManager.Authenticators.DEVICE_CREDENTIAL

    const val BIOMETRIC_STRONG =
        BiometricManager.Authenticators.BIOMETRIC_STRONG

    const val BIOMETRIC_WEAK =
        BiometricManager.Authenticators.BIOMETRIC_WEAK

    /**
     * Both branches include the device credential, so includesScreenLock is true for either
     * result. Weak biometrics are dropped only from API 30 up.
     */
    fun authenticators(sdk: Int): Int = if (sdk >= 30) {
        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    } else {
        BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    }

    /**
     * Secure-lock protection must be turned off while it is enabled but the
     * device has no secure lock.
     */
    fun mustTurnOff(lockEnabled: Boolean, deviceSecure: Boolean): Boolean =
        lockEnabled && !deviceSecure

    /** True when `flags` includes the device credential. */
    fun includesScreenLock(flags: Int): Boolean = (flags and DEVICE_CREDENTIAL) != 0

    const val CANCEL_GRACE_MILLIS = 2_000L

    const val ABANDONED_MILLIS = 125_000L
}
