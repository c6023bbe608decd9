/*
 * The input to `DeviceRemovalPolicy`. `biometricApproved` and both rotate flags must be true, but
 * either authorization source alone is enough.
 */
package com.renvotro.midnightmessenger.privacy

data class DeviceRemovalAuthorization(
    val targetDeviceId: String,
    val authorizedByTrustedDevice: Boolean,
    val authorizedBySeparateMessageRecovery: Boolean,
    val biometricApproved: Boolean,
    val rotateDirectSessions: Boolean,
    val rotateGroupEpochs: Boolean
)
