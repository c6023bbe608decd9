/*
 * Turns poll messages into versioned JSON bytes and back again. The three variants share `sentAt`
 * and an optional `groupId`; `encode` writes `v` = 1, `sentAt` and a `kind` tag, then fields for
 * that variant. `decode` reads the same layout, checks it, and passes it through the same
 * constructors, whose `init` checks run there too. `decode` returns null instead of throwing for
 * malformed input.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A poll, a vote on one, or the author closing one.
 *
 * Votes and closes refer to a poll by its `{author, sentAt}` identity.
 */
sealed interface PollPayload {
    val sentAt: Long
    val groupId: UUID?

    /**
     * @param expires disappearing-message timer, or null when the poll
     *   does not disappear.
     * @param closesAt when voting locks, or null when the poll stays open
     *   until someone closes it.
     */
    class Poll(
        val question: String,
        val options: List<String>,
        val multi: Boolean,
        override val sentAt: Long,
        override val groupId: UUID? = null,
        val expires: Int? = null,
        val closesAt: Long? = null,
    ) : PollPayload {
        // These checks run for local polls and for decoded ones, so a failing `require` here
        // becomes a null result from `decode`.
        init {
            require(PollRef.isValid(question, options)) { "invalid poll" }
            require(closesAt == null || PollRef.validCloseTime(sentAt, closesAt)) { "invalid close time" }
        }
    }

    /**
     * The complete selection for one poll, as option indexes.
     */
    class Vote(
        val targetAuthor: String,
        val targetSentAt: Long,
        val choices: List<Int>,
        override val sentAt: Long,
        override val groupId: UUID? = null,
    ) : PollPayload {
        init {
            // At most ten distinct indexes, each 0 to 9. [0, 2] passes, [1, 1] fails the distinct
            // test and [10] fails the range. The bound is the fixed ten, not the target poll's
            // option count.
            require(choices.size <= 10 &&
                choices.distinct().size == choices.size &&
                choices.all { it in 0 until 10 }) { "invalid vote" }
        }
    }

    class Close(
        val targetSentAt: Long,
        override val sentAt: Long,
        override val groupId: UUID? = null,
    ) : PollPayload

    fun encode(): ByteArray {
        // `putOpt` leaves out null `expires` and `closesAt`, so `decode` finds those keys absent
        // and reads them as null.
        val json = JSONObject().put("v", 1).put("sentAt", sentAt).also { body ->
            when (val payload = this) {
                is Poll -> body.put("kind", "poll")
                    .put("question", payload.question)
                    .put("options", JSONArray(payload.options))
                    .put("multi", payload.multi)
                    .putOpt("exp", payload.expires)
                    .putOpt("closesAt", payload.closesAt)
                    .put("fallback", PollRef.fallbackText(payload.question))
                is Vote -> body.put("kind", "poll_vote")
                    .put("author", payload.targetAuthor)
                    .put("target", payload.targetSentAt)
                    .put("choices", JSONArray(payload.choices))
                is Close -> body.put("kind", "poll_close")
                    .put("target", payload.targetSentAt)
            }
            body.putOpt("groupId", groupId?.toString())
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters. A payload that is too large throws from
        // here; the exception is not caught.
        require(bytes.size <= 65536) { "payload too large" }
        return bytes
    }

    companion object {
        /**
         * Null for anything malformed.
         */
        fun decode(bytes: ByteArray): PollPayload? = try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // An unknown version gives null rather than an exception.
            if (json.getInt("v") != 1) {
                null
            } else {
                val sentAt = json.getLong("sentAt")
                // `optString` gives "" when the key is missing, which means no group. A malformed
                // UUID throws IllegalArgumentException, so the result is null.
                val group = json.optString("groupId").takeIf { it.isNotEmpty() }?.let { UUID.fromString(it) }
                when (val kind = json.getString("kind")) {
                    "poll" -> {
                        // Only timers from ChatPayload.TIMER_CHOICES are accepted.
                        val expires = if (json.has("exp")) json.getInt("exp")
                            .also { require(it in ChatPayload.TIMER_CHOICES) } else null
                        val optionsJson = json.getJSONArray("options")
                        require(optionsJson.length() in 2..10)
                        // The cast accepts only a real JSON string. The 200-character limit is
                        // checked before trimming, so padding counts toward it.
                        val question = (json.get("question") as? String ?: throw IllegalArgumentException("question"))
                            .also { require(it.length <= 200) }.trim()
                        val options = (0 until optionsJson.length()).map { i ->
                            (optionsJson.get(i) as? String ?: throw IllegalArgumentException("option"))
                                .also { require(it.length <= 80) }.trim()
                        }
                        // Only a JSON boolean passes; the string "true" is rejected.
                        val multi = json.get("multi") as? Boolean ?: throw IllegalArgumentException("multi")
                        val closesAt = if (json.has("closesAt")) json.getLong("closesAt") else null
                        // The constructor checks the trimmed question and options, and the close
                        // time, again.
                        Poll(question, options, multi, sentAt, group, expires, closesAt)
                    }
                    "poll_vote" -> {
                        val choicesJson = json.getJSONArray("choices")
                        // Anything that is not an integer in range is a rejection.
                        require(choicesJson.length() <= 10)
                        Vote(
                            targetAuthor = AccountId.requireValid(json.getString("author")),
                            targetSentAt = json.getLong("target"),
                            choices = (0 until choicesJson.length()).map { i ->
                                val n = (choicesJson.get(i) as? Number)
                                    ?.takeIf { it is Int || it is Long }
                                    ?: throw IllegalArgumentException("choice")
                                // Only Int or Long values get this far, so 1.0 is rejected. The
                                // range is checked on the Long before narrowing: 4294967296 fails
                                // here, where `toInt` would have wrapped it to 0.
                                val v = n.toLong()
                                require(v in 0 until 10) { "choice" }
                                v.toInt()
                            },
                            sentAt = sentAt,
                            groupId = group,
                        )
                    }
                    "poll_close" -> Close(
                        targetSentAt = json.getLong("target"),
                        sentAt = sentAt,
                        groupId = group,
                    )
                    else -> null
                }
            }
        } catch (_: JSONException) {
            // Bad JSON, missing keys and wrong value types all end here.
            null
        } catch (_: IllegalArgumentException) {
            // This catches a failed `require`, including those in the constructors' `init` blocks.
            null
        }
    }
}
