/*
 * Adds the typed names and picked members to the group, clears busy, then reports success through
 * onDone or keeps the returned failure text.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

internal suspend fun runAddMembers(
    context: Context,
    group: ChatGroup,
    typedNames: List<String>,
    onDone: (String) -> Unit,
    picks: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val failed = SignalMessaging.addGroupMembers(context, group.id, typedNames, picks.value)
    busy.value = false
    // A null result means success.
    if (failed == null) onDone(context.getString(R.string.grp_added_notice))
    else error.value = failed
}
