/*
 * Immutable protection state with two derived flags, one for showing content and one for securing
 * the window.
 */
package com.renvotro.midnightmessenger.privacy

data class AppProtectionState(
    val ready: Boolean = false,
    val loadFailed: Boolean = false,
    val settings: AppProtectionSettings = AppProtectionSettings(),
    val locked: Boolean = true,
    val foreground: Boolean = false,
    val authenticating: Boolean = false,
    val saving: Boolean = false,
    val notice: String? = null
) {
    val showContent: Boolean get() = ready && !locked

    /**
     * True until loaded, while locked, when screen protection is on, or when lock is enabled and
     * the app is not in the foreground.
     */
    val secureWindow: Boolean
        get() = !ready ||
            locked ||
            settings.protectScreens ||
            (settings.enabled && !foreground)
}
