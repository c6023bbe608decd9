/*
 * Group permission flags; by default posting is not admin-only, but adding members is.
 */
package com.renvotro.midnightmessenger.messaging

data class GroupPermissions(
    val onlyAdminsCanPost: Boolean = false,
    val onlyAdminsCanAddMembers: Boolean = true,
    val membershipRequiresSelectiveProof: Boolean = false,
)
