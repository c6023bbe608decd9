/*
 * Outcomes AutoTranslate.decide returns for one incoming message, each paired with a string tag.
 */
package com.renvotro.midnightmessenger.signalpilot

enum class AutoTranslateAction(val wire: String) {
    TRANSLATE("translate"),
    OFFER("offer"),
    PACK_PROMPT("pack"),
    NOTHING("nothing"),
}
