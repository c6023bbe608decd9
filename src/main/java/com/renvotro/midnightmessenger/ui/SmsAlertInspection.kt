package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.notifications.SmsAlertReadiness

/**
 * The alert inspection with an explicit [loading] flag, so a missing [value] while loading is not
 * mistaken for a result. [title] reads the same single source either way.
 */
data class SmsAlertInspection(
    val value: SmsAlertReadiness? = null,
    val loading: Boolean = true,
) {
    /**
     * Loading takes precedence even when a value is set. A missing value or stage shows the
     * fallback.
     */
    val title: String get() = when {
        loading -> "Checking alert settings…"
        else -> value?.stage?.title ?: "Alert settings unavailable"
    }
}
