package com.renvotro.midnightmessenger.widgets

/**
 * Widget configuration.
 */
data class WidgetSettings(
    /** Hide contact names entirely on an unlocked phone. Default off: names show. */
    val hideNames: Boolean = false,
    /** Hide everything while the app is app-locked. Default ON — fail closed. */
    val hideWhenLocked: Boolean = true,
)
