/*
 * Declines a group invite by passing the group's id and false to answerGroupInvitation.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

suspend fun declineGroupInvite(context: Context, group: ChatGroup) {
    SignalMessaging.answerGroupInvitation(context, group.id, false)
}
