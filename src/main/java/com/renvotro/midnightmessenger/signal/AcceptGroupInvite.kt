/*
 * Accepts a group invite by passing the group's id and true to answerGroupInvitation.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

suspend fun acceptGroupInvite(context: Context, group: ChatGroup) {
    SignalMessaging.answerGroupInvitation(context, group.id, true)
}
