/*
 * Maps the SDK level and key state to one of three prompt paths, then maps the path to an
 * authenticator bitmask. The SDK check is tested first, so every key state below MIN_SDK yields
 * PLAIN.
 */
package com.renvotro.midnightmessenger.privacy

/**
 * Decides how the unlock prompt is armed, from the SDK level and the state
 * of the unlock key. Pure so the mapping is testable off device.
 */
object AppUnlockKeyPolicy {

    enum class Path {
        /** Class 3 prompt, arming an authenticated AES/GCM operation. */
        KEY,

        /** The key was invalidated; only the device credential is accepted. */
        SCREEN_LOCK_ONLY,

        /** Below API 30, or no key is available. */
        PLAIN,
    }

    enum class KeyState {
        /** The key exists and its cipher is initialised. */
        READY,

        /** Biometric enrolment changed since the key was generated. */
        INVALIDATED,

        /** Below API 30, or the key store or generator failed. */
        UNAVAILABLE,
    }

    const val MIN_SDK = 30

    /**
     * For example, sdk 33 with READY gives KEY, and sdk 33 with INVALIDATED gives
     * SCREEN_LOCK_ONLY. Both sdk 33 with UNAVAILABLE and sdk 29 with READY give PLAIN.
     */
    fun path(sdk: Int, key: KeyState): Path = when {
        sdk < MIN_SDK -> Path.PLAIN
        key == KeyState.READY -> Path.KEY
        // A lock screen may still stand after invalidation, so fall back to it.
        key == KeyState.INVALIDATED -> Path.SCREEN_LOCK_ONLY
        else -> Path.PLAIN
    }

    /** Authenticators allowed for the given path. */
    fun authenticators(sdk: Int, path: Path): Int = when (path) {
        // Only the screen-lock path narrows the set; KEY and PLAIN both use the SDK-based set from
        // AppUnlockPolicy.
        Path.SCREEN_LOCK_ONLY -> AppUnlockPolicy.DEVICE_CREDENTIAL
        else -> AppUnlockPolicy.authenticators(sdk)
    }
}
