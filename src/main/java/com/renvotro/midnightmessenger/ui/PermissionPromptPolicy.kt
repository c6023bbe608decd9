package com.renvotro.midnightmessenger.ui

/**
 * Decides what one permission ask does, kept free of Android types.
 */
object PermissionPromptPolicy {
    /**
     * Called on the tap: the caller already knows whether the ask is granted,
     * whether it was asked before, and whether any denied permission's system
     * sheet would still appear ([systemWillAsk]).
     */
    fun step(granted: Boolean, askedBefore: Boolean, systemWillAsk: Boolean): PermissionStep {
        if (granted) return PermissionStep.PROCEED
        // Denied before AND Android won't re-prompt (permanently denied) - the
        // system sheet would be swallowed, so send them to Settings instead.
        if (askedBefore && !systemWillAsk) return PermissionStep.OPEN_SETTINGS
        // This covers both a first ask and a denied ask the system would still re-prompt.
        return PermissionStep.EXPLAIN
    }

    /**
     * An empty grant list never counts as granted, even though all() on an empty list is true.
     */
    fun granted(kind: PermissionKind, grants: List<Boolean>): Boolean = grants.isNotEmpty() && when (kind) {
        // Location needs only one of its permissions granted.
        PermissionKind.LOCATION -> grants.any { it }
        // Everything else: every listed permission is needed.
        else -> grants.all { it }
    }

    /**
     * The screen appears at most once per install: only with a chat, alerts not ready, and never
     * shown before.
     */
    fun showNotificationsScreen(hasChat: Boolean, alertsReady: Boolean, shownBefore: Boolean): Boolean =
        hasChat && !alertsReady && !shownBefore
}
