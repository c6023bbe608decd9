package com.renvotro.midnightmessenger.signalpilot

/** What a collector established: the new state and what to send. Pure data — no I/O. */
class CollectorResult(
    val state: RecoveryCollectorState,
    val outgoing: List<GuardianOutgoing> = emptyList(),
    /** Why something was ignored, if it was. */
    val ignored: String? = null,
)
