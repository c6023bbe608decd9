/*
 * Runs the four-stage recovery ceremony: advance decides whether the current state may move on,
 * next applies that decision by copying the state with the following stage, and progress maps each
 * stage to a fraction. All three permission checks return false.
 */
package com.renvotro.midnightmessenger.wallet

object RecoveryCeremonyPolicy {
    const val TOTAL_STAGES = 4

    fun mayUseClipboardForRecoveryWords(): Boolean = false
    fun mayBackUpRecoveryWordsDigitally(): Boolean = false
    fun mayCaptureRecoveryScreen(): Boolean = false

    fun progress(stage: RecoveryCeremonyStage): Float = when (stage) {
        RecoveryCeremonyStage.SAFETY -> .25f
        RecoveryCeremonyStage.AUTHENTICATE -> .5f
        RecoveryCeremonyStage.BACKUP -> .75f
        RecoveryCeremonyStage.READY -> 1f
    }

    /**
     * SAFETY needs a complete checklist and AUTHENTICATE needs authentication; BACKUP always
     * advances, and READY reports COMPLETE.
     */
    fun advance(state: RecoveryCeremonyState): RecoveryAdvanceDecision = when (state.stage) {
        RecoveryCeremonyStage.SAFETY ->
            if (state.checklist.complete) RecoveryAdvanceDecision.ADVANCE
            else RecoveryAdvanceDecision.NEED_CHECKLIST
        RecoveryCeremonyStage.AUTHENTICATE ->
            if (state.authenticated) RecoveryAdvanceDecision.ADVANCE
            else RecoveryAdvanceDecision.NEED_AUTHENTICATION
        RecoveryCeremonyStage.BACKUP -> RecoveryAdvanceDecision.ADVANCE
        RecoveryCeremonyStage.READY -> RecoveryAdvanceDecision.COMPLETE
    }

    /**
     * Any decision other than ADVANCE returns the same state, so an unmet requirement leaves the
     * stage unchanged.
     */
    fun next(state: RecoveryCeremonyState): RecoveryCeremonyState =
        when (advance(state)) {
            RecoveryAdvanceDecision.ADVANCE -> state.copy(
                stage = when (state.stage) {
                    RecoveryCeremonyStage.SAFETY -> RecoveryCeremonyStage.AUTHENTICATE
                    RecoveryCeremonyStage.AUTHENTICATE -> RecoveryCeremonyStage.BACKUP
                    RecoveryCeremonyStage.BACKUP -> RecoveryCeremonyStage.READY
                    // Not reached through ADVANCE, since READY yields COMPLETE.
                    RecoveryCeremonyStage.READY -> RecoveryCeremonyStage.READY
                }
            )
            else -> state
        }

    /**
     * Requires a non-blank session and exactly four distinct indexes, each in 0 to 23.
     */
    fun validChallenge(challenge: BackupChallenge): Boolean =
        challenge.sessionId.isNotBlank() &&
            challenge.requestedWordIndexes.size == RecoveryPolicy.CONFIRMATION_WORDS &&
            challenge.requestedWordIndexes.distinct().size == RecoveryPolicy.CONFIRMATION_WORDS &&
            challenge.requestedWordIndexes.all { it in 0 until RecoveryPolicy.WORD_COUNT }
}
