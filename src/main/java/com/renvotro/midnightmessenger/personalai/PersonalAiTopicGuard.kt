/*
 * Classifies text as a blocked topic: verification wording is checked first, then money wording,
 * then the broader sensitivity check, and the first match wins, so "pay with this code" is
 * reported as VERIFICATION.
 */
package com.renvotro.midnightmessenger.personalai

import kotlin.text.Regex

/** Topics the personal AI must not touch: verification, money, or other sensitive content. */
object PersonalAiTopicGuard {

    /**
     * Whole words match case-insensitively; a currency sign followed by a digit, with at most one
     * space between, also matches, e.g. "$5" or "€ 20".
     */
    private val money = Regex(
        "(?i)\\b(money|pay|paid|paying|payment|payments|venmo|paypal|cash ?app|zelle|bank|banking|" +
            "loan|lend|borrow|owe|owed|invoice|bill|price|cost|refund|deposit|withdraw|dollars?|" +
            "euros?|pounds?|usd|usdc|crypto|bitcoin|btc|eth|ethereum|wallet|wallets|tnight|tdust|" +
            "night tokens?|dust|ada|cardano|midnight tokens?|token|tokens|transfer|tip|tips|gift card)\\b|" +
            "[$€£¥]\\s?\\d",
    )

    /**
     * Word boundaries mean "code" matches in "my code" but not inside "encoded".
     */
    private val verification = Regex(
        "(?i)\\b(verify|verification|verified|verifying|code|codes|otp|2fa|two[- ]factor|password|" +
            "passwords|passcode|pin|safety numbers?|recovery|seed|private key|log ?in|login|sign ?in|" +
            "sign-in|account|accounts|security|identity|id card|passport|ssn|social security)\\b",
    )

    fun isSensitive(text: String): Boolean = personalAiSensitive(text)

    fun blockedTopic(text: String): PersonalAiBlockedTopic? = when {
        verification.containsMatchIn(text) -> PersonalAiBlockedTopic.VERIFICATION
        money.containsMatchIn(text) -> PersonalAiBlockedTopic.MONEY
        isSensitive(text) -> PersonalAiBlockedTopic.SENSITIVE
        else -> null
    }
}
