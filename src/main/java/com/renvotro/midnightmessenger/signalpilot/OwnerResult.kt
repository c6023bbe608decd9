package com.renvotro.midnightmessenger.signalpilot

/** What `OwnerGuardians` operations return: a new state plus anything that has to go out as a
 * `GuardianOutgoing`. */
class OwnerResult(
    val state: OwnerGuardianState,
    val outgoing: List<GuardianOutgoing> = emptyList()
)
