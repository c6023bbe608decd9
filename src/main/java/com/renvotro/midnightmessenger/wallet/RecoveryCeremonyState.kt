/*
 * Immutable ceremony state; by default it starts at SAFETY, unchecked and unauthenticated.
 */
package com.renvotro.midnightmessenger.wallet

data class RecoveryCeremonyState(
    val stage: RecoveryCeremonyStage = RecoveryCeremonyStage.SAFETY,
    val checklist: RecoverySafetyChecklist = RecoverySafetyChecklist(),
    val authenticated: Boolean = false
)
