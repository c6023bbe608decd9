/*
 * Holds the fixed catalog of cosmetic items and decides which items are unlocked for a given set
 * of earned badges.
 */
package com.renvotro.midnightmessenger.invite

object AchievementCustomizationPolicy {
    val catalog: List<AchievementCustomization> =
        listOf(
            AchievementCustomization("theme-midnight", "Dark blue", CustomizationKind.THEME, null),
            AchievementCustomization("wallpaper-river", "Moonlit River", CustomizationKind.WALLPAPER, InviteBadge.FIRST_LIGHT),
            AchievementCustomization("shield-stars", "Starlight Shield", CustomizationKind.SHIELD_STYLE, InviteBadge.CONSTELLATION),
            AchievementCustomization("theme-aurora", "Aurora", CustomizationKind.THEME, InviteBadge.PATHFINDER)
        )

    /**
     * True when the item needs no badge or its badge is held; for example, Aurora needs
     * PATHFINDER.
     */
    fun isUnlocked(item: AchievementCustomization, badges: Set<InviteBadge>): Boolean =
        item.requiredBadge == null || item.requiredBadge in badges

    /**
     * Returns the constant false.
     */
    fun mayGateCoreCapability(): Boolean = false
}
