/*
 * Carries the next guardian side state, outgoing messages (none by default) and optional ignored
 * text.
 */
package com.renvotro.midnightmessenger.signalpilot

class GuardianResult(
    val state: GuardianSideState,
    val outgoing: List<GuardianOutgoing> = emptyList(),
    val ignored: String? = null,
)
