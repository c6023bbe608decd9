package com.renvotro.midnightmessenger.carrier

/**
 * Groups three nullable RCS checks: default SMS app, single registration advertised, permission
 * granted.
 */
data class RcsDeviceStatus(
    val defaultSmsApp: Boolean?,
    val singleRegistrationAdvertised: Boolean?,
    val singleRegistrationPermissionGranted: Boolean?,
)
