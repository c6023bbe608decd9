package com.renvotro.midnightmessenger.signalpilot

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Bill splitting. Amounts are a decimal string scaled by 10^6 into a [BigInteger]
 * of base units — never a float.
 */
object BillSplit {
    /** Number of decimal places in an amount. */
    const val DECIMALS = 6

    /** Largest number of people in one split. */
    const val MAX_PEOPLE = 50

    /** Accepted amount input: digits with an optional fraction of up to 6 places. */
    private val INPUT = Regex("""^\d{1,24}(\.\d{0,6})?$""")

    /**
     * Parse a user-entered money amount to base units, or null if invalid
     * (more than 6 fractional digits, zero, or not a number).
     */
    fun parseAmount(text: String): BigInteger? {
        // Commas are dropped as separators, so "1,234.50" becomes "1234.50".
        val cleaned = text.trim().replace(",", "")
        // The pattern admits no sign, exponent or seventh fraction digit, so the BigDecimal below
        // always parses.
        if (!INPUT.matches(cleaned)) return null
        // With at most 6 fraction digits, shifting 6 places leaves no fraction, so
        // toBigIntegerExact cannot throw; "12.5" gives 12500000.
        val units = BigDecimal(cleaned)
            .movePointRight(DECIMALS)
            .toBigIntegerExact()
        // Zero amounts such as "0.000" are rejected, and the unit string must also match
        // ChatPayload.AMOUNT.
        if (units.signum() <= 0 || !ChatPayload.AMOUNT.matches(units.toString())) return null
        return units
    }

    /** Base units back to the clean human amount for messages and cards. */
    fun format(units: BigInteger): String =
        BigDecimal(units, DECIMALS).stripTrailingZeros().toPlainString()

    /**
     * Equal shares over [count] participants: pennies go one-by-one to the first
     * shares, so the split is exact to the base unit and order-stable.
     */
    fun equalShares(total: BigInteger, count: Int): List<BigInteger> {
        require(count in 1..MAX_PEOPLE) { "1 to $MAX_PEOPLE people" }
        require(total.signum() > 0) { "total must be positive" }
        // For example, 100 units over 3 gives base 33 and remainder 1, so the shares are [34, 33,
        // 33].
        val divided = total.divideAndRemainder(count.toBigInteger())
        val base = divided[0]
        val extra = divided[1].toInt() // < count <= 50, fits an Int
        return List(count) { index -> if (index < extra) base + BigInteger.ONE else base }
    }

    /** One share leg: what [accountId] is asked for, in base units. */
    data class Share(val accountId: String, val units: BigInteger)

    /**
     * Equal split across [members] (without [me] and duplicates), with [me] placed
     * first when [includeMe] is set.
     */
    fun equal(
        total: BigInteger,
        members: List<String>,
        me: String,
        includeMe: Boolean,
    ): List<Share> {
        /**
         * Members equal to me are filtered out and duplicates removed, so me appears at most once
         * and, when included, takes the first extra unit. An empty roster makes equalShares fail
         * its count check.
         */
        val roster = (if (includeMe) listOf(me) else emptyList())
            .plus(members.filter { it != me }.distinct())
        /**
         * equalShares returns exactly roster.size entries, so zip drops nobody.
         */
        return roster.zip(equalShares(total, roster.size)).map { (id, units) ->
            Share(id, units)
        }
    }

    /** The messageable legs of a split: everyone but the issuer with a due amount. */
    fun requests(shares: List<Share>, me: String): List<Share> =
        shares.filter { it.accountId != me && it.units.signum() > 0 }

    /**
     * What a custom split may still allocate: the total minus every entered leg,
     * with missing entries counted as zero. Negative when over-allocated.
     */
    fun remaining(total: BigInteger, custom: List<BigInteger?>): BigInteger =
        total - custom.fold(BigInteger.ZERO) { acc, units -> acc + (units ?: BigInteger.ZERO) }
}
