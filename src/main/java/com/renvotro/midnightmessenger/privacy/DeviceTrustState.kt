/*
 * The possible values of `DeviceIdentity.trustState`, one per device record.
 */
package com.renvotro.midnightmessenger.privacy

enum class DeviceTrustState {
    CURRENT,
    LINK_PENDING,
    TRUSTED,
    REMOVED,
    COMPROMISED
}
