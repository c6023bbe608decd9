/*
 * `DeviceRemovalPolicy.evaluate` returns one of these, naming the first check that fails.
 */
package com.renvotro.midnightmessenger.privacy

enum class DeviceRemovalDecision {
    ALLOW,
    TARGET_INVALID,
    AUTHORIZATION_REQUIRED,
    BIOMETRIC_REQUIRED,
    ROTATION_REQUIRED
}
