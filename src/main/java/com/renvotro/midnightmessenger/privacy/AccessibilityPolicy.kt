/*
 * Checks preferences in a fixed order and returns the first rule that fails.
 */
package com.renvotro.midnightmessenger.privacy

object AccessibilityPolicy {
    fun evaluate(preferences: AccessibilityPreferences): AccessibilityDecision {
        return when {
            // The range is inclusive: 1.0 and 2.0 pass, 2.01 fails, and NaN fails too.
            preferences.textScale !in 1f..2f -> AccessibilityDecision.TEXT_SCALE_INVALID
            preferences.minimumTouchTargetDp < 48 ->
                AccessibilityDecision.TOUCH_TARGET_TOO_SMALL
            !preferences.privacyStatusUsesTextAndShape ->
                AccessibilityDecision.COLOR_ONLY_STATUS
            else -> AccessibilityDecision.VALID
        }
    }
}
