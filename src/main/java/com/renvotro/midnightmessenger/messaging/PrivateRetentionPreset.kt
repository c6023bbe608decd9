/*
 * Maps each private-chat retention preset to a MessageRetention value and rebuilds a preset from
 * its stored code string, where each code equals its constant's name.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration

/**
 * User-facing retention choices for private chats.
 */
enum class PrivateRetentionPreset(
    val code: String,
    val title: String,
    val explanation: String,
) {
    KEEP("KEEP", "Keep messages", "Messages stay until someone deletes them."),
    VIEW_ONCE("VIEW_ONCE", "View once", "Content disappears after the recipient opens it."),
    /**
     * The READ_ presets all map to VanishAfterRead and differ only in its Duration, from 30
     * seconds up to 7 days.
     */
    READ_30_SECONDS("READ_30_SECONDS", "30 seconds", "The timer starts after the recipient opens the message."),
    READ_5_MINUTES("READ_5_MINUTES", "5 minutes", "The timer starts after the recipient opens the message."),
    READ_1_HOUR("READ_1_HOUR", "1 hour", "The timer starts after the recipient opens the message."),
    READ_1_DAY("READ_1_DAY", "1 day", "The timer starts after the recipient opens the message."),
    READ_7_DAYS("READ_7_DAYS", "7 days", "The timer starts after the recipient opens the message."),
    ;

    /**
     * The when is exhaustive over the enum, so a new constant will not compile until it gets a
     * retention branch here.
     */
    fun retention(): MessageRetention = when (this) {
        KEEP -> MessageRetention.Keep
        VIEW_ONCE -> MessageRetention.ViewOnce
        READ_30_SECONDS -> MessageRetention.VanishAfterRead(Duration.ofSeconds(30))
        READ_5_MINUTES -> MessageRetention.VanishAfterRead(Duration.ofMinutes(5))
        READ_1_HOUR -> MessageRetention.VanishAfterRead(Duration.ofHours(1))
        READ_1_DAY -> MessageRetention.VanishAfterRead(Duration.ofDays(1))
        READ_7_DAYS -> MessageRetention.VanishAfterRead(Duration.ofDays(7))
    }

    /**
     * fromCode matches case-sensitively in declaration order, so "VIEW_ONCE" gives VIEW_ONCE while
     * "view_once" falls back to KEEP.
     */
    companion object {
        /** Unknown codes fall back to [KEEP]. */
        fun fromCode(code: String): PrivateRetentionPreset =
            entries.firstOrNull { it.code == code } ?: KEEP
    }
}
