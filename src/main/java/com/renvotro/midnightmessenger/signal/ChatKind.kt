package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * Chat categories used for notification settings, each with a stored key and a label.
 */
enum class ChatKind(val key: String, val label: String) {
    /**
     * The key strings are what gets stored; changing one loses choices saved under it.
     */
    DIRECT("direct", "One-to-one chats"),
    GROUP("group", "Groups"),
    COMMUNITY("community", "Communities");

    // Localized label resource for each kind.
    val labelRes: Int get() = when (this) {
        DIRECT -> R.string.notif_kind_direct
        GROUP -> R.string.notif_kind_group
        COMMUNITY -> R.string.notif_kind_community
    }
}
