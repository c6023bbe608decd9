/*
 * Chooses how much of a notification to show. Any sensitive condition forces GENERIC, and
 * otherwise the user's preferred preview maps to a display.
 */
package com.renvotro.midnightmessenger.privacy

object NotificationPrivacyPolicy {
    fun display(request: NotificationPrivacyRequest): NotificationDisplay {
        val sensitive = request.deviceLocked || request.appLocked ||
            request.privacyLockdownActive || request.containsWalletValue ||
            request.containsSelectiveProofResult
        // For example, CONTENT with appLocked true gives GENERIC.
        if (sensitive) return NotificationDisplay.GENERIC
        return when (request.preferredPreview) {
            NotificationPreview.CONTENT -> NotificationDisplay.MESSAGE_CONTENT
            NotificationPreview.SENDER_ONLY -> NotificationDisplay.SENDER_ONLY
            NotificationPreview.HIDDEN -> NotificationDisplay.GENERIC
        }
    }
}
