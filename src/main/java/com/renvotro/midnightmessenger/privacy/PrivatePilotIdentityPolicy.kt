/*
 * Accepts or rejects a companion package by version, permission owner, protection level and
 * signing certificates. Person routes also need version 28 or later on top of the general route
 * check.
 */
package com.renvotro.midnightmessenger.privacy

import java.security.MessageDigest

object PrivatePilotIdentityPolicy {
    const val PACKAGE = "com.renvotro.midnightmessenger.privatepilot.liveprobe"

    fun acceptsPersonRoute(version: Long, permissionOwner: String, protectionLevel: Int) =
        version >= 28L && acceptsRoute(version, permissionOwner, protectionLevel)

    fun acceptsRoute(version: Long, permissionOwner: String, protectionLevel: Int) =
        version >= 17L && permissionOwner == "app.midnightselect.android.full" && protectionLevel == android.content.pm.PermissionInfo.PROTECTION_SIGNATURE

    /**
     * Requires exactly one nonempty signer on each side, compared in constant time with
     * MessageDigest.isEqual.
     */
    fun accepts(packageName: String, version: Long, ours: List<ByteArray>, theirs: List<ByteArray>) =
        packageName == PACKAGE && version >= 7L && ours.size == 1 && theirs.size == 1 && ours.single().isNotEmpty() && MessageDigest.isEqual(ours.single(), theirs.single())
}
