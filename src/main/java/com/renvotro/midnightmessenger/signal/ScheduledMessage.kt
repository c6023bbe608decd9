package com.renvotro.midnightmessenger.signal

import java.time.ZoneId

/**
 * A message queued for later delivery.
 *
 * [failed] marks a message that could not be sent.
 */
data class ScheduledMessage(
    val id: String,
    val conversationId: String,
    val text: String,
    val sendAt: Long,
    val failed: Boolean = false,
    val mediaFile: String? = null,
    val relayId: String? = null,
    val timer: Int = 0,
    /** Media carried inline on this row, described by [mime]. */
    val blob: String? = null,
    val mime: String? = null,
    val stamp: String? = null,
    /** For a group, how many sends have been made so far; see [GROUP_RESEAL_EVERY]. */
    val groupSends: Int = 0,
    /** Repeat schedule, or null for a one-shot. */
    val repeat: Repeat? = null,
    /** Anchor time a repeat is computed from; defaults to [sendAt]. */
    val first: Long = sendAt,
    val whenOnline: Boolean = false,
) {
    /** Whether the message is stored on the relay under [relayId]. */
    val onRelay: Boolean get() = relayId != null

    /** The kind of media attached, or null when there is none. */
    val kind: MediaKind? get() =
        if (!isPhoto) null else MediaKind.of(mime)

    /**
     * Read through kind only when the message carries media.
     */
    enum class MediaKind {
        PHOTO, VIDEO, VOICE, FILE;

        companion object {
            /**
             * Only the top-level type prefix is matched, so any other type, such as text or
             * application, falls through to FILE.
             */
            fun of(mime: String?) = when {
                // A missing mime type counts as a photo, so media stored without one is still
                // shown as an image; the null check must stay first so startsWith never runs on
                // null.
                mime == null || mime.startsWith("image/") -> PHOTO
                mime.startsWith("video/") -> VIDEO
                mime.startsWith("audio/") -> VOICE
                else -> FILE
            }
        }
    }

    /** Whether the message carries media, as a local file or an inline blob. */
    val isPhoto: Boolean get() = mediaFile != null || blob != null

    /** Whether the conversation is a group. */
    val isGroup: Boolean get() = conversationId.startsWith("group:")

    /** The next occurrence of a repeating message relative to [now], or null for a one-shot. */
    fun nextOccurrence(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long? =
        repeat?.let { Repeat.next(it, first, now, zone) }

    companion object {
        const val GROUP_RESEAL_EVERY = 500
    }
}
