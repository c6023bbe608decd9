/*
 * A checked registration quote either awaits biometric approval or is blocked with a reason.
 */
package com.renvotro.midnightmessenger.wallet

sealed interface NightRegistrationDecision {
    data class ReadyForBiometric(val quote: NightRegistrationQuote) : NightRegistrationDecision
    data class Blocked(val reason: String) : NightRegistrationDecision
}
