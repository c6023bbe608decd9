package com.renvotro.midnightmessenger.signal

import org.json.JSONObject

/**
 * The chat-sky book (format v1):
 * `{"v":1,"all":{"sky":"ocean","dim":30},"chats":{ intentId: {"sky","dim"} }}`
 * — one ambient sky for all chats plus per-chat overrides. Closed shapes: anything
 * unknown or malformed falls back to "absent", never to a crash.
 */
data class ChatSkyBook(
    val all: SkyChoice? = null,
    val chats: Map<String, SkyChoice> = emptyMap(),
) {
    /** Effective choice for a chat: its own override, else the all-chat sky, else
     * [SkyChoice.PLAIN]. */
    fun forChat(chatId: String?): SkyChoice =
        chatId?.let { chats[it] } ?: all ?: SkyChoice.PLAIN

    fun hasOwn(chatId: String): Boolean = chats.containsKey(chatId)

    /** A per-chat choice — or null when the id is malformed or the book is at
     * its cap for a NEW chat id. */
    fun setChat(chatId: String, choice: SkyChoice): ChatSkyBook? {
        if (!validId(chatId)) return null
        // Replacing an existing id is still allowed at the cap; only a new id is refused, so the
        // map never grows past MAX_CHATS.
        if (!chats.containsKey(chatId) && chats.size >= MAX_CHATS) return null
        return copy(chats = chats + (chatId to choice))
    }

    fun clearChat(chatId: String): ChatSkyBook =
        copy(chats = chats - chatId)

    /** Null when [choice] IS the plain default — stored books stay minimal. */
    fun setAll(choice: SkyChoice?): ChatSkyBook =
        copy(all = choice?.takeIf { it.sky != ChatSky.PLAIN || it.dim != 30 })

    fun encode(): String {
        val chatsJson = JSONObject()
        chats.forEach { (id, choice) -> chatsJson.put(id, choiceJson(choice)) }
        // "v" is always 1 here; decode does not read it.
        return JSONObject()
            .put("v", 1)
            .apply { all?.let { put("all", choiceJson(it)) } }
            .put("chats", chatsJson)
            .toString()
    }

    companion object {
        const val MAX_ID = 128
        const val MAX_CHATS = 500

        fun validId(id: String): Boolean =
            id.isNotBlank() && id.length <= MAX_ID && id.none { it.isISOControl() }

        private fun choiceJson(c: SkyChoice): JSONObject =
            JSONObject().put("sky", c.sky.id).put("dim", c.dim)

        private fun choice(o: JSONObject?): SkyChoice? {
            if (o == null) return null
            // An unknown or missing sky drops just this entry, and a missing dim reads as 30.
            val sky = ChatSky.fromId(o.optString("sky")) ?: return null
            return SkyChoice.of(sky, o.optInt("dim", 30))
        }

        /** Decodes with bounds: at most [MAX_CHATS] entries, ids ≤128 chars.
         * Throws on malformed JSON. */
        fun decode(raw: String): ChatSkyBook {
            val json = JSONObject(raw)
            val all = choice(json.optJSONObject("all"))
            val chatsJson = json.optJSONObject("chats")
            val chats = LinkedHashMap<String, SkyChoice>()
            if (chatsJson != null) {
                val keys = chatsJson.keys()
                // Only kept entries count toward the cap: with 600 keys, of which 100 are invalid,
                // all 500 valid ones survive.
                while (keys.hasNext() && chats.size < MAX_CHATS) {
                    val id = keys.next()
                    if (validId(id)) {
                        choice(chatsJson.optJSONObject(id))?.let { chats[id] = it }
                    }
                }
            }
            return ChatSkyBook(all, chats)
        }
    }
}
