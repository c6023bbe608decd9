package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster

import kotlinx.coroutines.delay

/** After 4s, clears the roster note if the same call is still on this group line. */
internal suspend fun rosterStep(
    gen: Long,
    line: GroupCallRoster.Line,
) {
    delay(4_000)
    // Skip if the call changed or moved to a different group line.
    val cur = SignalCalls.mutableState.value
    // The generation is checked as well as the line, so a newer call on the same line keeps its
    // note.
    val verdict = when {
        cur == null -> null
        gen != SignalCalls.generation -> null
        cur.groupLine != line -> null
        else -> cur
    }
    verdict ?: return
    SignalCalls.mutableState.value = verdict.copy(groupLine = null)
}
