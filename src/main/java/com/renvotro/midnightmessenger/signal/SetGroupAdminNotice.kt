package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Execute promote/demote of a Group Admin and return the notice to show. */
internal suspend fun setGroupAdminNotice(
    context: Context,
    groupMembers: ChatGroup,
    member: String,
    memberIsAdmin: Boolean,
): String = SignalMessaging.setGroupAdmin(context, groupMembers.id, member, !memberIsAdmin)
    ?: context.getString(
        if (memberIsAdmin) R.string.grp_no_longer_admin else R.string.grp_now_admin
    )
