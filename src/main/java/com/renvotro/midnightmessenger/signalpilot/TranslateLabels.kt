/*
 * Holds the fixed English copy for on-phone translation and builds the lines that name a language.
 * Each formatting function turns a language code into a display label through the private name
 * lookup, so all of them share its fallback.
 */
package com.renvotro.midnightmessenger.signalpilot

/**
 * The on-phone translation copy.
 */
object TranslateLabels {

    const val MENU_TITLE = "Translate"

    const val PRIVACY_LINE =
        "Translations are made on this phone. Your messages never go to a " +
            "translation server or to us."

    const val COMING_TO_ANDROID =
        "Live translation is on iPhone now and coming to Android. Translations " +
            "will be made on this phone only, with an open-source engine; your " +
            "messages never go to a translation server."

    const val TRANSLATING = "Translating on this phone…"

    const val SHOW_TRANSLATION = "Show translation"

    const val SHOW_ORIGINAL = "Show original"

    /**
     * An unknown code falls back to the raw code itself, so "xx" is shown as "xx" rather than as a
     * flag and native name.
     */
    private fun name(code: String): String = TranslateLanguages.find(code)?.label ?: code

    fun translatedFrom(code: String): String =
        "Translated from ${name(code)}"

    /**
     * The line shown when the sender's device translated the message.
     */
    fun senderTranslated(mark: TranslationMark, outgoing: Boolean): String =
        if (outgoing) "You sent this translated to ${name(mark.to)}"
        else "Translated by the sender from ${name(mark.from)}"

    fun chip(code: String): String = "🌐 ${name(code)}"

    /**
     * The count is inserted as given, so 3 in a group reads "This chat now speaks 3 languages ✨".
     */
    fun celebration(languages: Int, group: Boolean): String {
        val who = if (group) "This chat now speaks" else "You two now speak"
        return "$who $languages languages ✨"
    }

    fun sendsIn(code: String): String = "Sends in ${name(code)}"
}
