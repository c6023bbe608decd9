/*
 * Turns raw integer specks into DUST decimals and merges the wallet's hourly rate with a measured
 * fallback into a DustBatteryReading. Later calls derive from that reading the fill fraction,
 * level, trend and hours to full or to empty. rateLabel ties these together: trend picks the
 * branch, hoursToFull or hoursToEmpty gives the ETA, durationLabel and amountLabel format it, and
 * the rate's source is appended. Every function is pure and keeps no state, so they can be called
 * in any order.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

object DustBatteryMath {
    /**
     * One DUST is 10^15 specks, so specks are an unscaled value read at this scale.
     */
    const val SPECKS_PER_DUST_DECIMALS = 15
    /** Wallet rate is per hour; raw draw appears after roughly this much wall time. */
    const val MIN_MEASURE_SPAN_MILLIS: Long = 60_000
    private const val HOUR_MILLIS = 3_600_000L
    /**
     * Only 1 to 40 ASCII digits pass, which bounds the BigInteger size; leading zeros are
     * accepted.
     */
    private val SPECKS_PATTERN = "^[0-9]{1,40}$".toRegex()

    /**
     * Exact conversion with no rounding: 2500000000000000 specks becomes 2.500000000000000 DUST.
     */
    fun specksToDust(specks: BigInteger): BigDecimal =
        BigDecimal(specks, SPECKS_PER_DUST_DECIMALS)

    /** Never accepts decimals, signs, exponents, whitespace, or malformed values. */
    fun parseSpecks(value: String?): BigInteger? = value?.takeIf(SPECKS_PATTERN::matches)?.let(::BigInteger)

    /** Pure merge of wallet head + measured fallback. Wallet rate wins. */
    fun reading(
        amountSpecks: BigInteger?,
        capacitySpecks: BigInteger?,
        walletRateSpecksPerHour: BigInteger?,
        measured: DustRate?,
    ): DustBatteryReading = DustBatteryReading(
        amount = amountSpecks?.let(::specksToDust),
        capacity = capacitySpecks?.let(::specksToDust),
        rate = walletRateSpecksPerHour
            ?.let { DustRate(specksToDust(it), DustRateSource.SDK) }
            ?: measured,
    )

    /**
     * Null if either input is unknown, and 0f for zero or negative capacity. Otherwise the ratio
     * is truncated to 6 places and clamped, so 3 of 4 gives 0.75 and 5 of 4 gives 1f.
     */
    fun fillFraction(amount: BigDecimal?, capacity: BigDecimal?): Float? =
        if (amount == null || capacity == null) null
        else if (capacity.signum() <= 0) 0f
        else amount.divide(capacity, 6, java.math.RoundingMode.DOWN).toFloat().coerceIn(0f, 1f)

    /**
     * Worked thresholds: 0.09 is CRITICAL, 0.10 is LOW and 0.25 is HEALTHY.
     */
    fun level(fraction: Float): DustLevel = when {
        fraction < 0.10f -> DustLevel.CRITICAL
        fraction < 0.25f -> DustLevel.LOW
        else -> DustLevel.HEALTHY
    }

    /**
     * A null rate and a zero rate both fall to STEADY.
     */
    fun trend(rate: DustRate?): DustTrend = when (rate?.perHour?.signum()) {
        1 -> DustTrend.CHARGING
        -1 -> DustTrend.DRAINING
        else -> DustTrend.STEADY
    }

    /**
     * An amount at or above capacity gives zero even when the rate is not positive. Room left with
     * no positive rate gives null, as the battery never fills. DECIMAL64 keeps divisions such as
     * 1/3 from throwing. Example: capacity 10, amount 4, rate 3 gives 2 hours.
     */
    fun hoursToFull(amount: BigDecimal?, capacity: BigDecimal?, rate: DustRate?): BigDecimal? =
        if (amount == null || capacity == null || rate == null) null
        else capacity.subtract(amount).let { missing ->
            if (missing.signum() <= 0) BigDecimal.ZERO
            else if (rate.perHour.signum() <= 0) null
            else missing.divide(rate.perHour, MathContext.DECIMAL64)
        }

    /**
     * Only a negative rate yields an ETA: amount 5 at −2 per hour gives 2.5 hours.
     */
    fun hoursToEmpty(amount: BigDecimal?, rate: DustRate?): BigDecimal? =
        if (amount == null || rate == null || rate.perHour.signum() >= 0) null
        else if (amount.signum() <= 0) BigDecimal.ZERO
        else amount.divide(rate.perHour.negate(), MathContext.DECIMAL64)

    fun durationLabel(hours: BigDecimal): String {
        // Minutes are rounded up: 0.01 hours is 0.6 minutes, which becomes 1 and reads "under a
        // minute".
        val minutes = hours.multiply(BigDecimal(60)).setScale(0, java.math.RoundingMode.CEILING)
        return when {
            minutes <= BigDecimal.ONE -> "under a minute"
            minutes < BigDecimal(60) -> "~${minutes.toPlainString()} min"
            // Below 48 hours, hours are rounded up, so 90 minutes shows "~2 hr"; beyond that,
            // whole days are rounded up and capped in text above 9999.
            minutes < BigDecimal(48 * 60) -> "~${minutes.divide(BigDecimal(60), 0, java.math.RoundingMode.CEILING).toPlainString()} hr"
            else -> minutes.divide(BigDecimal(1440), 0, java.math.RoundingMode.CEILING)
                .let { if (it > BigDecimal(9999)) "over 9999 days" else "~${it.toPlainString()} days" }
        }
    }

    /** Plain invariant DUST amount (no scientific notation), capped precision for UI. */
    fun amountLabel(dust: BigDecimal): String {
        // Precision shrinks as magnitude grows and digits are truncated, not rounded: 1234.56
        // gives "1234", 1.239 gives "1.23" and 0.1234567 gives "0.123456".
        val scale = when {
            dust.abs() >= BigDecimal(1000) -> 0
            dust.abs() >= BigDecimal.ONE -> 2
            else -> 6
        }
        return dust.setScale(scale, java.math.RoundingMode.DOWN).stripTrailingZeros().toPlainString()
            .let { if (it == "-0") "0" else it }
    }

    /** Rate provenance + ETA sentence, or null when no rate is known. */
    fun rateLabel(reading: DustBatteryReading): String? {
        val rate = reading.rate ?: return null
        val source = when (rate.source) {
            DustRateSource.SDK -> "from the wallet"
            // A null span counts as 0, and whole minutes are floored with a minimum of 1: 150000
            // ms reads "2 min".
            DustRateSource.MEASURED -> "measured over the last ${(rate.measuredOverMillis ?: 0L).div(60_000L).coerceAtLeast(1L)} min"
        }
        // The absolute value is used because the branch text supplies the sign.
        val magnitude = amountLabel(rate.perHour.abs())
        return when (trend(rate)) {
            DustTrend.CHARGING -> {
                val full = hoursToFull(reading.amount, reading.capacity, rate)
                when {
                    // A zero ETA means already full. A null ETA, from an unknown amount or
                    // capacity, still reads as charging but omits "full in".
                    full != null && full.signum() == 0 -> "Full · $source"
                    else -> "Charging +$magnitude/hour${full?.let { " · full in ${durationLabel(it)}" } ?: ""} · $source"
                }
            }
            DustTrend.DRAINING -> {
                val empty = hoursToEmpty(reading.amount, rate)
                "Draining −$magnitude/hour${empty?.let { " · empty in ${durationLabel(it)}" } ?: ""} · $source"
            }
            // With a zero rate, an amount at or above a positive capacity still counts as Full.
            DustTrend.STEADY -> if (reading.amount != null && reading.capacity != null && reading.capacity.signum() > 0 &&
                reading.amount >= reading.capacity) "Full · $source" else "Steady · $source"
        }
    }

    /**
     * Truncates without clamping: 0.999 gives "99%", and 1.5 would give "150%".
     */
    fun percentLabel(fraction: Float): String = "${(fraction * 100).toInt()}%"
}
