/*
 * Renders the Community tab from remembered UI state: which dialog is open, the chosen category,
 * the last notice and the directory role. That state draws the member's community list, the
 * directory search and the dialogs chosen by it. Joining goes through JoinCommunityDialog, which
 * looks up the listing's rules before its confirm button is enabled and then hands off to
 * requestJoinFromDialog. Creating goes through CreateCommunityDialog; its returned id opens the
 * invite dialog and then the new chat. Outside requests, from the createRequested parameter and
 * from an opened web link's handle, are copied into this state once and then cleared through their
 * callbacks.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * The Community tab: the communities you're in (open, profile, leave), finding more — official
 * ones, categories and search — joining one, creating your own and opening an invite link.
 */
@Composable
fun CommunityTabUi(createRequested: Boolean, onCreateHandled: () -> Unit, onOpenChat: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signal by SignalMessaging.state.collectAsState()
    // CommunityTabState holds createRequested, showWelcome and search, which the buttons, the
    // welcome card, the search field and the create dialog all read and write; it lives as long as
    // this composition.
    val tab = remember { CommunityTabState() }
    val verified by VerificationPrefs.verifiedAdultState(context).collectAsState()
    // A null category means no chip is selected.
    var category by remember { mutableStateOf<String?>(null) }
    // Starts empty and is filled only when OfficialCommunitiesSection reports categories through
    // onCategories.
    var categories by remember { mutableStateOf<List<String>>(emptyList()) }
    // Non-null opens either the age gate or JoinCommunityDialog for that community, from a
    // directory pick or a web link.
    var joining by remember { mutableStateOf<DirectoryCommunity?>(null) }
    var leaving by remember { mutableStateOf<ChatGroup?>(null) }
    var profileOf by remember { mutableStateOf<ChatGroup?>(null) }
    var pasting by remember { mutableStateOf(false) }
    // Remembers a dismissal, so the empty-list welcome card stays away while this tab stays
    // composed.
    var welcomeHidden by remember { mutableStateOf(false) }
    // A community just created: its invite is offered before its chat opens.
    var created by remember { mutableStateOf<String?>(null) }
    // The last message from a join or a leave, shown under the list until the next one replaces
    // it.
    var notice by remember { mutableStateOf<String?>(null) }
    var managing by remember { mutableStateOf(false) }
    // Non-null shows the Manage listings button; the value "owner" also lets that dialog remove
    // listings.
    var role by remember { mutableStateOf<String?>(null) }
    // Keyed on the Boolean, so the role is fetched again only when readiness flips, not on every
    // new state while Ready.
    LaunchedEffect(signal is SignalState.Ready) { if (signal is SignalState.Ready) role = CommunityDirectoryApi.role(context) }
    val requestedHandle by WebLinkRequests.communityRequest.collectAsState()
    // The caller's request moves into tab.createRequested and is acknowledged at once, so the
    // caller can reset its flag while the dialog stays open on local state.
    LaunchedEffect(createRequested) {
        if (createRequested) {
            tab.createRequested = true
            onCreateHandled()
        }
    }
    LaunchedEffect(requestedHandle) {
        // A null request ends the effect; the second part of the pair is not used here.
        val (handle, _) = requestedHandle ?: return@LaunchedEffect
        // Consumed before the dialog opens, so the same link is not handled twice.
        WebLinkRequests.consumeCommunity()
        // A link carries only a handle, so it fills the first three fields. JoinCommunityDialog
        // then looks up the real listing by handle and shows its name once found.
        joining = DirectoryCommunity(handle, handle, handle, "")
    }
    // Recomputed only when signal changes; inbox groups that carry a community are the ones the
    // user belongs to.
    val mine = remember(signal) { SignalMessaging.groupInbox().map { it.first }.filter { it.community != null } }
    // The saved order is loaded once; the list below arranges mine by it through
    // CommunityOrder.ordered, and each move is stored with saveCommunityOrder.
    LaunchedEffect(Unit) { CommunityOrderStore.load(context) }
    val savedOrder by CommunityOrderStore.order.collectAsState()
    // Lowercased so membership checks ignore case: a listing handle "NightOwls" matches a member
    // handle "nightowls".
    val memberHandles = mine.mapNotNull { it.community?.handle?.lowercase() }.toSet()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CommunityLandingHost()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Creating and pasting an invite need SignalState.Ready; before that, both buttons are
            // disabled.
            Button(enabled = signal is SignalState.Ready, onClick = { tab.createRequested = true }, content = ComposableSingletonsCommunityTabUi.createCommunityButtonContent)
            OutlinedButton(enabled = signal is SignalState.Ready, onClick = { pasting = true }, content = ComposableSingletonsCommunityTabUi.haveInviteLinkButtonText)
        }
        // The directory's hosts manage its listings.
        if (role != null) TextButton(onClick = { managing = true }) { Text(stringResource(R.string.comm_manage_listings)) }
        // Shown when tab.showWelcome asks for it, or when the user has no communities and has not
        // dismissed the card; dismissing clears both conditions.
        if (tab.showWelcome || (mine.isEmpty() && !welcomeHidden)) {
            CommunityWelcomeCard(onJoinOfficial = null, joiningOfficial = false,
                onCreate = { tab.createRequested = true }, onDismiss = { tab.showWelcome = false; welcomeHidden = true })
        }
        if (mine.isNotEmpty()) CommunitiesHeading(mine.size)
        // In your own order: hold and drag a row (or Move up / Move down), kept for the next time.
        ReorderableColumn(
            CommunityOrder.ordered(savedOrder, mine.map { it.id }).map { id -> mine.first { it.id == id } },
            key = { it.id }, label = { it.name },
            onMoved = { ids -> scope.launch { saveCommunityOrder(context, ids) } },
        ) { group, _ ->
            Row(Modifier.fillMaxWidth().clickable { onOpenChat("group:${group.id}") }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                GroupAvatar(group, 40)
                Spacer(Modifier.width(10.dp))
                Text(group.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Profile and Leave only set profileOf or leaving; the sheet and the confirmation
                // are drawn after the Column.
                TextButton(onClick = { profileOf = group }, content = ComposableSingletonsCommunityTabUi.profileButtonText)
                TextButton(onClick = { leaving = group }) { Text(stringResource(R.string.action_leave)) }
            }
        }
        notice?.let { Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.primary) }
        // The text lives in tab.search and is the query passed to DirectorySearchResults below.
        OutlinedTextField(tab.search, { tab.search = it }, label = { Text(stringResource(R.string.comm_search_hint)) }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        CategoryChips(categories, category) { category = it }
        // Both the search results and OfficialCommunitiesSection, passed as trailing content, pick
        // by setting joining; only the section reports categories back.
        DirectorySearchResults(tab.search, category, memberHandles, verified, onPick = { joining = it }) {
            OfficialCommunitiesSection(memberHandles, verified, onPick = { joining = it }, onCategories = { categories = it })
        }
    }

    joining?.let { community ->
        // An adults-only community asks for the age check first, unless already a member.
        if (community.ageGated && !verified && community.handle.lowercase() !in memberHandles) {
            // The check compares lowercased handles, so an age-gated "LateNight" with member
            // handle "latenight" skips the gate even for an unverified user.
            AgeGateDialog(community.name, onClose = { joining = null })
        } else {
            // A finished join stores its message as the notice and closes the dialog.
            JoinCommunityDialog(community, onDone = { message -> notice = message; joining = null }, onClose = { joining = null })
        }
    }
    // Any non-null role opens the dialog, but removal is allowed only for "owner".
    if (managing) ManageListingsDialog(ownerCanRemove = role == "owner", onClose = { managing = false })
    // Confirming clears leaving before the launch, so the dialog closes at once. A null result
    // from leaveGroup shows "you left" with the group's name; any other result is shown as
    // returned.
    leaving?.let { group ->
        AppAlertDialog(
            onDismissRequest = { leaving = null },
            title = { Text(group.name) },
            text = ComposableSingletonsCommunityTabUi.leaveDialogText,
            confirmButton = {
                TextButton(onClick = {
                    leaving = null
                    scope.launch { notice = SignalMessaging.leaveGroup(context, group.id) ?: context.getString(R.string.comm_you_left_named, group.name) }
                }, content = ComposableSingletonsCommunityTabUi.leaveConfirmText)
            },
            dismissButton = { TextButton(onClick = { leaving = null }, content = ComposableSingletonsCommunityTabUi.leaveCancelText) },
        )
    }
    // The directory role is passed on so the profile sheet can match the manage options shown
    // here.
    profileOf?.let { group -> CommunityProfileSheet(group.id, role, onClose = { profileOf = null }) }
    if (pasting) PasteInviteLinkDialog(onClose = { pasting = false })
    // What an opened link names is shown here too, not only once the user goes to Messages.
    GroupInviteJoinHost(onOpenChat)
    // createRequested is cleared on success and on close alike; on success the new id goes to
    // created, so the invite dialog takes the create dialog's place.
    if (tab.createRequested) CreateCommunityDialog(onCreated = { id -> tab.createRequested = false; created = id }, onClose = { tab.createRequested = false })
    // Closing the invite dialog clears created and only then opens the new community's chat.
    created?.let { id -> CommunityInviteDialog(id, justCreated = true, onClose = { created = null; onOpenChat("group:$id") }) }
}

/** Joining one community: its rules, then the note, answer, code and confirmations they need. */
@Composable
private fun JoinCommunityDialog(community: DirectoryCommunity, onDone: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the lookup finds the listing; the confirm button is disabled while it is
    // null.
    var listing by remember { mutableStateOf<RelayClient.CommunityListing?>(null) }
    // Set for NotFound, AgeGate or Problem and shown in error colour above the form.
    var lookupProblem by remember { mutableStateOf<String?>(null) }
    // Form fields are MutableState objects, not delegated vars, because requestJoinFromDialog
    // receives and updates them, including error and busy.
    val note = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val age = remember { mutableStateOf(false) }
    val area = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on the handle, so the lookup runs once per community; AgeGate reuses the age-gate
    // title string as its message.
    LaunchedEffect(community.handle) {
        when (val found = CommunityDirectoryApi.joinDetails(community.handle)) {
            is CommunityDirectoryApi.JoinLookup.Found -> listing = found.listing
            CommunityDirectoryApi.JoinLookup.NotFound -> lookupProblem = context.getString(R.string.comm_search_no_match)
            CommunityDirectoryApi.JoinLookup.AgeGate -> lookupProblem = context.getString(R.string.comm_age_gate_title)
            is CommunityDirectoryApi.JoinLookup.Problem -> lookupProblem = found.message
        }
    }
    // Null until a listing arrives, so no rule lines or fields appear before then.
    val rules: CommunityRules? = listing?.rules
    AppAlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text(listing?.name ?: community.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                lookupProblem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                rules?.let { r ->
                    ruleChipLabels(context, r).forEach { Text("· $it", fontSize = AppType.bodySmall) }
                    // A note is asked for only when the rules do not let the user join directly;
                    // it is capped at 200 characters, and the answer at 300.
                    if (!CommunityTab.joinsDirectly(r)) OutlinedTextField(note.value, { note.value = it.take(200) }, label = { Text(stringResource(R.string.comm_join_rules)) })
                    r.question?.let { q -> OutlinedTextField(answer.value, { answer.value = it.take(300) }, label = { Text(q) }) }
                    // Only invite-only communities ask for a code; each edit trims it, so
                    // surrounding spaces never reach the request.
                    if (r.join == CommunityRules.INVITE) OutlinedTextField(code.value, { code.value = it.trim() }, label = { Text(stringResource(R.string.comm_rule_invite_code)) })
                    // The checkbox label shows the minimum age, e.g. minAge 18 reads "18+".
                    r.minAge?.let { min ->
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(age.value, { age.value = it }); Text("$min+") }
                    }
                    // Any area rule adds one confirmation checkbox, whatever the area's value.
                    r.area?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(area.value, { area.value = it }); Text(stringResource(R.string.prof_area_confirm_title)) }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(enabled = listing != null && !busy.value, onClick = {
                val l = listing ?: return@TextButton
                busy.value = true
                scope.launch {
                    // The comparison with true makes a missing rules object count as not joining
                    // directly.
                    requestJoinFromDialog(context, l, onDone, rules?.let(CommunityTab::joinsDirectly) == true, note, answer, code, age, area, error, busy)
                }
            }) { Text(stringResource(R.string.comm_join_official)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Naming a new community: name, @handle, a short description, whether it's listed, and its rules. */
@Composable
internal fun CreateCommunityDialog(onCreated: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val handle = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val listed = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Set before the launch and handed to createCommunityFromDialog; while it is true, tapping
    // outside does not close the dialog.
    val busy = remember { mutableStateOf(false) }
    // A RulesDraft seeded with default CommunityRules, remembered and passed with the other fields
    // when creating.
    val draft = remember { RulesDraft(CommunityRules()) }
    AppAlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text(stringResource(R.string.comm_create_a_community)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Names are capped at 64 characters.
                OutlinedTextField(name.value, { name.value = it.take(64) }, label = { Text(stringResource(R.string.comm_community_name)) }, singleLine = true)
                // Each edit trims, lowercases, drops one leading "@" and caps at 32 characters, so
                // " @NightOwls" becomes "nightowls"; trimming first lets the "@" be found.
                OutlinedTextField(handle.value, { handle.value = it.trim().lowercase().removePrefix("@").take(32) }, label = { Text(stringResource(R.string.comm_handle_label)) }, singleLine = true)
                // Descriptions are capped at 280 characters.
                OutlinedTextField(description.value, { description.value = it.take(280) }, label = { Text(stringResource(R.string.comm_short_description)) })
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(listed.value, { listed.value = it }); Text(stringResource(R.string.comm_official_info)) }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && handle.value.length >= 3 && !busy.value, onClick = {
                busy.value = true
                scope.launch { createCommunityFromDialog(context, draft, name, handle, description, listed, onCreated, error, busy) }
            }) { Text(stringResource(R.string.comm_create)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
    )
}
