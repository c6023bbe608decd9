package com.renvotro.midnightmessenger.signalpilot

/**
 * The decision logic for auto-translation. It combines a boolean [global] default
 * with an optional per-chat override, which wins over the default. When translation
 * is on, an incoming message in a known other language is translated automatically;
 * a message already in the user's own language is left alone.
 */
object AutoTranslate {

    /**
     * The effective setting for one chat: the per-chat override wins; when there is no
     * override the global default applies.
     */
    fun effective(global: Boolean, chat: Boolean?): Boolean = chat ?: global

    /**
     * What to do with one incoming message given the current settings.
     *
     * @param global auto-translation default for the account
     * @param chat the per-chat override (null = follow the default)
     * @param asked whether this chat was already answered the one-time offer (only
     *   consulted when auto-translation is off)
     * @param detected the detected incoming language or null if unknown
     * @param mine the user's own language
     * @param packReady whether the language pack is present on-device
     * @param available whether translation is available on this device at all
     */
    fun decide(
        global: Boolean,
        chat: Boolean?,
        asked: Boolean,
        detected: String?,
        mine: String,
        packReady: Boolean,
        available: Boolean,
    ): AutoTranslateAction {
        // No translation possible here: nothing to surface.
        if (!available || detected == null) return AutoTranslateAction.NOTHING
        // Already in the user's own language: no superfluous badge.
        if (detected == mine) return AutoTranslateAction.NOTHING
        // This chat's override is explicitly off: never offer.
        if (chat == false) return AutoTranslateAction.NOTHING

        // The explicit-off case has already returned, so the chat here is null or true; true wins,
        // and null falls back to global.
        return if (effective(global, chat)) {
            // Translation is on but the language pack is missing, so ask for the pack instead of
            // translating.
            if (packReady) AutoTranslateAction.TRANSLATE else AutoTranslateAction.PACK_PROMPT
        } else {
            // Off for this chat and not opted out: offer once, then stay silent.
            if (asked) AutoTranslateAction.NOTHING else AutoTranslateAction.OFFER
        }
    }

    /**
     * The new (choice, global) after the one-time offer is answered. Every answer marks
     * the chat as asked. A "yes" enables incoming translation for this chat; "always"
     * also flips the global on; "not now" leaves the global untouched.
     */
    fun answer(choice: ChatTranslateChoice, global: Boolean, answer: AutoTranslateAnswer): Pair<ChatTranslateChoice, Boolean> =
        when (answer) {
            // Only this answer changes the chat's own choice; the global passes through unchanged.
            AutoTranslateAnswer.YES_FOR_THIS_CHAT -> Pair(choice.withIncoming(true).copy(asked = true), global)
            // The chat's choice keeps its incoming setting; only the global is forced to true.
            AutoTranslateAnswer.ALWAYS -> Pair(choice.copy(asked = true), true)
            // Setting asked is what stops decide from returning OFFER again for this chat.
            AutoTranslateAnswer.NOT_NOW -> Pair(choice.copy(asked = true), global)
        }
}
