package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** A single async lookup's result — or the pre-check state before or after one. */
sealed interface UsernameCheck {
    /** No lookup is running or has been asked for. */
    data object Idle : UsernameCheck

    /** A lookup is in progress. */
    data object Checking : UsernameCheck

    /** Someone holds this username; [peek] describes them. */
    data class Found(val peek: SignalAccount.UsernamePeek) : UsernameCheck

    /** Nobody was found under this username. */
    data object NoOne : UsernameCheck

    /** The lookup did not complete. */
    data object Failed : UsernameCheck
}
