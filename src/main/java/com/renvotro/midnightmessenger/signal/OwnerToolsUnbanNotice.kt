/*
 * Runs sequentially: the banned list is reloaded only after the unban call returns, and the notice
 * follows.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Lifts a ban, refreshes the banned list, and posts the notice. */
internal suspend fun ownerToolsUnbanNotice(
    context: Context, group: ChatGroup, person: String, onNotice: (String) -> Unit,
    bannedNow: MutableState<List<String>>
) {
    // Any value returned here is discarded, so the unbanned notice is posted regardless.
    SignalMessaging.unbanMember(context, group.id, person)
    bannedNow.value = SignalMessaging.bannedMembers(group.id)
    onNotice(context.getString(R.string.comm_unbanned_notice))
}
