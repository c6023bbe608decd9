/*
 * Checks a quote in order (positive amount, not expired, balanced totals) and returns Blocked for
 * the first failure, otherwise ReadyForBiometric.
 */
package com.renvotro.midnightmessenger.wallet

import java.time.Instant

object NightRegistrationPolicy {
    fun evaluate(quote: NightRegistrationQuote, now: Instant): NightRegistrationDecision = when {
        quote.nightToRegister <= java.math.BigDecimal.ZERO -> {
            NightRegistrationDecision.Blocked("No additional NIGHT is required")
        }
        // A quote whose expiry equals now already counts as expired.
        now >= quote.expiresAt -> {
            NightRegistrationDecision.Blocked("Network quote expired")
        }
        // BigDecimal equality counts scale, so current 5 plus 3 makes 8, and a result of 8.0 is
        // blocked.
        quote.resultingRegisteredNight != quote.currentRegisteredNight + quote.nightToRegister -> {
            NightRegistrationDecision.Blocked("Registration quote does not balance")
        }
        else -> NightRegistrationDecision.ReadyForBiometric(quote)
    }

    fun canSubmit(biometricApproved: Boolean): Boolean = biometricApproved
    fun mayAutoApprove(): Boolean = false
}
