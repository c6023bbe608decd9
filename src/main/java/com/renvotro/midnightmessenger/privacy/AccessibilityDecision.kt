/*
 * Outcomes of AccessibilityPolicy.evaluate; VALID only when every check passes.
 */
package com.renvotro.midnightmessenger.privacy

enum class AccessibilityDecision {
    VALID,
    TEXT_SCALE_INVALID,
    TOUCH_TARGET_TOO_SMALL,
    COLOR_ONLY_STATUS,
}
