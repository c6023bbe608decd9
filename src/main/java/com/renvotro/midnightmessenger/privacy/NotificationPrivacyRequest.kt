/*
 * The input to NotificationPrivacyPolicy.display, where any one true boolean forces GENERIC
 * display.
 */
package com.renvotro.midnightmessenger.privacy

data class NotificationPrivacyRequest(
    val preferredPreview: NotificationPreview,
    val deviceLocked: Boolean,
    val appLocked: Boolean,
    val privacyLockdownActive: Boolean,
    val containsWalletValue: Boolean,
    val containsSelectiveProofResult: Boolean,
)
