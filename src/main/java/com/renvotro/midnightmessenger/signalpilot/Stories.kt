package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Stories: short-lived updates for your contacts.
 *
 * This object holds the small, pure rules (audience, lifetime, the strip).
 */
object Stories {

    /** The default lifetime of a story, 24 hours. */
    const val LIFETIME_MS = 24 * 60 * 60 * 1000L
    /** How long each photo story holds the screen. */
    const val PAGE_MS = 6_000L
    /** The longest a video story may run. */
    const val MAX_VIDEO_MS = 30_000L
    /** One post goes to at most this many people for now. */
    const val MAX_VIEWERS = 200
    const val MAX_PER_AUTHOR = 30
    /** The text story caps at this many characters. */
    const val MAX_TEXT = 300
    /** The longest caption on a photo or video story. */
    const val MAX_CAPTION = 200
    /** A colour written as #RRGGBB, for backgrounds and text. */
    val BACKGROUND = Regex("^#[0-9A-Fa-f]{6}$")

    /** The motion styles a text story may name. */
    const val DRIFT = "drift"
    /**
     * A text story's "fx" is kept only when it names one of these; any other value is dropped on
     * decode.
     */
    val MOTIONS = setOf(DRIFT)

    /** How far a sender's clock may run ahead of ours before we stop trusting it. */
    const val CLOCK_SKEW_MS = 5 * 60 * 1000L

    /** The lifetimes on offer, in hours. */
    val LIFETIME_HOURS = listOf(24, 36, 48)
    /** Anything on the wire that isn't one of the [LIFETIME_HOURS] reads as 24 hours. */
    fun hoursOrDefault(value: Any?): Int =
        if (value is Int && value in LIFETIME_HOURS) value
        else (value as? Long)?.toInt()?.takeIf { it in LIFETIME_HOURS } ?: DEFAULT_HOURS

    /**
     * Also the fallback for any unknown lifetime. decode stores null when hours equals this, so an
     * absent field and an explicit 24 read the same.
     */
    const val DEFAULT_HOURS = 24

    /**
     * 3,600,000 ms, so 36 hours is 129,600,000 ms.
     */
    const val HOUR_MS = 60 * 60 * 1000L

    /**
     * The gap must match exactly: 172,800,000 ms gives 48, but a gap one millisecond off gives 24.
     * A post whose expiry was pulled back to the received time will usually read as 24 too.
     */
    fun hoursOf(sentAt: Long, expiresAt: Long): Int = LIFETIME_HOURS.firstOrNull {
        (expiresAt - sentAt) == it * HOUR_MS
    } ?: DEFAULT_HOURS

    /**
     * Out-of-range input still prints "24 hours", matching what expiresAt applies.
     */
    fun hoursLabel(hours: Int): String = "${if (hours in LIFETIME_HOURS) hours else DEFAULT_HOURS} hours"

    /** MIME types a story may carry. */
    val STORY_MIME = setOf("image/jpeg", "image/png", "image/webp", "video/mp4", "video/3gpp", "video/webm")

    /** Why a file can't be a story, or null when it can. */
    fun mediaProblem(mime: String, size: Int, durationMs: Long?): String? = when {
        // The type is checked first, so the video checks below only ever see a known video type.
        mime !in STORY_MIME -> "That file can't be a story. Pick a photo or an MP4 video."
        // 26,213,376 bytes is the largest story file
        size <= 0 || size > 26_213_376 -> "That's too large for a story."
        // This must stay ahead of the next case, which relies on it having rejected a null
        // duration before the !! runs.
        mime.startsWith("video/") && (durationMs == null || durationMs <= 0L) ->
            "That video's length couldn't be read. Try another one."
        // Allows 500 ms of slack. A clip measured at 30,400 ms passes, and 30,501 ms is refused.
        mime.startsWith("video/") && durationMs!! > MAX_VIDEO_MS + 500L ->
            "Video stories can be up to 30 seconds. Trim it first, or pick a shorter one."
        else -> null
    }

    /**
     * The clock we expire by. A sent time more than [CLOCK_SKEW_MS] ahead of
     * when we received the post falls back to the received time, so a
     * future-dated post can't outlive its lifetime. A lifetime that isn't one of
     * the [LIFETIME_HOURS] counts as 24 hours.
     */
    fun expiresAt(sentAt: Long, receivedAt: Long, hours: Int = DEFAULT_HOURS): Long =
        (if (sentAt > receivedAt + CLOCK_SKEW_MS) receivedAt else sentAt) +
            (if (hours in LIFETIME_HOURS) hours else DEFAULT_HOURS) * HOUR_MS

    /**
     * Expiry is inclusive: at exactly expiresAt the story counts as expired.
     */
    fun isExpired(sentAt: Long, receivedAt: Long, now: Long, hours: Int = DEFAULT_HOURS): Boolean =
        now >= expiresAt(sentAt, receivedAt, hours)

    /**
     * items are in sent order. startIndex is the first unseen item, or 0 when all are seen.
     */
    class Ring(val author: String, val items: List<StoryItem>, val unseen: Boolean, val muted: Boolean, val startIndex: Int)

    /**
     * The strip: unmuted rings before muted ones, rings with something unseen
     * before caught-up ones, then the most recent first. Your own stories and
     * expired ones are not in this list.
     */
    fun rings(stories: List<StoryItem>, me: String?, seen: Set<String>, muted: Set<String>, now: Long = System.currentTimeMillis()): List<Ring> =
        stories.filter { it.author != me && now < it.expiresAt }
            .groupBy { it.author }
            .map { (author, items) ->
                val ordered = items.sortedBy { it.sentAt }
                // This is -1 when every item is in seen.
                val firstUnseen = ordered.indexOfFirst { it.id !in seen }
                Ring(author, ordered, unseen = firstUnseen >= 0, muted = author in muted,
                    startIndex = if (firstUnseen >= 0) firstUnseen else 0)
            }
            .sortedWith(compareBy<Ring> { it.muted }
                .thenByDescending { it.unseen }
                .thenByDescending { ring -> ring.items.maxOf { it.sentAt } })

    /** A story, read back off the wire. Fields that don't fit the kind of story, or don't validate, are dropped. */
    fun decode(json: JSONObject, sentAt: Long): ChatPayload.Story {
        // Stories are never sent to a group.
        if (json.has("groupId")) throw IllegalArgumentException("stories are one-to-one")
        // A missing or malformed id throws, so the whole story is rejected rather than partly
        // read.
        val id = UUID.fromString(json.getString("id"))
        // An empty "jpeg" string counts as no inline image. Malformed Base64 throws.
        val inline = json.optString("jpeg").takeIf { it.isNotEmpty() }?.let {
            Base64.getDecoder().decode(it)
        }
        // StoryAttachment's init checks throw on any bad field, so a bad attachment fails the
        // whole decode rather than being dropped.
        val media = json.optJSONObject("attachment")?.let {
            StoryAttachment(
                id = it.getString("id"),
                key = Base64.getDecoder().decode(it.getString("key")),
                digest = Base64.getDecoder().decode(it.getString("digest")),
                mime = it.getString("mime"),
                size = it.getLong("size"),
            )
        }
        val text = if (json.has("text")) json.getString("text") else null
        // Media decides which fields survive: caption only with media, bg only without it.
        val hasMedia = inline != null || media != null
        // optString gives "" for a missing key, which fails the regex and so becomes null. bg2 is
        // kept only when bg is.
        val bg = if (!hasMedia) json.optString("bg").takeIf { it.matches(BACKGROUND) } else null
        return ChatPayload.Story(
            id = id, sentAt = sentAt,
            jpeg = inline, attachment = media,
            // Only photo and video stories carry a caption.
            caption = if (hasMedia) json.optString("caption").takeIf { isCaption(it) } else null,
            background = bg,
            text = text,
            // only the editor's font names are accepted
            font = if (text != null) json.optString("font").takeIf { EditorFonts.ALL.contains(it) } else null,
            background2 = if (bg != null) json.optString("bg2").takeIf { it.matches(BACKGROUND) } else null,
            textColor = if (text != null) json.optString("tc").takeIf { it.matches(BACKGROUND) } else null,
            motion = if (text != null) json.optString("fx").takeIf { it in MOTIONS } else null,
            hours = hoursOrDefault(json.opt("hours")).takeIf { it != DEFAULT_HOURS },
        )
    }

    /** A caption is text of up to [MAX_CAPTION] characters. */
    fun isCaption(value: String): Boolean = ProfileDetails.isText(value, MAX_CAPTION)
    /** A text story's words, up to [MAX_TEXT] characters. */
    fun isStoryText(value: String): Boolean = ProfileDetails.isText(value, MAX_TEXT, true)

    /** Who a story goes to: the chosen contacts, minus blocked ones, without duplicates. */
    fun viewers(audience: StoryAudience, contacts: List<String>, except: Set<String>, only: Set<String>, blocked: Set<String>): List<String> {
        // EXCEPT and ONLY both start from contacts, so an id listed in only that isn't a contact
        // is never added.
        val recipients = when (audience) {
            StoryAudience.CONTACTS -> contacts
            StoryAudience.EXCEPT -> contacts.filter { it !in except }
            StoryAudience.ONLY -> contacts.filter { it in only }
        }.filter { it !in blocked }.distinct()
        // This list is not trimmed to MAX_VIEWERS. audienceNote reports when a count goes over it.
        return recipients
    }

    /** One plain sentence for the picker: how many, how long, what it doesn't give you. */
    fun audienceNote(audience: StoryAudience, count: Int, hours: Int = DEFAULT_HOURS): String = when {
        count == 0 -> "No one picked yet."
        // Exactly 200 still gets the normal sentence. Only 201 and up get this one.
        count > MAX_VIEWERS -> "$count people: an update can go to $MAX_VIEWERS at most for now."
        else -> "$count ${if (count == 1) "person" else "people"} · each gets an end-to-end encrypted copy · gone after ${hoursLabel(hours)} · no view receipts"
    }

    /** A one-line preview of a story, at most 120 characters. */
    fun snippet(story: StoryItem): String =
        (story.text ?: story.caption ?: if (story.mime?.startsWith("video/") == true) "Video" else "Photo")
            .replace('\n', ' ').let { "Story · $it" }.take(120)
}
