package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Execute granting/revoking moderator and return the notice to show. */
internal suspend fun setAdminNotice(
    context: Context,
    groupMembers: ChatGroup,
    member: String,
    isModerator: Boolean,
): String = SignalMessaging.setAdmin(context, groupMembers.id, member, !isModerator)
    ?: context.getString(
        if (isModerator) R.string.comm_no_longer_moderator else R.string.comm_now_moderator
    )
