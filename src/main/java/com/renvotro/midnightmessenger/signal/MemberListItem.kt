package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** One member row in the roster list. */
@Composable
private fun LazyItemScope.MemberListItem(
    members: List<String>,
    index: Int,
    owner: String,
    moderators: List<String>,
    managed: Boolean,
    groupAdmins: List<String>,
    memberSelf: String,
    memberIsAdmin: Boolean,
    iOwnGroup: Boolean,
    groupMembers: ChatGroup,
    rosterRevision: Int,
    removeBusy: MutableState<Boolean>,
    removingMember: MutableState<String?>,
    openMember: MutableState<String?>,
) {
        // index must lie within members, or this throws.
        val member = members[index]
        // Ownership outranks moderation outranks plain membership.
        val role = when {
            // The owner check comes first, so an owner who is also a moderator shows only as
            // owner.
            member == owner -> stringResource(
                R.string.comm_member_owner
            )
            member in moderators -> stringResource(
                R.string.comm_member_moderator
            )
            else -> null
        }
        // The Group Admin tag is only shown in a managed group.
        val groupAdminTag = if (managed && member in groupAdmins) stringResource(
            R.string.grp_admin_tag
        ) else null
        // The label starts with a title-case letter.
        val member0 = (role ?: groupAdminTag)?.replaceFirstChar { it.titlecase() }
        // Remove is offered only where GroupInfoPlan allows it and nothing is in flight.
        val removable = !removeBusy.value &&
            GroupInfoPlan.canRemove(
                member,
                memberSelf,
                memberIsAdmin,
                if (iOwnGroup && member != owner) owner
                        else null,
            )
        // Keyed on member so the click records the member this row now shows, not a stale one.
        val removeThis = remember(member) {
            {
                removingMember.value = member
            }
        }
        // Any member's row opens their card.
        val openCard = remember(member, memberSelf) {
            {
                openMember.value = member
            }
        }
        MemberRow(
            groupMembers.id,
            member,
            member0,
            removable,
            rosterRevision,
            removeThis,
            openCard,
        )
}
