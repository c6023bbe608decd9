package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64

import org.json.JSONObject

/**
 * One highlight: a single piece of story content pinned to the profile, rendered as a
 * [StoryItem] row.
 *
 * Exactly one of [attachment] / [text] is present, the same media/text split as a story.
 */
class ProfileHighlight(
    /** Lowercase UUID; also used as the story id when rendered. */
    val id: String,
    /** Posting time; also used as the received time when rendered. */
    val sentAt: Long,
    val attachment: StoryAttachment? = null,
    val caption: String? = null,
    val text: String? = null,
    val font: String? = null,
    val background: String? = null,
    val background2: String? = null,
    val textColor: String? = null,
) {
    init {
        // The id must already be lowercase; an uppercase UUID fails here rather than being
        // normalised.
        require(UUID_LOWER.matches(id)) { "bad highlight id" }
        require(sentAt > 0) { "bad time" }
        // Exactly one of attachment / text: XOR, never both or neither.
        require((attachment == null) != (text == null)) { "a highlight is one photo, video or text" }
        require(text == null || Stories.isStoryText(text)) { "bad text" }
        // Caption goes only with media; font, background and text colour only with text, and
        // background2 only with a background, so a gradient always implies text.
        require(caption == null || (attachment != null && Stories.isCaption(caption))) { "bad caption" }
        require(font == null || (text != null && font in EditorFonts.ALL)) { "bad font" }
        require(background == null || (text != null && Stories.BACKGROUND.matches(background))) { "bad background" }
        require(background2 == null || (background != null && Stories.BACKGROUND.matches(background2))) { "bad gradient" }
        require(textColor == null || (text != null && Stories.BACKGROUND.matches(textColor))) { "bad text colour" }
    }

    /**
     * False for text highlights, since they have no attachment.
     */
    val isVideo get() = attachment?.mime?.startsWith("video/") == true

    /**
     * putOpt leaves out null values, so absent fields have no key; fromJson reads these same keys
     * back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", sentAt)
        .putOpt("attachment", attachment?.toJson())
        .putOpt("caption", caption)
        .putOpt("text", text).putOpt("font", font).putOpt("bg", background)
        .putOpt("bg2", background2).putOpt("tc", textColor)

    /** The StoryItem row this highlight renders from, attributed to [author]. */
    fun asStory(author: String): StoryItem = StoryItem(
        author = author, id = id,
        sentAt = sentAt, receivedAt = sentAt, // dated when it was made
        jpeg = null, attachmentId = attachment?.id, mime = attachment?.mime,
        caption = caption, background = background, text = text,
        font = font, background2 = background2, null, textColor = textColor, null,
    )

    /**
     * Compares every serialised field; equal highlights therefore share an id, which keeps the
     * id-only hashCode consistent.
     */
    override fun equals(other: Any?) =
        other is ProfileHighlight && toJson().toString() == other.toJson().toString()

    override fun hashCode(): Int = id.hashCode()
    override fun toString(): String = "ProfileHighlight($id)"

    companion object {
        const val MAX = 12
        val UUID_LOWER = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
        )

        fun fromJson(json: JSONObject): ProfileHighlight {
            // Required fields throw on a missing key or wrong type instead of being dropped,
            // unlike the optional ones below.
            val id = json.get("id") as String
            require(UUID_LOWER.matches(id))
            val t = json.get("t")
            // Only integral JSON numbers pass; a fractional time is rejected.
            require(t is Int || t is Long)
            val sentAt = (t as Number).toLong()
            require(sentAt > 0)

            val attachment = if (json.has("attachment")) {
                val a = json.get("attachment") as JSONObject
                val size = a.get("size"); require(size is Int || size is Long)
                StoryAttachment(
                    id = a.get("id") as String,
                    key = Base64.getDecoder().decode(a.get("key") as String),
                    digest = Base64.getDecoder().decode(a.get("digest") as String),
                    mime = a.get("mime") as String,
                    size = (size as Number).toLong(),
                )
            } else null
            val text = if (json.has("text")) (json.get("text") as String).also {
                require(Stories.isStoryText(it))
            } else null
            // Checked before the optional fields because each of them depends on which side is
            // present.
            require((attachment == null) != (text == null))
            // Read ahead of the constructor call since bg2 is kept only when this passed.
            val background = if (text != null) optString(json, "bg") { Stories.BACKGROUND.matches(it) } else null

            return ProfileHighlight(
                id = id, sentAt = sentAt, attachment = attachment,
                // Optional fields: an absent key, a value of another type, or a value that
                // fails its check is dropped as null.
                caption = if (attachment != null) optString(json, "caption") { Stories.isCaption(it) } else null,
                text = text,
                font = if (text != null) optString(json, "font") { it in EditorFonts.ALL } else null,
                background = background,
                background2 = if (background != null) optString(json, "bg2") { Stories.BACKGROUND.matches(it) } else null,
                textColor = if (text != null) optString(json, "tc") { Stories.BACKGROUND.matches(it) } else null,
            )
        }

        // The value under [key] if it is a String that passes [ok], else null.
        private fun optString(json: JSONObject, key: String, ok: (String) -> Boolean): String? {
            val v = json.opt(key)
            val s = if (v is String) v else null
            return s?.takeIf(ok)
        }
    }
}
