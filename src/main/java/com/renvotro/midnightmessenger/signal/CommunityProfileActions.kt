/*
 * Bundles the callbacks for community profile actions. Each defaults to a no-op, and only
 * onWebsite receives a value, a String.
 */
package com.renvotro.midnightmessenger.signal

class CommunityProfileActions(
    val onBack: () -> Unit = {},
    val onJoin: () -> Unit = {},
    val onOpenChat: () -> Unit = {},
    val onLeave: () -> Unit = {},
    val onEdit: () -> Unit = {},
    val onJoinRules: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onReport: () -> Unit = {},
    val onWebsite: (String) -> Unit = {},
    val onInvite: () -> Unit = {},
)
