/*
 * Results of RecoveryPolicy.validate; each check returns exactly one.
 */
package com.renvotro.midnightmessenger.wallet

sealed interface RecoveryValidation {
    data object Valid : RecoveryValidation
    data object InvalidWordCount : RecoveryValidation
    data object EmptyWord : RecoveryValidation
}
