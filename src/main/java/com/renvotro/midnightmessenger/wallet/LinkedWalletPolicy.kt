/*
 * Pure checks for linked wallet data: timestamp freshness within one minute, a
 * session-and-accounts binding key, a combined reveal gate, and conversion between decimal amount
 * text and six-decimal integer units.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.BigInteger

internal object LinkedWalletPolicy {
    private const val FRESH_MS = 60_000L
    /**
     * Allows up to 20 integer digits with no leading zero and 1 to 6 fraction digits; signs,
     * exponents and spaces fail.
     */
    private val AMOUNT = Regex("^(0|[1-9][0-9]{0,19})(\\.[0-9]{1,6})?$")

    fun fresh(asset: LinkedAssetState?, now: Long): Boolean =
        asset != null && now >= asset.observedAt && now - asset.observedAt <= FRESH_MS

    /**
     * A null account appears as the text "null", so both missing accounts still compare equal.
     */
    fun binding(state: LinkedWalletState?): String? = state?.let {
        "${it.sessionId}|${it.midnight?.account}|${it.cardano?.account}"
    }

    fun mayReveal(
        requested: LinkedWalletState,
        current: LinkedWalletState?,
        now: Long,
        requestedAt: Long,
        foreground: Boolean
    ): Boolean = foreground &&
        binding(requested) == binding(current) &&
        now >= requestedAt &&
        now - requestedAt <= FRESH_MS &&
        now < requested.expiresAt &&
        current != null &&
        now < current.expiresAt &&
        (fresh(current.midnight, now) || fresh(current.cardano, now))

    fun amount(text: String): BigInteger? {
        if (!text.matches(AMOUNT)) return null
        return runCatching {
            // Moves to six-decimal units, so "1.5" gives 1500000; "0" or "0.000000" become zero
            // and return null.
            BigDecimal(text).movePointRight(6).toBigIntegerExact().takeIf { it.signum() > 0 }
        }.getOrNull()
    }

    fun display(units: String): String =
        BigDecimal(BigInteger(units), 6).stripTrailingZeros().toPlainString()
}
