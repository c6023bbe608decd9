package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * One person's automatic-translation choice for one chat, stored as a small JSON object read by
 * name.
 *
 * **An absent override means "follow the global switch", not "off".** Setting [on] forces
 * translation on for this chat, setting [off] forces it off, and clearing both makes the chat
 * follow the global switch again.
 *
 * @property on Force translation ON for this chat, whatever the global switch says.
 * @property outgoing Translate what *you* send into their language before it leaves.
 * @property includeOriginal Also send what you actually wrote.
 * @property theirLanguage The language this person writes in, as a wire code.
 * @property celebrated The introduction for this chat has already been shown.
 */
data class ChatTranslateChoice(
    val on: Boolean = false,
    val outgoing: Boolean = false,
    val includeOriginal: Boolean = false,
    val theirLanguage: String? = null,
    val celebrated: Boolean = false,
    /** Force translation OFF for this chat, whatever the global switch says. */
    val off: Boolean = false,
    /** The translation question has been answered for this chat. */
    val asked: Boolean = false,
) {
    /** `true`/`false` when this chat pins translation; null = follow the global switch. */
    val incoming: Boolean? get() = when { on -> true; off -> false; else -> null }

    /** A copy with [incoming] replaced, setting [on] and [off] together so at most one of
     *  them holds. */
    fun withIncoming(value: Boolean?): ChatTranslateChoice = copy(on = value == true, off = value == false)

    /**
     * The verb the local "translate this" button performs: pins this chat to the opposite of
     * what is currently in effect under [global], and marks the question as answered.
     */
    fun toggled(global: Boolean): ChatTranslateChoice =
        withIncoming(!AutoTranslate.effective(global, incoming)).copy(asked = true)

    /**
     * Every field is written under the key fromJson reads. theirLanguage is left out when null, so
     * it reads back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("on", on)
        .put("outgoing", outgoing)
        .put("includeOriginal", includeOriginal)
        .putOpt("theirLanguage", theirLanguage)
        .put("celebrated", celebrated)
        .put("off", off)
        .put("asked", asked)

    companion object {
        // Missing or non-boolean keys fall back to false or null, so an empty object gives the
        // default choice: follow the global switch.
        fun fromJson(json: JSONObject): ChatTranslateChoice {
            // Read first because off depends on it.
            val on = json.optBoolean("on", false)
            return ChatTranslateChoice(
                on = on,
                outgoing = json.optBoolean("outgoing", false),
                includeOriginal = json.optBoolean("includeOriginal", false),
                // Only a plausible wire code is kept.
                theirLanguage = (json.opt("theirLanguage") as? String)?.takeIf(TranslateLanguages::isWireCode),
                celebrated = json.optBoolean("celebrated", false),
                // On wins a tie, so a blob carrying both can never say yes and no at once.
                off = !on && json.optBoolean("off", false),
                asked = json.optBoolean("asked", false),
            )
        }
    }
}
