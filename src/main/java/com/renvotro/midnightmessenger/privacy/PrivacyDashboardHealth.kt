/*
 * Gives three dashboard health levels, declared from best to worst.
 */
package com.renvotro.midnightmessenger.privacy

enum class PrivacyDashboardHealth {
    STRONG,
    REVIEW_RECOMMENDED,
    ACTION_NEEDED,
}
