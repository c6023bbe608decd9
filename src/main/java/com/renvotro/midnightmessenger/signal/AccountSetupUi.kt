/*
 * Shows the account setup and sign-in dialogs and runs the guided setup one step at a time.
 * AccountSetupHost watches AccountSetupStore's mode and opens either the create flow or sign-in.
 * AccountSetupUi reads the current SetupState from the store and draws the composable for its
 * step. Moving forward, back or skipping writes the next state to the store, and the collected
 * state then redraws the dialog on the new step. The steps keep their input in remembered state
 * and share the parent's busy and error holders. The top-level helpers run the network calls on
 * the dialog's coroutine scope, and when preview data is present they only advance.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.TourNavigation
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** One welcome page: an icon with a title and a line under it. */
internal class WelcomeCard(val icon: ImageVector, @StringRes val title: Int, @StringRes val body: Int)

/** The welcome pages before an account is made. */
internal val WELCOME_CARDS = listOf(
    WelcomeCard(Icons.Default.Lock, R.string.onb_welcome_title, R.string.onb_welcome_body),
    WelcomeCard(Icons.Default.Chat, R.string.onb_intro_chats_title, R.string.onb_intro_chats_body),
    WelcomeCard(Icons.Default.Groups, R.string.onb_intro_cells_title, R.string.onb_intro_cells_body),
)

/**
 * Shows the setup journey the [AccountSetupStore] has open: the guided account setup, or sign-in
 * (prefilled with the username the setup was handed).
 */
@Composable
fun AccountSetupHost() {
    /**
     * The context is passed to the store on each load, and to both close callbacks.
     */
    val context = LocalContext.current
    val mode by AccountSetupStore.mode.collectAsState()
    val signal by SignalMessaging.state.collectAsState()
    /**
     * The store is reloaded whenever the messaging state changes, and it is told whether that
     * state is Ready, so the open journey can follow sign-in and sign-out.
     */
    LaunchedEffect(signal) { AccountSetupStore.load(context, signal is SignalState.Ready) }
    when (mode) {
        AccountSetupStore.Mode.CREATE -> AccountSetupUi(onClose = { AccountSetupStore.close(context) })
        AccountSetupStore.Mode.SIGN_IN -> SignInUi(onClose = { AccountSetupStore.close(context) })
        // With no mode open, nothing is drawn.
        null -> Unit
    }
}

/**
 * The guided, resumable first-run setup: welcome, username (which creates the account), then the
 * optional steps — email, photo, bio, interests, communities, verification, passkey, recovery
 * code — and a summary. Progress is kept by [AccountSetupStore], so it resumes after a restart.
 */
@Composable
fun AccountSetupUi(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stored by AccountSetupStore.state.collectAsState()
    // With nothing stored yet, a fresh starting state is shown, and it is only written to the
    // store on the first move.
    val state = stored ?: AccountSetupFlow.start()
    val preview = LocalAccountSetupPreview.current
    // Busy and error are shared by every step in this dialog, so one running request disables the
    // back, skip and continue buttons as well.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    fun move(next: SetupState) {
        // A move clears any error left by the step being left, so it doesn't show on the next one.
        error.value = null
        AccountSetupStore.update(context, next)
    }
    // Completes the step this composition is showing; each recomposition builds it again around
    // the newest state.
    val done: () -> Unit = { move(AccountSetupFlow.complete(state)) }

    // While a request is running, tapping outside doesn't close the dialog, so its result still
    // has a step to land on.
    Dialog(onDismissRequest = { if (!busy.value) onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // System back steps back through the flow, and closes it from its first step.
        androidx.activity.compose.BackHandler(enabled = !busy.value, onBack = CreateAccountFlowBackAction(state, onClose, ::move))
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only steps that have a dot get the progress rail.
                if (state.step.dot != null) SetupDots(state)
                when (state.step) {
                    // Sign-in switches the store's mode, and the host then shows the sign-in UI in
                    // place of this flow.
                    SetupStep.WELCOME -> WelcomeStep(onCreate = done, onSignIn = { AccountSetupStore.open(context, AccountSetupStore.Mode.SIGN_IN) })
                    SetupStep.USERNAME -> UsernameStep(preview, scope, busy, error, done)
                    SetupStep.EMAIL -> EmailStep(preview, scope, busy, error, done)
                    // The photo step has no done callback; it moves on only through the shared
                    // continue or skip buttons below.
                    SetupStep.MEDIA -> MediaStep(scope, error)
                    SetupStep.BIO -> BioStep(scope, busy, error, done)
                    SetupStep.INTERESTS -> InterestsStep(scope, busy, error, done)
                    SetupStep.COMMUNITIES -> CommunitiesStep(preview, scope, done, onClose)
                    SetupStep.VERIFY -> VerifyStep()
                    SetupStep.PASSKEY -> SignInMethodStep(onDone = done)
                    SetupStep.SAFE -> SafeStep(scope)
                    SetupStep.DONE -> SummaryStep(state, onClose)
                }
                // Error text from any step is shown under it, in one place.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Back appears only when the flow has a previous state, so the first step
                    // shows none.
                    AccountSetupFlow.back(state)?.let { back -> TextButton(enabled = !busy.value, onClick = { move(back) }) { Text(stringResource(R.string.action_back)) } }
                    if (AccountSetupFlow.canSkip(state)) TextButton(enabled = !busy.value, onClick = { move(AccountSetupFlow.skip(state)) }) { Text(stringResource(R.string.onb_skip)) }
                    // These four optional steps draw their own forward buttons, which save or
                    // confirm first, so the shared continue button is left out for them to avoid a
                    // second one.
                    if (state.step.optional && state.step !in setOf(SetupStep.EMAIL, SetupStep.BIO, SetupStep.INTERESTS, SetupStep.COMMUNITIES)) {
                        Button(enabled = !busy.value, onClick = done) { Text(stringResource(R.string.action_continue)) }
                    }
                    // Only the welcome step can be closed without choosing, using the not-now
                    // label.
                    if (state.step == SetupStep.WELCOME) TextButton(onClick = onClose, content = actionNotNowLabel)
                }
            }
        }
    }
}

/**
 * Draws one bar per dot from the flow, all the same width, coloured by whether it is the current
 * step, a finished one or still ahead.
 */
@Composable
private fun SetupDots(state: SetupState) {
    // A screen reader hears the rail as the step's position on it.
    val spoken = AccountSetupFlow.spoken(state.step)?.let { stringResource(R.string.onb_step_of, it, AccountSetupFlow.DOTS) }.orEmpty()
    // When the flow has no spoken position for the step, the description is an empty string.
    Row(Modifier.fillMaxWidth().semantics { contentDescription = spoken }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AccountSetupFlow.dots(state).forEach { dot ->
            Surface(
                shape = MaterialTheme.shapes.small,
                color = when (dot) {
                    AccountSetupFlow.Dot.CURRENT -> MaterialTheme.colorScheme.primary
                    // Every other dot state gets the neutral surface colour.
                    AccountSetupFlow.Dot.DONE -> MaterialTheme.colorScheme.secondary
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
                modifier = Modifier.weight(1f).padding(vertical = 2.dp).height(6.dp),
            ) {}
        }
    }
}

/**
 * Welcome cards in a swipeable pager, then create, sign-in and the terms link.
 */
@Composable
private fun WelcomeStep(onCreate: () -> Unit, onSignIn: () -> Unit) {
    val context = LocalContext.current
    // The page count follows WELCOME_CARDS, which is three cards.
    val pager = rememberPagerState { WELCOME_CARDS.size }
    HorizontalPager(pager, modifier = Modifier.fillMaxWidth(), pageContent = welcomeCardPage)
    Button(onClick = onCreate, modifier = Modifier.fillMaxWidth(), content = createAccountButtonContent)
    OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth(), content = haveAccountButtonContent)
    // The new-task flag lets the browser start even when this context is not an Activity.
    TextButton(
        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${WebLinks.SITE}/terms")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
        content = termsLinkButtonContent,
    )
}

/**
 * Collects the username and an optional display name, checks availability while the user types,
 * and hands the filled fields to usernameStepAction, which creates the account.
 */
@Composable
private fun UsernameStep(
    preview: AccountSetupPreviewData?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = rememberAppHaptic()
    // Preview data prefills the name, so the availability check runs at once.
    val name = remember { mutableStateOf(preview?.username.orEmpty()) }
    val displayName = remember { mutableStateOf("") }
    val claim = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf("") }
    // This is only set by the create action; when it becomes true the invite field appears.
    val needsInvite = remember { mutableStateOf(false) }
    val puzzle = remember { mutableStateOf<SignalMessaging.SolvedPuzzle?>(null) }
    val availability = remember { mutableStateOf<SignInApi.Availability>(SignInApi.Availability.Unknown) }
    // The name is checked a moment after typing stops.
    LaunchedEffect(name.value) {
        val typed = UsernameRules.canonical(name.value)
        // Names shorter than three characters after canonicalising are never sent; the state goes
        // back to Unknown.
        if (typed.length < 3) { availability.value = SignInApi.Availability.Unknown; return@LaunchedEffect }
        // Each keystroke restarts this effect and cancels the wait, so only a name left alone for
        // 400 ms is checked.
        delay(400)
        // A failed check reads as Unknown, which keeps the create button disabled.
        availability.value = runCatching { SignalMessaging.anonymous().usernameAvailability(typed) }
            .getOrDefault(SignInApi.Availability.Unknown)
    }
    val reserved = availability.value == SignInApi.Availability.Reserved
    Text(stringResource(R.string.onb_choose_username), style = MaterialTheme.typography.titleLarge)
    // Each edit trims the text, drops one leading @ and keeps at most 32 characters, so "  @alice"
    // becomes "alice".
    OutlinedTextField(name.value, { name.value = it.trim().removePrefix("@").take(32) }, label = { Text(stringResource(R.string.onb_username_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // A taken name offers the ready alternatives; picking one fills the field.
    if (availability.value == SignInApi.Availability.Taken) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SignInApi.suggestions(name.value).forEach { suggestion -> TextButton(onClick = { name.value = suggestion }) { Text(suggestion) } }
    }
    OutlinedTextField(displayName.value, { displayName.value = it.take(64) }, label = { Text(stringResource(R.string.onb_your_name_optional)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The claim code field shows only for a reserved name, which can still be created with it.
    if (reserved) OutlinedTextField(claim.value, { claim.value = it.trim() }, label = { Text(stringResource(R.string.prof_claim_code)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    if (needsInvite.value) OutlinedTextField(invite.value, { invite.value = it.trim() }, label = { Text(stringResource(R.string.onb_invite_code_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Creating is allowed only when the name is Available or Reserved; Taken and Unknown keep it
    // disabled.
    Button(
        enabled = !busy.value && (availability.value is SignInApi.Availability.Available || reserved),
        onClick = usernameStepAction(preview, onDone, haptics, scope, busy, error, reserved, context, displayName, name, claim, needsInvite, invite, puzzle, availability),
    ) { Text(stringResource(R.string.onb_create_account)) }
}

@Composable
private fun EmailStep(
    preview: AccountSetupPreviewData?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // Prefilled with the address saved on an earlier send or confirm, so a restart doesn't lose
    // it.
    val email = remember { mutableStateOf(AccountSetupStore.emailHint(context).orEmpty()) }
    val code = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested, counted down by emailSend.
    val wait = remember { mutableStateOf(0) }
    val available = remember { mutableStateOf(true) }
    Text(stringResource(R.string.onb_email_label), style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text(stringResource(R.string.onb_email_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The code field appears after a send and keeps at most 12 letters or digits, so pasted spaces
    // and dashes are dropped.
    if (sent.value) OutlinedTextField(code.value, { code.value = it.filter(Char::isLetterOrDigit).take(12) }, label = { Text(stringResource(R.string.signin_code_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sending needs an idle step, no cooldown and an address with an @; during a cooldown of
        // 42 the label reads as the send text followed by "(42)".
        OutlinedButton(
            enabled = !busy.value && available.value && wait.value == 0 && email.value.contains('@'),
            onClick = { emailSend(preview, scope, sent, wait, busy, error, context, email, available, code) },
        ) { Text(if (wait.value > 0) "${stringResource(R.string.onb_send_code)} (${wait.value})" else stringResource(R.string.onb_send_code)) }
        // Confirming needs a sent code and some typed text.
        if (sent.value) Button(
            enabled = !busy.value && code.value.isNotBlank(),
            onClick = { emailConfirm(preview, onDone, scope, busy, error, context, code, email) },
        ) { Text(stringResource(R.string.onb_confirm)) }
    }
}

/**
 * Lets the user choose a profile photo from the system picker; the upload is done by pickAvatar.
 */
@Composable
private fun MediaStep(scope: CoroutineScope, error: MutableState<String?>) {
    val context = LocalContext.current
    // This step has its own busy holder, naming the running job, so picking the photo doesn't lock
    // the shared buttons.
    val busy = remember { mutableStateOf<String?>(null) }
    // The profile is read once, and pickAvatar is given this holder so the tick can appear after
    // an upload.
    val profile = remember { mutableStateOf(SignalMessaging.ownProfile()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            busy.value = "avatar"
            scope.launch { pickAvatar(context, uri, scope, busy, error, profile) }
        }
    }
    Text(stringResource(R.string.prof_field_photo), style = MaterialTheme.typography.titleLarge)
    if (profile.value.avatarJpeg != null) Text("✓ " + stringResource(R.string.onb_summary_photo))
    Button(enabled = busy.value == null, onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
        Text(stringResource(R.string.upd_choose_from_gallery))
    }
}

@Composable
private fun BioStep(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, onDone: () -> Unit) {
    val context = LocalContext.current
    // Starts from the bio already on the profile.
    val bio = remember { mutableStateOf(SignalMessaging.ownProfile().bio.orEmpty()) }
    OutlinedTextField(bio.value, { bio.value = it.take(280) }, label = { Text(stringResource(R.string.prof_field_bio)) }, minLines = 3, modifier = Modifier.fillMaxWidth())
    // Busy is raised before the launch so a second tap cannot start another save before the
    // coroutine runs.
    Button(enabled = !busy.value, onClick = { busy.value = true; scope.launch { saveBioStep(context, onDone, bio, error, busy) } }) {
        Text(stringResource(R.string.action_continue))
    }
}

@Composable
private fun InterestsStep(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, onDone: () -> Unit) {
    val context = LocalContext.current
    // Starts from the picks already kept in SetupPicks.
    val picked = remember { mutableStateOf(SetupPicks.picked) }
    Text(stringResource(R.string.onb_pick_interests_title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.onb_pick_interests_body), fontSize = AppType.bodySmall)
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Interests.ALL.forEach { interest ->
            val on = interest.id in picked.value
            FilterChip(
                selected = on,
                onClick = { picked.value = if (on) picked.value - interest.id else picked.value + interest.id },
                label = { Text(Interests.label(context, interest)) },
            )
        }
    }
    Button(enabled = !busy.value, onClick = { busy.value = true; scope.launch { saveInterestsStep(context, onDone, picked, error, busy) } }) {
        Text(stringResource(R.string.action_continue))
    }
}

/**
 * Offers communities to join, using the preview list or the directory's defaults with some chosen
 * in advance from the picked interests, and also links to explore, create or paste an invite.
 */
@Composable
private fun CommunitiesStep(preview: AccountSetupPreviewData?, scope: CoroutineScope, onDone: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val joining = remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<String>>(emptyList()) }
    // A null list means the suggestions haven't loaded yet.
    val suggested = remember { mutableStateOf(preview?.communities) }
    val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(Unit) {
        // Only loads when no preview list was given; a failed directory call gives an empty list,
        // not an endless loading line.
        if (suggested.value == null) {
            val defaults = CommunityDirectoryApi.defaults().getOrNull() ?: emptyList()
            suggested.value = defaults
            // The pre-chosen handles come from matching SetupPicks against the defaults.
            chosen.value = Interests.preselect(defaults, Interests.localSuggest(SetupPicks.picked, defaults))
        }
    }
    Text(stringResource(R.string.onb_explore_communities), style = MaterialTheme.typography.titleLarge)
    val list = suggested.value
    if (list == null) Text(stringResource(R.string.onb_finding_communities)) else list.forEach { c ->
        val on = c.handle in chosen.value
        FilterChip(selected = on, onClick = { chosen.value = if (on) chosen.value - c.handle else chosen.value + c.handle }, label = { Text(c.name) })
    }
    // Problems from the last join attempt are listed here in the error colour.
    results.value.forEach { Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.error) }
    // Explore and Create leave the setup for the Community tab; a pasted link shows its join preview.
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons close the setup before opening the community area, so the dialog doesn't
        // cover it.
        OutlinedButton(onClick = { onClose(); TourNavigation.open("community") }, content = exploreCommunitiesButtonContent)
        OutlinedButton(onClick = { onClose(); GroupOrCommunity.startCommunity() }, content = createCommunityButtonContent)
        TextButton(onClick = { pasting = true }, content = haveLinkButtonContent)
    }
    if (pasting) PasteInviteLinkDialog(onClose = { pasting = false })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Joins only the suggested communities whose handles are still chosen; an empty choice
        // keeps the button disabled.
        Button(enabled = !joining.value && chosen.value.isNotEmpty(), onClick = {
            communitiesJoin(preview, list.orEmpty().filter { it.handle in chosen.value }, onDone, scope, joining, context, results)
        }) { Text(stringResource(if (joining.value) R.string.onb_joining else R.string.action_continue)) }
        // Continuing without picks still goes through the join helper, which joins the help
        // community in the background.
        TextButton(enabled = !joining.value, onClick = { communitiesContinueWithoutList(preview, onDone, scope, joining, context) }) {
            Text(stringResource(R.string.onb_continue_without_picking))
        }
    }
}

/**
 * Offers the adult check, which opens the verification screen full-screen over the setup and
 * returns here when dismissed.
 */
@Composable
private fun VerifyStep() {
    var open by remember { mutableStateOf(false) }
    Text(stringResource(R.string.prof_get_verified), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.onb_adult_quick_check), fontSize = AppType.bodySmall)
    OutlinedButton(onClick = { open = true }) { Text(stringResource(R.string.prof_verify_start)) }
    if (open) Dialog(onDismissRequest = { open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { GetVerifiedScreen(onBack = { open = false }) }
    }
}

/**
 * Shows a button until the recovery code is loaded, and then the code itself.
 */
@Composable
private fun SafeStep(scope: CoroutineScope) {
    val context = LocalContext.current
    // The loaded code is only remembered here, so leaving the step and coming back shows the
    // button again.
    val code = remember { mutableStateOf<String?>(null) }
    Text(stringResource(R.string.chat_recovery_write_title), style = MaterialTheme.typography.titleLarge)
    val shown = code.value
    if (shown == null) Button(onClick = { scope.launch { loadRecoveryCode(context, code) } }) { Text(stringResource(R.string.onb_backup_show_code)) }
    else Text(shown, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SummaryStep(state: SetupState, onClose: () -> Unit) {
    Text(stringResource(R.string.onb_cfy_all_set), style = MaterialTheme.typography.titleLarge)
    // Each summary line is built from the state and the communities last joined, which
    // communitiesJoin records.
    AccountSetupFlow.summary(state, AccountSetupResults.joined).forEach { (line, ok) ->
        val words = if (line.plural != 0) androidx.compose.ui.res.pluralStringResource(line.plural, line.count, line.count) else stringResource(line.text)
        // Lines marked ok get a tick, the others a dot.
        Text((if (ok) "✓ " else "· ") + words)
    }
    Button(onClick = onClose) { Text(stringResource(R.string.onb_start_using)) }
}

/** Sends the email confirmation code; a relay without email says so and the step can be skipped. */
internal fun emailSend(
    preview: AccountSetupPreviewData?,
    scope: CoroutineScope,
    sent: MutableState<Boolean>,
    wait: MutableState<Int>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    email: MutableState<String>,
    available: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // With preview data no request is sent; the code field just appears.
    if (preview != null) {
        sent.value = true
        return
    }
    // Without a signed-in account the error is shown and nothing is sent.
    val account = SignalMessaging.account ?: run { error.value = SignalMessaging.words(R.string.notif_err_not_signed_in); return }
    busy.value = true
    error.value = null
    scope.launch {
        val (problem, cooldown) = startEmail(account, email.value)
        busy.value = false
        // On a problem, the error is shown and the code field stays as it was.
        if (problem != null) {
            error.value = problem
            return@launch
        }
        // The address is saved only after a send succeeds, so the field can be filled again after
        // a restart.
        AccountSetupStore.setEmailHint(context, email.value.trim())
        code.value = ""
        sent.value = true
        // The relay's number is the wait before another code may be asked for.
        wait.value = cooldown.coerceAtLeast(0)
        while (wait.value > 0) {
            delay(1_000)
            wait.value -= 1
        }
    }
}

/** Confirms the emailed code; on success the step is done. */
internal fun emailConfirm(
    preview: AccountSetupPreviewData?,
    onDone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    code: MutableState<String>,
    email: MutableState<String>,
) {
    // With preview data the code is not checked and the step completes.
    if (preview != null) {
        onDone()
        return
    }
    busy.value = true
    scope.launch {
        // A null problem means the code was accepted.
        val problem = SignalMessaging.confirmEmail(context, code.value.trim())
        busy.value = false
        if (problem == null) {
            AccountSetupStore.setEmailHint(context, email.value.trim())
            onDone()
        } else {
            error.value = problem
        }
    }
}

/** Joins the chosen communities; what could not be joined is listed, and the step moves on. */
internal fun communitiesJoin(
    preview: AccountSetupPreviewData?,
    chosen: List<DirectoryCommunity>,
    onDone: () -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Boolean>,
    context: Context,
    results: MutableState<List<String>>,
) {
    // With preview data nothing is joined and the step completes.
    if (preview != null) {
        onDone()
        return
    }
    joining.value = true
    scope.launch {
        val (joined, problems) = SetupCommunityJoin.join(context, chosen)
        // The joined list is kept for the summary step.
        AccountSetupResults.joined = joined
        results.value = problems
        joining.value = false
        // Only a join with no problems moves on; otherwise the problems are listed and the user
        // stays on this step.
        if (problems.isEmpty()) onDone()
    }
}

/** Back in the setup: to the previous visible step ([onMove]), or out of the flow when there is none. */
internal fun back(state: SetupState, onClose: () -> Unit, onMove: (SetupState) -> Unit) {
    // When the flow has no previous state, back closes the setup.
    AccountSetupFlow.back(state)?.let(onMove) ?: onClose()
}

/** Moves on without a pick; the help community is still joined quietly in the background. */
internal fun communitiesContinueWithoutList(
    preview: AccountSetupPreviewData?,
    onDone: () -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Boolean>,
    context: Context,
) {
    // The help community is joined only outside preview.
    if (preview == null) SetupCommunityJoin.joinHelpInBackground(context)
    joining.value = false
    // The step is finished from a coroutine on the dialog scope rather than directly in the click.
    scope.launch { onDone() }
}
