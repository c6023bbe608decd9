/*
 * Removes a member with the plain-group call when the group has no community and the community
 * call otherwise, then publishes the notice and resets the busy flag and the pending member.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Execute removing a member — from the community when there is one, otherwise from the plain group. */
internal suspend fun removeGroupMemberAndNotify(
    groupMembers: ChatGroup,
    context: Context,
    member: String,
    removeNotice: MutableState<String?>,
    removeBusy: MutableState<Boolean>,
    removingMember: MutableState<String?>,
) {
    // Each branch has its own fallback string for when its call returns null.
    val notice = if (groupMembers.community == null) {
        SignalMessaging.removeGroupMember(context, groupMembers.id, member)
            ?: context.getString(R.string.grp_removed_notice)
    } else {
        SignalMessaging.removeMember(context, groupMembers.id, member)
            ?: context.getString(R.string.comm_removed_member)
    }
    removeNotice.value = notice
    removeBusy.value = false
    removingMember.value = null
}
