package com.renvotro.midnightmessenger.ui

/**
 * What the ask flow does after a tap, so the button goes to the right place
 * instead of calling the launcher and hoping.
 */
enum class PermissionStep {
    /** Everything needed is already granted. */
    PROCEED,

    /**
     * Not granted yet — show the in-app Explain screen, then launch the real
     * system request.
     */
    EXPLAIN,

    /**
     * Asked before and Android no longer shows its dialog — send the user to
     * the app's settings instead.
     */
    OPEN_SETTINGS,
}
