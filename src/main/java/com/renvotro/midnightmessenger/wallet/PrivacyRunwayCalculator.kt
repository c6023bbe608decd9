/*
 * Turns balances, network dust parameters and a usage forecast into a PrivacyRunway. Daily dust
 * use, raised by the safety buffer, is compared with what the registered NIGHT regenerates each
 * day to choose the status and the recommended registration.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.math.RoundingMode

object PrivacyRunwayCalculator {

    fun calculate(
        currentNight: BigDecimal,
        registeredNight: BigDecimal,
        currentDust: BigDecimal,
        parameters: NetworkDustParameters,
        forecast: PrivacyUsageForecast
    ): PrivacyRunway {
        // A zero rate would make the recommendation division below throw.
        require(parameters.dailyRegenerationPerNight > BigDecimal.ZERO)
        require(forecast.safetyBufferPercent in 0..200)

        // A percent of 25 gives a factor of 1.25, and dividing by 100 always ends exactly.
        val bufferFactor =
            BigDecimal.ONE + BigDecimal(forecast.safetyBufferPercent).divide(BigDecimal(100))
        val dailyDustWithBuffer = forecast.expectedDailyDust.multiply(bufferFactor)

        // Rounds up to six places so the recommendation never falls short, e.g. buffered 10 at
        // rate 3 gives 3.333334.
        val recommendedRegisteredNight = dailyDustWithBuffer.divide(
            parameters.dailyRegenerationPerNight,
            6,
            RoundingMode.CEILING
        )

        val dailyRegeneration = registeredNight.multiply(parameters.dailyRegenerationPerNight)
        val maximumDustCapacity = registeredNight.multiply(parameters.maximumDustPerNight)

        // Compare by value, ignoring scale
        val status = when {
            // Example: 5 NIGHT at rate 2 regenerates 10, which is below a buffered 12.5, so the
            // status is ADDITIONAL_NIGHT_RECOMMENDED.
            dailyRegeneration > dailyDustWithBuffer -> RunwayStatus.REGENERATING_SURPLUS
            dailyRegeneration.compareTo(dailyDustWithBuffer) == 0 -> RunwayStatus.BALANCED
            else -> RunwayStatus.ADDITIONAL_NIGHT_RECOMMENDED
        }

        return PrivacyRunway(
            currentNight = currentNight,
            registeredNight = registeredNight,
            currentDust = currentDust,
            maximumDustCapacity = maximumDustCapacity,
            expectedDailyDust = forecast.expectedDailyDust,
            expectedDailyRegeneration = dailyRegeneration,
            recommendedRegisteredNight = recommendedRegisteredNight,
            status = status
        )
    }
}
