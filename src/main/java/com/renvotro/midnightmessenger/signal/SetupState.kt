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

/**
 * The first-run setup steps, in flow order. [dot] is the step's place on the progress rail
 * (0 until [AccountSetupFlow.DOTS]; null: no dot), [optional] whether it may be skipped once the
 * account exists.
 */
internal enum class SetupStep(val dot: Int?, val optional: Boolean) {
    WELCOME(null, false),
    USERNAME(0, false),
    EMAIL(1, true),
    MEDIA(2, true),
    BIO(3, true),
    INTERESTS(4, true),
    COMMUNITIES(5, true),
    VERIFY(6, true),
    PASSKEY(7, true),
    SAFE(8, true),
    DONE(null, false),
}
