package com.renvotro.midnightmessenger.signal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keepsakes ("keep a message"): the record identity, the eligibility rule,
 * the append-dedupe rule and the bundle codec. All pure, no storage here.
 */
object Keepsakes {

    /** Identity of a kept message: chat, sender and send time. */
    fun key(chat: String, from: String, sentAt: Long): String = "$chat|$from|$sentAt"

    /**
     * Why something cannot be kept, strongest reason first. [OK] keeps it.
     */
    enum class Check(val wire: String) {
        OK("ok"),
        /** Not a message with text, or an attachment. */
        NO_TEXT("no_text"),
        DISAPPEARING("disappearing"),
        VIEW_ONCE("view_once"),
        /** Sealed until a time that has not come yet. */
        SEALED("sealed"),
    }

    /**
     * The one rule deciding whether a message may be kept.
     */
    fun canKeep(
        text: String?,
        message: Boolean,
        attachment: Boolean,
        expires: Boolean,
        viewOnce: Boolean,
        sealedUntil: Long?,
        now: Long,
    ): Check = when {
        // Branches are tried in order and the first match wins, so an attachment that also expires
        // reports NO_TEXT.
        !message || attachment || text.isNullOrBlank() -> Check.NO_TEXT
        expires -> Check.DISAPPEARING
        viewOnce -> Check.VIEW_ONCE
        // A null seal means unsealed, and a seal ending exactly at now already counts as open.
        sealedUntil != null && sealedUntil > now -> Check.SEALED
        else -> Check.OK
    }

    /** Most keepsakes a book holds. */
    const val MAX = 500

    /** Longest text a keepsake holds. */
    const val MAX_TEXT = 4_000

    /** What one merge did. */
    enum class Added(val wire: String) { KEPT("kept"), ALREADY("already"), FULL("full") }

    /**
     * Adds [k] to [book] under the identity rule: already held → unchanged;
     * at [MAX] → refused. The kept text is trimmed and clipped to [MAX_TEXT].
     * Newest first.
     */
    fun add(book: List<Keepsake>, k: Keepsake): Pair<Added, List<Keepsake>> {
        // The duplicate check comes before the size check, so re-adding a held message to a full
        // book reports ALREADY rather than FULL.
        if (book.any { it.key == k.key }) return Added.ALREADY to book
        if (book.size >= MAX) return Added.FULL to book
        // Trim runs before the clip: a 4,010-char text with 20 leading spaces ends up 3,990 chars
        // and is kept whole.
        val clipped = k.copy(text = k.text.trim().take(MAX_TEXT))
        // Prepending keeps newest first and returns a new list, leaving book as passed in.
        return Added.KEPT to (listOf(clipped) + book)
    }

    /** The bundle on the wire, versioned. */
    fun encode(book: List<Keepsake>): String = JSONObject()
        .put("v", 1)
        .put(
            "items",
            JSONArray(
                book.map {
                    JSONObject()
                        .put("chat", it.chat)
                        .put("name", it.chatName)
                        .put("from", it.from)
                        .put("author", it.author)
                        .put("text", it.text)
                        .put("sentAt", it.sentAt)
                        .put("keptAt", it.keptAt)
                }
            )
        )
        .toString()

    /**
     * Decodes and re-checks: at most [MAX] items are read, texts are clipped to
     * [MAX_TEXT], and duplicates inside one bundle collapse by key.
     * Malformed input throws.
     */
    fun decode(text: String): List<Keepsake> {
        val items = JSONObject(text).getJSONArray("items")
        // Items past the first MAX are ignored, not rejected, and duplicates are removed after
        // this cap, so the result can hold fewer than MAX.
        val out = (0 until minOf(items.length(), MAX)).map { i ->
            val o = items.getJSONObject(i)
            // With org.json, a missing name or author reads as "" and a missing keptAt as 0. Texts
            // are clipped here but not trimmed.
            Keepsake(
                chat = o.getString("chat"),
                chatName = o.optString("name"),
                from = o.getString("from"),
                author = o.optString("author"),
                text = o.getString("text").take(MAX_TEXT),
                sentAt = o.getLong("sentAt"),
                keptAt = o.optLong("keptAt"),
            )
        }
        // The first item seen for each key wins.
        return out.distinctBy { it.key }
    }
}
