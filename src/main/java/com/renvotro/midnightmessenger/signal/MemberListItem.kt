package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType

/** One member row in the roster list. */
@Composable
internal fun LazyItemScope.MemberListItem(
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

/**
 * One member of the group's roster: their avatar and the name they go by in [groupId], with
 * [label] (owner, moderator, admin) under it and a remove button when [removable]. Tapping the row
 * opens the member's card ([onOpen]). [rosterRevision] re-reads the name after roster changes.
 */
@Composable
fun MemberRow(
    groupId: String,
    member: String,
    label: String?,
    removable: Boolean,
    rosterRevision: Int,
    onRemove: () -> Unit,
    onOpen: () -> Unit,
) {
    val contact = remember(member, rosterRevision) { SignalMessaging.contact(member) }
    val name = remember(member, groupId, rosterRevision) {
        SignalMessaging.communityName(groupId, member) ?: SignalMessaging.displayNameOf(member)
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (contact != null) ContactAvatar(contact, 40) else InitialAvatar(name, 40)
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            label?.let { Text(it, fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (removable) {
            TextButton(onClick = onRemove) { Text(stringResource(R.string.action_remove), color = MaterialTheme.colorScheme.error) }
        }
    }
}
