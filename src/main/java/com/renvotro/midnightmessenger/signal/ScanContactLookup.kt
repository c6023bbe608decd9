/*
 * Looks up a username through SignalMessaging.findContact and reports the outcome through the
 * caller's Compose states: busy is cleared either way, then a failure sets problem and bumps
 * scanKey, while a success sets found.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun scanContactLookup(
    context: Context,
    username: String,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    scanKey: MutableState<Int>,
    found: MutableState<Pair<String, String>?>,
) {
    val resolved = SignalMessaging.findContact(context, username)
    busy.value = false
    if (resolved == null) {
        val reason = SignalMessaging.lastProblem()
        // Prefers the messaging layer's own reason; without one, "alice" yields "No one is called
        // @alice.".
        problem.value = if (reason != null) reason else "No one is called @" + username + "."
        scanKey.value += 1
        return
    }
    // Holds the typed username with the resolved account id.
    found.value = Pair(username, resolved.accountId)
}
