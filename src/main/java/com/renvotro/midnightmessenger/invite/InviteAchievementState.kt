/*
 * Immutable invite progress; processedActivationIds lets evaluate reject repeated receipts.
 */
package com.renvotro.midnightmessenger.invite

import java.util.UUID

data class InviteAchievementState(
    val confirmedActivations: Int,
    val processedActivationIds: Set<UUID>,
    val earnedBadges: Set<InviteBadge>,
    val displayBadgesOnProfile: Boolean = false
)
