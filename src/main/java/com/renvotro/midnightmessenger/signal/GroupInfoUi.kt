/*
 * Builds the group and community information sheet as a full-screen Compose dialog, plus the small
 * dialogs that open from it. It reads the group, its admins, requests, reports and bans from
 * SignalMessaging, and re-reads them whenever the Ready state's revision changes. The roles
 * computed near the top decide which controls appear. Owner, moderator, group admin, and anyone in
 * an unmanaged plain group each see a different set. Every action runs in a coroutine and clears a
 * busy flag or dialog flag when it finishes, and results go into a shared notice line that the
 * sheet shows under the header.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.JoinRequestEntry
import com.renvotro.midnightmessenger.signalpilot.ReportEntry
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * Short alias through which the fixed icon, label and button contents below are referenced.
 */
private val Labels = ComposableSingletonsGroupInfoUi

/**
 * A group's (or community's) information: its picture, name and description (editable by whoever
 * runs it), how you appear in a community, an official community's board, the join and link
 * requests waiting for approval, the posts reported to its moderators, the members — each opening
 * their card with message, admin, ban and remove — adding members, the banned list, who may let
 * people in, and leaving.
 */
@Composable
fun GroupInfoSheet(groupId: String, onClose: () -> Unit, onOpenChat: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by SignalMessaging.state.collectAsState()
    // Falls back to 0 outside the Ready state; it is used as a remember key so the group, admins
    // and member order are fetched again each time the messaging state moves on.
    val revision = (state as? SignalState.Ready)?.revision ?: 0
    val group = remember(groupId, revision) { SignalMessaging.group(groupId) }
    // A missing group, for example after leaving or being removed, draws nothing and closes the
    // sheet through a one-shot effect.
    if (group == null) {
        LaunchedEffect0(onClose)
        return
    }
    val me = SignalMessaging.myAccountId().orEmpty()
    val community = group.community
    // Plain groups have no community, so the owner is an empty id here; the staff list below
    // filters it back out.
    val owner = community?.ownerAccountId.orEmpty()
    val moderators = community?.admins.orEmpty()
    val groupAdmins: List<String> = remember(groupId, revision) { SignalMessaging.groupAdmins(groupId) }
    // A plain group with no admin list is unmanaged, and then every member may edit it and add
    // people.
    val managed = groupAdmins.isNotEmpty()
    val iAmAdmin = me in groupAdmins
    val iOwn = community != null && owner == me
    // Whoever runs the group gets editing, the photo row and the request list: the community
    // owner, a community moderator, a group admin, or anyone at all in an unmanaged plain group.
    val runsIt = iOwn || me in moderators || iAmAdmin || (community == null && !managed)
    // Recomputed only when the group object or revision changes; the owner, moderators and group
    // admins are handed to GroupInfoPlan.order together with my own id.
    val members = remember(group, revision) { GroupInfoPlan.order(group.members, me, (listOf(owner) + moderators + groupAdmins).filter { it.isNotEmpty() }) }
    // The sheet's single status line; the row, card and dialog callbacks below all write their
    // result text here.
    val notice = remember { mutableStateOf<String?>(null) }
    val removeBusy = remember { mutableStateOf(false) }
    // A non-null id opens the removal confirmation at the bottom of this function; the member card
    // sets it through onRemove.
    val removingMember = remember { mutableStateOf<String?>(null) }
    // The id whose member card is open, or null when no card is shown.
    val openMember = remember { mutableStateOf<String?>(null) }
    val leaveBusy = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var hostJoins by remember { mutableStateOf(false) }
    var inviteLink by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the surface fill the whole screen instead of the
    // platform's narrow dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onClose, content = Labels.backIcon120)
                        Text(group.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    }
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        GroupAvatar(group, 72)
                        community?.let {
                            Text("@${it.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (it.description.isNotBlank()) Text(it.description)
                            // The chip receives revision so it can react to the same state changes
                            // as the sheet.
                            CommunityIdentityChip(groupId, group.name, revision)
                            CommunityBoardSection(groupId)
                        }
                        notice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = AppType.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (runsIt) OutlinedButton(onClick = { editing = true }, content = Labels.editDetailsButton461)
                            // Non-admins in an unmanaged group may add people too, but only while
                            // GroupInfoPlan.roomLeft reports space for the current member count.
                            if ((runsIt || !managed) && GroupInfoPlan.roomLeft(group.members.size) > 0) {
                                OutlinedButton(onClick = { adding = true }, content = Labels.addMembersButton204)
                            }
                        }
                        if (runsIt) GroupPhotoRow(group, notice)
                        // Only the community owner decides who may let people in; only a group
                        // admin gets the invite-link menu.
                        if (iOwn) TextButton(onClick = { hostJoins = true }) { Text(stringResource(R.string.comm_host_joins_title)) }
                        if (iAmAdmin) TextButton(onClick = { inviteLink = true }) { GroupInviteLinkUiKt.glinkMenuText() }
                    }
                }
                if (runsIt) {
                    // Join and link requests share one list, and JoinRequestRow tells them apart
                    // again. The key joins account id and request time, so one person's two
                    // requests stay separate items when their times differ.
                    val requests: List<JoinRequestEntry> = SignalMessaging.joinRequests(groupId) + SignalMessaging.linkRequests(groupId)
                    items(requests, key = { "req:" + it.accountId + it.at }) { request ->
                        JoinRequestRow(context, group, request, notice)
                    }
                }
                // Only the owner and moderators see reports.
                if (iOwn || me in moderators) {
                    val posts = SignalMessaging.groupConversation(groupId)
                    // Reports are grouped per reported post, identified by (author, sent time),
                    // and each group is matched to the last loaded post with that time and author.
                    // Groups whose post is not found are dropped. For example, three reports on
                    // Ann's post sent at 1000 become one pair: that post with its three reports.
                    val reported = SignalMessaging.groupReports(groupId).groupBy { it.targetAuthor to it.targetSentAt }.mapNotNull { (post, reports) ->
                        posts.lastOrNull { it.at == post.second && it.author(me) == post.first }?.let { it to reports }
                    }
                    if (reported.isNotEmpty()) item { ReportedPosts(group, reported, notice) }
                }
                item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
                // Items are keyed by member id so a member's row keeps its state when the order
                // shifts.
                items(members.size, key = { members[it] }) { index ->
                    MemberListItem(
                        members, index, owner, moderators, managed, groupAdmins, me, iAmAdmin, iOwn, group, revision,
                        removeBusy, removingMember, openMember,
                    )
                }
                // The banned list is for the owner alone; an empty list shows no section.
                if (iOwn) {
                    val banned = SignalMessaging.bannedMembers(groupId)
                    if (banned.isNotEmpty()) item { BannedList(group, banned, notice) }
                }
                item {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Busy is raised before launching so a second tap cannot start another
                        // leave. The sheet closes after leaveGroupAndNotify returns, whatever its
                        // outcome.
                        TextButton(
                            enabled = !leaveBusy.value,
                            onClick = {
                                leaveBusy.value = true
                                scope.launch { leaveGroupAndNotify(context, group, notice, leaveBusy, dialog); onClose() }
                            },
                        ) { Text(stringResource(R.string.action_leave), color = MaterialTheme.colorScheme.error) }
                        TextButton(onClick = onClose, content = Labels.closeButton405)
                    }
                }
            }
        }
    }

    // Confirmation for removing a member; the busy flag keeps Remove disabled until
    // removeGroupMemberAndNotify finishes.
    removingMember.value?.let { member ->
        AlertDialog(
            onDismissRequest = { removingMember.value = null },
            text = Labels.removeBody246,
            confirmButton = {
                TextButton(
                    enabled = !removeBusy.value,
                    onClick = {
                        removeBusy.value = true
                        scope.launch { removeGroupMemberAndNotify(group, context, member, notice, removeBusy, removingMember) }
                    },
                ) { Text(stringResource(R.string.action_remove), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { removingMember.value = null }, content = Labels.cancelButton267) },
        )
    }
    openMember.value?.takeIf { it != me }?.let { member ->
        MemberCard(
            group, member, iOwn, iAmAdmin && managed, member in moderators, member in groupAdmins,
            onMessage = { openMember.value = null; onOpenChat(member) },
            onRemove = { openMember.value = null; removingMember.value = member },
            onNotice = { notice.value = it },
            onClose = { openMember.value = null },
        )
    }
    // Each dialog reports back through onDone; a null text just closes it without touching the
    // notice line.
    if (editing) EditDetailsDialog(group, onDone = { text -> editing = false; text?.let { notice.value = it } })
    if (adding) AddMembersDialog(group, me, onDone = { text -> adding = false; text?.let { notice.value = it } })
    if (hostJoins) HostJoinsDialog(groupId, onClose = { hostJoins = false })
    if (inviteLink) GroupInviteLinkDialog(groupId, onClose = { inviteLink = false })
}

/** Changing or removing the group's picture. */
@Composable
private fun GroupPhotoRow(group: ChatGroup, notice: androidx.compose.runtime.MutableState<String?>) {
    // Offers a photo picker and a remove button for the group picture.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // PickVisualMedia returns null when the user backs out, and that case changes nothing.
    val pick = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Busy is set before the coroutine starts, and busy itself is passed to
            // pickGroupPhoto.
            busy.value = true
            scope.launch { pickGroupPhoto(context, group, uri, notice, busy) }
        }
    }
    // Both buttons share one busy flag, so a pick and a removal cannot overlap from this row.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(enabled = !busy.value, onClick = {
            pick.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly))
        }) { Text(stringResource(R.string.comm_change_picture)) }
        TextButton(
            enabled = !busy.value,
            onClick = { busy.value = true; scope.launch { removeGroupPhotoFromDialog(context, group, notice, busy) } },
            content = ComposableSingletonsNewChatPicksUiKt.`lambda$1900692074`,
        )
    }
}

/** Closes the sheet once the group is gone (left, removed). */
@Composable
private fun LaunchedEffect0(onClose: () -> Unit) {
    // Keyed on Unit, so onClose runs once for as long as this call stays in composition, not on
    // every recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { onClose() }
}

/** One person waiting to get in: their name, note or answer, and approve / decline. */
@Composable
private fun JoinRequestRow(context: Context, group: ChatGroup, request: JoinRequestEntry, notice: androidx.compose.runtime.MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Link requests are fetched again here because the list passed to this row mixes both kinds.
    // Membership uses the entry's equality.
    val linkRequests: List<JoinRequestEntry> = SignalMessaging.linkRequests(group.id)
    val linkRequest = request in linkRequests
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(SignalMessaging.displayNameOf(request.accountId), style = MaterialTheme.typography.bodyLarge)
            (request.answer ?: request.note)?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = AppType.bodySmall) }
        }
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                // Link requests are approved here, and a null result counts as success, giving the
                // approved text. Busy is cleared in this branch. Ordinary join requests go to
                // approveJoinRequest together with the busy flag.
                if (linkRequest) {
                    notice.value = SignalMessaging.approveLinkRequest(context, group.id, request.accountId) ?: context.getString(R.string.comm_approved)
                    busy.value = false
                } else {
                    approveJoinRequest(context, request, busy)
                }
            }
        }) { Text(stringResource(R.string.comm_approve)) }
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                if (linkRequest) {
                    // Declining a link request uses the overload that takes the group and then
                    // reports its own text. Plain join requests use the overload that takes busy.
                    declineJoinRequest(context, group, request)
                    notice.value = context.getString(R.string.comm_declined)
                    busy.value = false
                } else {
                    declineJoinRequest(context, request, busy)
                }
            }
        }) { Text(stringResource(R.string.comm_decline)) }
    }
}

/** The posts reported to the community's moderators, each with its reasons: dismiss, delete for everyone, or mute its author. */
@Composable
private fun ReportedPosts(group: ChatGroup, reported: List<Pair<ChatEntry, List<ReportEntry>>>, notice: androidx.compose.runtime.MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no report message is shown; this line is separate from the sheet's
    // notice.
    val reportsNotice = remember { mutableStateOf("") }
    // One flag for all reported posts, so a delete or mute in progress disables the buttons on
    // every post.
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(stringResource(R.string.comm_guide_reports), style = MaterialTheme.typography.titleSmall)
        if (reportsNotice.value.isNotEmpty()) Text(reportsNotice.value, color = MaterialTheme.colorScheme.primary, fontSize = AppType.bodySmall)
        reported.forEach { (post, reports) ->
            val author = reports.first().targetAuthor
            // The author's name inside the community comes first, then their display name; the
            // post shows its text, else its caption, else nothing.
            Text((SignalMessaging.communityName(group.id, author) ?: SignalMessaging.displayNameOf(author)) + ": " + (post.text ?: post.caption).orEmpty())
            // Null reasons are dropped and repeats collapsed, so reasons "spam", "spam" and null
            // show as "spam". No line appears if nothing is left.
            reports.mapNotNull { it.reason }.distinct().joinToString(" · ").takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = AppType.bodySmall) }
            Row {
                // Dismiss does not raise busy, unlike delete and mute.
                TextButton(enabled = !busy.value, onClick = {
                    scope.launch { reportsDismiss(context, group.id, author, post, reportsNotice) }
                }) { Text(stringResource(R.string.dismiss)) }
                // Deleting for everyone is offered only when the entry is a message.
                if (post.isMessage) TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { deleteReportPost(context, post, group.id, author, notice, busy) }
                }) { Text(stringResource(R.string.chat_actions_delete_everyone), color = MaterialTheme.colorScheme.error) }
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { reportsMuteNotice(context, group.id, author, reportsNotice, busy) }
                }) { Text(stringResource(R.string.comm_mute_author)) }
            }
        }
    }
}

/** The people banned from the community, each with Unban. */
@Composable
private fun BannedList(group: ChatGroup, banned: List<String>, notice: androidx.compose.runtime.MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A local copy of the list, passed to the unban call; a new banned list from the parent
    // replaces it.
    val bannedNow = remember(banned) { mutableStateOf(banned) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(stringResource(R.string.comm_banned_title), style = MaterialTheme.typography.titleSmall)
        bannedNow.value.forEach { person ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(SignalMessaging.communityName(group.id, person) ?: SignalMessaging.displayNameOf(person), Modifier.weight(1f))
                TextButton(
                    onClick = { scope.launch { ownerToolsUnbanNotice(context, group, person, { notice.value = it }, bannedNow) } },
                    content = Labels.unbanButton456,
                )
            }
        }
    }
}

/** A member's card: message them, make or unmake them admin/moderator, ban, remove. */
@Composable
private fun MemberCard(
    group: ChatGroup,
    member: String,
    iOwn: Boolean,
    iManage: Boolean,
    isModerator: Boolean,
    isGroupAdmin: Boolean,
    onMessage: () -> Unit,
    onRemove: () -> Unit,
    onNotice: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Starts out holding this member and is handed to banMemberNotice with the card's own notice
    // and busy.
    val removing = remember { mutableStateOf<String?>(member) }
    val notice = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(SignalMessaging.communityName(group.id, member) ?: SignalMessaging.displayNameOf(member)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onMessage) { Text(stringResource(R.string.comm_open_chat)) }
                if (SignalMessaging.isBlocked(member)) {
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { onNotice(memberUnblockNotice(context, member)); busy.value = false; onClose() }
                    }) { Text(stringResource(R.string.action_unblock)) }
                }
                // Moderator changes and bans are for the owner of a community only. isModerator
                // picks between making and unmaking.
                if (iOwn && group.community != null) {
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { onNotice(setAdminNotice(context, group, member, isModerator)); busy.value = false; onClose() }
                    }) { Text(stringResource(if (isModerator) R.string.comm_remove_moderator else R.string.comm_make_moderator)) }
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { banMemberNotice(context, group, member, notice, busy, removing); notice.value?.let(onNotice); onClose() }
                    }) { Text(stringResource(R.string.comm_ban), color = MaterialTheme.colorScheme.error) }
                }
                // iManage is true only for an admin of a managed group; it toggles group admin
                // according to isGroupAdmin.
                if (iManage) {
                    TextButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { onNotice(setGroupAdminNotice(context, group, member, isGroupAdmin)); busy.value = false; onClose() }
                    }) { Text(stringResource(if (isGroupAdmin) R.string.grp_remove_admin else R.string.grp_make_admin)) }
                }
                // Remove only hands the choice to the sheet, which asks for confirmation before
                // removing.
                if (iOwn || iManage) TextButton(onClick = onRemove) { Text(stringResource(R.string.action_remove), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = Labels.closeButton405) },
    )
}

/** Name and description of the group (a plain group is renamed; a community gets both). */
@Composable
private fun EditDetailsDialog(group: ChatGroup, onDone: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both fields start from the group's current values and are cut to 64 and 280 characters as
    // typed, which also truncates pastes.
    val name = remember { mutableStateOf(group.name) }
    val description = remember { mutableStateOf(group.community?.description.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone(null) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it.take(64) }, label = Labels.nameLabel463, singleLine = true)
                if (group.community != null) OutlinedTextField(description.value, { description.value = it.take(280) }, label = Labels.descriptionLabel464)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && name.value.isNotBlank(),
                onClick = {
                    busy.value = true
                    scope.launch {
                        if (group.community != null) {
                            // Captures whatever notice ownerToolsSaveDetails reports, then passes
                            // it on; null leaves the sheet's notice unchanged.
                            var notice: String? = null
                            ownerToolsSaveDetails({ notice = it }, context, group, { busy.value = it }, name, description, editing)
                            onDone(notice)
                        } else {
                            // A plain group only gets a rename. On success the callback closes
                            // with the saved text; a failure is expected to appear through error,
                            // shown inside the dialog.
                            renameGroupFromDialog(context, group, { onDone(context.getString(R.string.comm_saved_details)) }, name, busy, error)
                        }
                    }
                },
                content = Labels.saveDetailsButton471,
            )
        },
        dismissButton = { TextButton(onClick = { onDone(null) }, content = Labels.cancelButton536) },
    )
}

/** Adding people: tick contacts (while there is room) or type usernames. */
@Composable
private fun AddMembersDialog(group: ChatGroup, me: String, onDone: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picks = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    // Contacts' ids are filtered by GroupInfoPlan.addable against the current members and my id,
    // once per group.
    val candidates = remember(group) {
        GroupInfoPlan.addable(SignalMessaging.contactList().map { it.accountId }, group.members, me)
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone(null) },
        title = Labels.addTitle501,
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(typed, { typed = it }, label = Labels.addUsernames519, modifier = Modifier.fillMaxWidth())
                candidates.forEach { id ->
                    val picked = id in picks.value
                    Row(
                        Modifier.fillMaxWidth().clickable { picks.value = GroupInfoPlan.toggle(picks.value, id, group.members.size) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null because the whole row handles the click.
                        Checkbox(checked = picked, onCheckedChange = null)
                        Text(SignalMessaging.displayNameOf(id))
                    }
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
        confirmButton = {
            val names = typed.split(',', ' ', '\n').map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }
            TextButton(
                enabled = !busy.value && (names.isNotEmpty() || picks.value.isNotEmpty()),
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { runAddMembers(context, group, names, { onDone(it) }, picks, busy, error) }
                },
            ) { Text(stringResource(R.string.ginfo_add_members)) }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }, content = Labels.cancelButton228) },
    )
}

/**
 * How you appear in this community: under an alias (with its seal), which you can change, or
 * under your own name — showing it asks first.
 */
@Composable
fun CommunityUsernameSection(groupId: String, communityName: String) {
    val state by SignalMessaging.state.collectAsState()
    val revision = (state as? SignalState.Ready)?.revision ?: 0
    // Raised after each local change so the two reads below run again even when the state revision
    // does not move.
    var bump by remember { mutableStateOf(0) }
    val showing = remember(groupId, revision, bump) { SignalMessaging.showsUsernameIn(groupId) }
    val alias = remember(groupId, revision, bump) { SignalMessaging.myAlias(groupId) }.orEmpty()
    var confirm by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Text(communityName, style = MaterialTheme.typography.titleSmall)
    val shownAs = if (showing) SignalMessaging.myUsername()?.let { "@$it" } ?: alias else alias
    Text(stringResource(R.string.comm_alias_you, shownAs))
    if (showing) {
        // Going back to the alias happens at once, with no confirmation.
        TextButton(onClick = { SignalMessaging.setShowUsername(groupId, false); bump++ }, content = Labels.aliasConfirmKeepButton584)
    } else {
        // Asks for a new alias and marks failure when changeAliasOrNull returns null; a later
        // success clears the error.
        TextButton(onClick = { failed = changeAliasOrNull(groupId) == null; bump++ }, content = Labels.aliasChangeButton578)
        TextButton(onClick = { confirm = true }, content = Labels.aliasConfirmShowButton583)
    }
    if (failed) Text(stringResource(R.string.error_try_again), color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
    // Showing my own name goes through this confirmation first; only confirming calls
    // setShowUsername(true).
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = Labels.aliasConfirmTitle581,
            confirmButton = {
                TextButton(onClick = { confirm = false; SignalMessaging.setShowUsername(groupId, true); bump++ }, content = Labels.aliasConfirmShowButton583)
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = Labels.aliasConfirmKeepButton584) },
        )
    }
}

/** A short message from the communities section (approve / decline results), shown as a toast. */
internal fun signalCommunitiesSectionTell(context: Context, text: String) {
    // Approve and decline results from the communities section are shown through the shared toast
    // helper.
    AppToast.show(context, text)
}

/** The app's short messages at the bottom of the screen. */
internal object AppToast {
    fun show(context: Context, text: String) {
        // Uses the application context rather than the caller's, and the short toast duration.
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
