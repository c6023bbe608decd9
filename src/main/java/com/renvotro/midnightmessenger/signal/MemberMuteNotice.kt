package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Mutes/unmutes a member of the group; returns the notice to show. */
internal suspend fun memberMuteNotice(context: Context, group: ChatGroup, member: String, muted: Boolean): String =
    SignalMessaging.muteMember(context, group.id, member, !muted)
        ?: context.getString(if (muted) R.string.comm_unmuted_notice else R.string.comm_muted_notice)
