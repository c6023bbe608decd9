/*
 * Bundles the settings that a named privacy preset produces, as built by
 * PrivacyPresetPolicy.configuration.
 */
package com.renvotro.midnightmessenger.privacy

data class PrivacyPresetConfiguration(
    val profileVisibility: String,
    val notificationPreview: NotificationPreview,
    val unknownMessagesGoToRequests: Boolean,
    val exactLocationSharedByDefault: Boolean,
    val proofPreviewRequired: Boolean
)
