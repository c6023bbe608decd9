/*
 * Pairs a permission purpose with three flags: whether the user started the feature, whether an
 * explanation was shown, and whether the user can continue without the permission.
 */
package com.renvotro.midnightmessenger.privacy

data class PermissionRequestPolicy(
    val purpose: PermissionPurpose,
    val userStartedFeature: Boolean,
    val explanationShown: Boolean,
    val canContinueWithoutPermission: Boolean,
)
