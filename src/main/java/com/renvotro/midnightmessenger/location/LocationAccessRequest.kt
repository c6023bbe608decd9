/*
 * Gathers every input needed to judge one viewer's access to an owner's shared location at a given
 * instant.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

data class LocationAccessRequest(
    val grant: LocationGrant,
    val viewerCommitment: ByteArray,
    val requestedView: SharedLocationView,
    val now: Instant,
    val ownerInsideSafetyZone: Boolean,
    val ownerAppInForeground: Boolean,
    val persistentLiveIndicatorActive: Boolean,
    val backgroundPermissionGranted: Boolean,
    val eitherUserBlocked: Boolean
)
