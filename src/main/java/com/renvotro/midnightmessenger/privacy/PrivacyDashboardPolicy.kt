/*
 * Scores a snapshot in two tiers: any pending proof request, location share or media grant means
 * action is needed; otherwise review age and device count decide.
 */
package com.renvotro.midnightmessenger.privacy

object PrivacyDashboardPolicy {
    fun health(snapshot: PrivacyDashboardSnapshot): PrivacyDashboardHealth {
        val risky = snapshot.pendingProofRequests > 0 ||
            snapshot.activeLocationShares > 0 ||
            snapshot.activeMediaGrants > 0
        if (risky) return PrivacyDashboardHealth.ACTION_NEEDED

        // A review 90 days ago or four trusted devices gives REVIEW_RECOMMENDED, while 89 days
        // with three devices stays STRONG.
        return if (snapshot.lastSecurityReviewDaysAgo >= 90 || snapshot.trustedDevices > 3) {
            PrivacyDashboardHealth.REVIEW_RECOMMENDED
        } else {
            PrivacyDashboardHealth.STRONG
        }
    }
}
