/*
 * Maps each VerificationBadges value to a name string and a meaning string. Neither when block has
 * an else branch, so a new badge value will not compile until both functions give it an entry.
 */
package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.VerificationBadges

/** Name and meaning string resources for each verification badge. */
object VerificationBadgeArt {

    @StringRes fun nameRes(badge: VerificationBadges): Int = when (badge) {
        VerificationBadges.AGE_18 ->
            R.string.vbadge_age18
        VerificationBadges.ID ->
            R.string.vbadge_id
        VerificationBadges.PHOTO ->
            R.string.vbadge_photo
    }

    /**
     * This function is kept parallel to nameRes, badge for badge.
     */
    @StringRes fun meaningRes(badge: VerificationBadges): Int = when (badge) {
        VerificationBadges.AGE_18 ->
            R.string.vbadge_age18_means
        VerificationBadges.ID ->
            R.string.vbadge_id_means
        VerificationBadges.PHOTO ->
            R.string.vbadge_photo_means
    }
}
