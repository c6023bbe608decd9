/*
 * Bans a member through SignalMessaging, shows the outcome as a notice, then clears busy and the
 * pending removal.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

internal suspend fun banMemberNotice(
    context: Context,
    group: ChatGroup,
    member: String,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    removing: MutableState<String?>,
) {
    // A null result gets the banned-member string; any other text is shown as returned.
    val ok = SignalMessaging.banMember(context, group.id, member) ?: context.getString(R.string.comm_banned_member)
    notice.value = ok
    busy.value = false
    removing.value = null
}
