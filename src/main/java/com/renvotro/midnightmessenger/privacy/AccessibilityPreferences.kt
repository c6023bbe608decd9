/*
 * Display settings that AccessibilityPolicy checks for text scale, touch target size and status
 * cues.
 */
package com.renvotro.midnightmessenger.privacy

data class AccessibilityPreferences(
    val textScale: Float,
    val reduceMotion: Boolean,
    val highContrast: Boolean,
    val privacyStatusUsesTextAndShape: Boolean,
    val minimumTouchTargetDp: Int,
)
