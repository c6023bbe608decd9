package com.renvotro.midnightmessenger.notifications

import com.renvotro.midnightmessenger.R

/**
 * What a reminder notification is allowed to reveal, as pure data so it can be tested without a
 * Context or a notification manager.
 *
 * A locked chat that has not been unlocked shows neither its name nor a snippet. Otherwise the title
 * names the chat and the snippet is the captured preview, with line breaks turned into spaces and
 * capped at 140 characters.
 */
data class ReminderDisplay(val title: String, val snippet: String?) {
    companion object {
        const val LOCKED_TITLE = "a locked chat"
        const val GONE =
            "This message is no longer on this phone."

        /**
         * These resource IDs carry the same text as the constants above.
         */
        @androidx.annotation.StringRes val LOCKED_TITLE_RES = R.string.notif_reminder_locked_chat

        @androidx.annotation.StringRes val GONE_RES = R.string.notif_reminder_gone

        /**
         * A whole-chat reminder says so instead of quoting the message it happens to anchor on.
         */
        fun of(
            name: String?,
            group: Boolean,
            locked: Boolean,
            unlocked: Boolean,
            isChatReminder: Boolean,
            snippet: String?,
        ): ReminderDisplay {
            // A locked chat reveals nothing until it has been unlocked.
            if (locked && !unlocked) return ReminderDisplay(LOCKED_TITLE, null)
            // A missing or blank name falls back to a generic label chosen by the group flag, so
            // the title is never empty.
            val title = name?.ifBlank { null } ?: if (group) "A group" else "A chat"
            val reminderSnippet =
                if (isChatReminder) {
                    "The whole chat"
                } else {
                    // A missing snippet means the message is gone. Line breaks become spaces
                    // before the cut, so a 200-character preview keeps only its first 140.
                    snippet?.replace('\n', ' ')?.take(140)
                        ?: GONE
                }
            return ReminderDisplay(title, reminderSnippet)
        }
    }
}
