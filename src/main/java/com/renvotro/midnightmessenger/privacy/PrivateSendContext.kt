/*
 * Gathers the provider state, both devices, the optional session and prekey, and the current time
 * for one send.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class PrivateSendContext(
    val providerState: E2eeProviderState,
    val session: PrivateSessionDescriptor?,
    val localDevice: DeviceIdentity,
    val remoteDevice: DeviceIdentity,
    val prekeyBundle: OneTimePrekeyBundle?,
    val now: Instant
)
