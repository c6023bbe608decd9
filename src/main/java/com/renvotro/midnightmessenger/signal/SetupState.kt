package com.renvotro.midnightmessenger.signal

/** Where in setup the account is, and which steps are already done or set aside. */
internal data class SetupState(
    val step: SetupStep = SetupStep.WELCOME,
    val accountCreated: Boolean = false,
    val done: Set<SetupStep> = emptySet(),
    val skipped: Set<SetupStep> = emptySet(),
    val emailHidden: Boolean = false,
) {
    /**
     * Setup counts as finished only once the step reaches DONE; the done and skipped sets play no
     * part.
     */
    val finished: Boolean get() = step == SetupStep.DONE
}
