/*
 * Describes one cosmetic item; a null requiredBadge means it is always unlocked.
 */
package com.renvotro.midnightmessenger.invite

data class AchievementCustomization(
    val id: String,
    val displayName: String,
    val kind: CustomizationKind,
    val requiredBadge: InviteBadge?
)
