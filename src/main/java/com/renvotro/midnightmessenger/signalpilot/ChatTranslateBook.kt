package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONException
import org.json.JSONObject

/** Translation settings: the user's language, per-chat choices keyed by chat id, and the auto-incoming switch. */
data class ChatTranslateBook(
    val myLanguage: String? = null,
    val chats: Map<String, ChatTranslateChoice> = emptyMap(),
    val autoIncoming: Boolean = false
) {
    /** The choice for [chatId] (nothing on file reads back as nothing chosen). */
    fun choice(chatId: String): ChatTranslateChoice = chats[chatId] ?: ChatTranslateChoice()

    /** Record (or, given an all-default choice, forget) a chat's choice. Null = rejected: a bad id, an off-vocabulary
     *  language, or more than [MAX_CHATS] chats. */
    fun setting(choice: ChatTranslateChoice, chatId: String): ChatTranslateBook? {
        if (!validChatId(chatId)) return null
        val their = choice.theirLanguage
        // Only theirLanguage is checked against the vocabulary here.
        if (their != null && !TranslateLanguages.isWireCode(their)) return null
        // An all-default choice is removed rather than stored, so untouched chats never count
        // toward MAX_CHATS.
        val map = if (choice == ChatTranslateChoice()) chats - chatId else chats + (chatId to choice)
        // Checked after the change, so replacing or removing a chat at the limit still succeeds;
        // only adding a new chat past 500 is rejected.
        if (map.size > MAX_CHATS) return null
        return copy(chats = map)
    }

    /** Null clears the preference; any other value must be on the vocabulary. */
    fun settingMyLanguage(code: String?): ChatTranslateBook? {
        if (code != null && !TranslateLanguages.isWireCode(code)) return null
        return copy(myLanguage = code)
    }

    fun settingAutoIncoming(on: Boolean): ChatTranslateBook = copy(autoIncoming = on)

    /**
     * The bytes of the file: `{"myLanguage":…,"chats":{id:{…}},"autoIncoming":…}`.
     */
    @Throws(JSONException::class)
    fun encode(): ByteArray {
        val chatsJson = JSONObject()
        for ((id, choice) in chats) chatsJson.put(id, choice.toJson())
        // putOpt omits a null myLanguage, so the key is absent; decode reads that back as null.
        return JSONObject()
            .putOpt("myLanguage", myLanguage)
            .put("chats", chatsJson)
            .put("autoIncoming", autoIncoming)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    companion object {
        /** Largest input [decode] accepts. */
        const val MAX_BYTES = 256 * 1024

        /** Most chats the book holds. */
        const val MAX_CHATS = 500

        /** A chat id is non-empty printable ASCII (no spaces), at most 80 characters. */
        fun validChatId(id: String): Boolean =
            id.isNotEmpty() && id.length <= 80 && id.all { it.code in 0x21..0x7E }

        /**
         * Null for oversized or unparsable bytes. Chats with an invalid id, or beyond [MAX_CHATS], are skipped;
         * an off-vocabulary language reads as unset.
         */
        fun decode(bytes: ByteArray): ChatTranslateBook? {
            // Checked before the bytes become text, so oversized input never reaches the parser.
            if (bytes.size > MAX_BYTES) return null
            // Malformed JSON, or a root that isn't an object, yields null instead of throwing.
            val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return null
            // A non-string or off-vocabulary value reads as unset rather than failing the whole
            // file.
            val myLanguage = (root.opt("myLanguage") as? String)?.takeIf { TranslateLanguages.isWireCode(it) }
            val chats = LinkedHashMap<String, ChatTranslateChoice>()
            val chatsJson = root.optJSONObject("chats")
            if (chatsJson != null) for (key in chatsJson.keys()) {
                // Non-object values are skipped and take no slot.
                val choiceJson = chatsJson.optJSONObject(key) ?: continue
                // Invalid ids take no slot. Once MAX_CHATS entries are held, later valid keys are
                // dropped silently.
                if (validChatId(key) && chats.size < MAX_CHATS) {
                    chats[key] = ChatTranslateChoice.fromJson(choiceJson)
                }
            }
            // A missing flag reads as off.
            return ChatTranslateBook(myLanguage, chats, root.optBoolean("autoIncoming", false))
        }
    }
}
