/*
 * Possible outcomes of checking an activation receipt for invite achievements.
 */
package com.renvotro.midnightmessenger.invite

enum class AchievementDecision { ACCEPT, DUPLICATE, INVALID_ISSUER, SELF_REFERRAL, WRONG_INVITER }
