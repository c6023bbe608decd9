/*
 * Fetches a registration quote for a target NIGHT amount, then submits it with the biometric flag.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

interface NightRegistrationService {
    suspend fun quote(recommendedRegisteredNight: BigDecimal): Result<NightRegistrationQuote>
    suspend fun register(quote: NightRegistrationQuote, biometricApproved: Boolean): Result<String>
}
