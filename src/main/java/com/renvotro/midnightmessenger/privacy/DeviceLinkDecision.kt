/*
 * `DeviceLinkPolicy.evaluate` returns one of these, and returns `ALLOW` only when every check
 * passes.
 */
package com.renvotro.midnightmessenger.privacy

enum class DeviceLinkDecision {
    ALLOW,
    EXPIRED,
    ALREADY_USED,
    EXISTING_DEVICE_APPROVAL_REQUIRED,
    INVALID_COMMITMENT
}
