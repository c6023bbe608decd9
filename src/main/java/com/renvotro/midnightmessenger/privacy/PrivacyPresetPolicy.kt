/*
 * Turns a preset name into its fixed settings.
 */
package com.renvotro.midnightmessenger.privacy

object PrivacyPresetPolicy {
    /**
     * The match is case-sensitive, so "open", an empty string or any unknown name gets the basic
     * preset; the three presets differ only in their label and preview mode.
     */
    fun configuration(name: String): PrivacyPresetConfiguration = when (name) {
        "Open" -> PrivacyPresetConfiguration("More approved details", NotificationPreview.SENDER_ONLY, true, false, true)
        "Maximum" -> PrivacyPresetConfiguration("Minimum details", NotificationPreview.HIDDEN, true, false, true)
        else -> PrivacyPresetConfiguration("Basic approved details", NotificationPreview.SENDER_ONLY, true, false, true)
    }
}
