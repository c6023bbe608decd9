/*
 * Communities check the setting first. MENTIONS lets a mention through even in a muted chat, while
 * OFF blocks every message, mentions included.
 */
package com.renvotro.midnightmessenger.notifications

/**
 * Decides whether a message may alert. Direct chats alert unless
 * muted, and a mention always breaks through; communities follow the
 * user's [CommunityAlerts] setting.
 */
object CommunityAlertPolicy {

    fun mayAlert(
        setting: CommunityAlerts,
        isCommunity: Boolean,
        muted: Boolean,
        mentionsMe: Boolean,
        repliesToMe: Boolean,
    ): Boolean {
        // Direct chats: mute wins over everything but our own name.
        if (!isCommunity) return mentionsMe || !muted
        return when (setting) {
            CommunityAlerts.ALL -> mentionsMe || !muted
            // Under MENTIONS, a reply alerts only when the chat is not muted.
            CommunityAlerts.MENTIONS -> mentionsMe || (repliesToMe && !muted)
            CommunityAlerts.OFF -> false
        }
    }
}
