/*
 * A value record for one device: its id, key commitment, trust state and last-seen time.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class DeviceIdentity(
    val deviceId: String,
    val identityKeyCommitment: String,
    val trustState: DeviceTrustState,
    val lastSeenAt: Instant
)
