/*
 * Converts decimal amount text to integer smallest units with six decimal places, and formats them
 * back.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.BigInteger

object CardanoAmounts {
    val MAX: BigInteger = BigInteger("18446744073709551615")
    const val USDCX = "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378"
    fun parse(text: String): BigInteger? {
        // Only plain digits are accepted: at most 14 integer digits, no leading zeros, at most six
        // decimals, and no sign or exponent.
        if (!Regex("""(0|[1-9][0-9]{0,13})(\.[0-9]{1,6})?""").matches(text)) return null
        return runCatching {
            // For example, "1.5" becomes 1500000; zero or anything above MAX gives null.
            BigDecimal(text).movePointRight(6).toBigIntegerExact().takeIf {
                it > BigInteger.ZERO && it <= MAX
            }
        }.getOrNull()
    }

    /**
     * 1500000 displays as "1.5".
     */
    fun display(units: BigInteger): String =
        BigDecimal(units, 6).stripTrailingZeros().toPlainString()
}
