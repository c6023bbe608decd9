package com.renvotro.midnightmessenger.connections

/**
 * Capability matrix for a contact.
 */
data class CirclePermissions(
    val canMessage: Boolean,
    val canRequestProtectedMedia: Boolean,
    val canCall: Boolean,
    val canInviteToGroups: Boolean,
    val canRequestLocation: Boolean,
    val isTrustedEmergencyContact: Boolean = false,
)
