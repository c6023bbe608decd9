package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * A story item and its JSON form. [jpeg] is the photo shown for the story; [attachmentId] and [mime]
 * describe an attachment story instead.
 */
class StoryItem(
    val author: String,
    val id: String,
    val sentAt: Long,
    val receivedAt: Long,
    val jpeg: ByteArray?,
    /** Attachment id for an attachment story (with [mime]); null for a photo. */
    val attachmentId: String?,
    /** MIME of the attachment story. Null for a JPEG photo story. */
    val mime: String?,
    /** Optional caption. */
    val caption: String?,
    /** Optional background colour hex for a text-only story. */
    val background: String?,
    /** Optional text of a text-only story. */
    val text: String?,
    /** Typeface id for the text-only story; one of [EditorFonts.ALL] or null. */
    val font: String? = null,
    /** Optional second background colour hex. */
    val background2: String? = null,
    /** Recipient ids the story was sent to; null when not recorded. */
    val sentTo: List<String>? = null,
    /** Text colour hex; null when not set. */
    val textColor: String? = null,
    /** Text motion preset; null when not set. */
    val motion: String? = null,
    /** Audience the story was sent to (a [StoryAudience] id or "everyone"); null when not known. */
    val audience: String? = null,
    /** This story's own lifetime in hours. */
    val lifetimeHours: Int = 24
) {
    /** When the story disappears, by its own [lifetimeHours]. */
    val expiresAt: Long get() = Stories.expiresAt(sentAt, receivedAt, lifetimeHours)

    /**
     * putOpt leaves out null optional fields, and fromJson reads a missing key back as null. No
     * "pub" flag is written, so fromJson does not drop this output for that reason.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("a", author)
        .put("id", id)
        .put("t", sentAt)
        .put("rx", receivedAt)
        .putOpt("jpeg", jpeg?.let { java.util.Base64.getEncoder().encodeToString(it) })
        .putOpt("att", attachmentId)
        .putOpt("mime", mime)
        .putOpt("cap", caption)
        .putOpt("bg", background)
        .putOpt("text", text)
        .putOpt("font", font)
        .putOpt("bg2", background2)
        .putOpt("to", sentTo?.let { JSONArray(it) })
        .putOpt("tc", textColor)
        .putOpt("fx", motion)
        .putOpt("aud", audience)
        // The lifetime is only written when it differs from the default.
        .putOpt("h", lifetimeHours.takeIf { it != 24 })

    companion object {
        // Reading keeps at most this many recipient ids. toJson writes the whole list, so a longer
        // one comes back cut to 200. Empty entries within those 200 are skipped, so the list can
        // be shorter.
        private const val MAX_VIEWERS_SAVED = 200

        // Every failure gives null rather than throwing: a null json (the !! throws inside
        // runCatching), a missing or mistyped required field, or jpeg text that isn't valid
        // base64.
        fun fromJson(json: JSONObject?): StoryItem? = runCatching {
            // Items flagged "pub" are not contact stories.
            if (json!!.optBoolean("pub", false)) return@fromJson null
            // optString returns "" for an absent key, so an empty value and a missing one are
            // treated alike.
            StoryItem(
                author = json.getString("a"),
                id = json.getString("id"),
                sentAt = json.getLong("t"),
                receivedAt = json.getLong("rx"),
                jpeg = json.optString("jpeg").ifEmpty { null }
                    ?.let { java.util.Base64.getDecoder().decode(it) },
                // Attachment ids must be exactly 22 base64url chars; anything else is dropped.
                attachmentId = json.optString("att")
                    .takeIf { it.matches(Regex("^[A-Za-z0-9_-]{22}$")) },
                // Optional fields are checked against their allowed values; an invalid one becomes null.
                mime = json.optString("mime").takeIf { it in Stories.STORY_MIME },
                caption = json.optString("cap").ifEmpty { null },
                background = json.optString("bg").takeIf { Stories.BACKGROUND.matches(it) },
                text = json.optString("text").ifEmpty { null },
                font = json.optString("font").takeIf { it in EditorFonts.ALL },
                background2 = json.optString("bg2").takeIf { Stories.BACKGROUND.matches(it) },
                // Cap the recipient list.
                sentTo = json.optJSONArray("to")?.let { a ->
                    (0 until minOf(a.length(), MAX_VIEWERS_SAVED)).mapNotNull { a.optString(it).ifEmpty { null } }
                },
                textColor = json.optString("tc").takeIf { Stories.BACKGROUND.matches(it) },
                motion = json.optString("fx").takeIf { it in Stories.MOTIONS },
                audience = json.optString("aud").takeIf {
                    // Only "everyone" or an id found in StoryAudience.entries is kept.
                    it == "everyone" || StoryAudience.entries.any { p -> p.id == it }
                },
                // Absent or invalid → the default lifetime.
                lifetimeHours = Stories.hoursOrDefault(json.opt("h")),
            )
        }.getOrNull()
    }
}
