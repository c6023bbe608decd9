package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

object NightDustMath {
    // Average per-wallet sync fraction: a complete wallet counts as 1,
    // otherwise applied / highest clamped to [0, 1] (0 without a highest
    // index). Null when there are no readers.
    fun syncFraction(readers: List<WalletSyncReader>): Float? {
        // Checked first because averaging an empty list would give NaN instead of null.
        if (readers.isEmpty()) return null
        val fractions = readers.map { r ->
            when {
                r.complete -> 1f
                r.highest.signum() > 0 ->
                    BigDecimal(r.applied).divide(BigDecimal(r.highest), MathContext.DECIMAL64)
                        .toFloat().coerceIn(0f, 1f)
                else -> 0f
            }
        }
        return fractions.average().toFloat()
    }

    // Floor-truncated percent with one decimal (e.g. "7.5") for fractions
    // below 10%; null for NaN, negative or larger fractions.
    fun finePercent(fraction: Float, locale: Locale): String? {
        if (fraction.isNaN() || fraction < 0f || fraction >= 0.1f) return null
        // Float times Double widens to Double; for example 0.0759 becomes 75.9, floors to 75, and
        // gives 7.5.
        val percent = kotlin.math.floor(fraction * 1000.0) / 10.0
        return (java.text.NumberFormat.getNumberInstance(locale)).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
        }.format(percent)
    }

    // Flow speed from the DUST generation rate per hour:
    //   - with a known DUST capacity: sqrt(perHour * 24 / capacity),
    //   - without it: log10(perHour + 1) + 0.3.
    // Results are clamped to [0.3, 3.0]; 0 without a positive rate.
    fun streamSpeed(perHour: BigDecimal?, capacity: BigDecimal?): Float {
        if (perHour == null || perHour.signum() <= 0) return 0f
        val speed = if (capacity != null && capacity.signum() > 0) {
            // For example perHour 10 and capacity 240 give 10*24/240 = 1, so speed is 1.0; without
            // a capacity, perHour 9 gives log10(10) + 0.3 = 1.3.
            val cycleSeconds = perHour.multiply(BigDecimal(24)).divide(capacity, MathContext.DECIMAL64)
            sqrt(cycleSeconds.toDouble()).toFloat()
        } else {
            (log10(perHour.toDouble() + 1.0)).toFloat() + 0.3f
        }
        return speed.coerceIn(0.3f, 3f)
    }

    // Particle count scales with flow speed, between 4 and 16. 0 at rest.
    fun particleCount(speed: Float): Int {
        if (speed <= 0f) return 0
        // Speed 0.3 gives 5.2, rounded to 5; speed 3 gives 16.
        return (4 + speed * 4f).roundToInt().coerceIn(4, 16)
    }
}
