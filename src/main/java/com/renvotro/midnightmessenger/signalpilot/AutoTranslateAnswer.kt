/*
 * Replies to the one-time translation offer that AutoTranslate.answer applies, each with a string
 * tag.
 */
package com.renvotro.midnightmessenger.signalpilot

enum class AutoTranslateAnswer(val wire: String) {
    YES_FOR_THIS_CHAT("yes"),
    ALWAYS("always"),
    NOT_NOW("notNow"),
}
