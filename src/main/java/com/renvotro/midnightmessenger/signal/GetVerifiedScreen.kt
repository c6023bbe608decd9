package com.renvotro.midnightmessenger.signal

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.passport.PassportChecksExplainScreen
import com.renvotro.midnightmessenger.passport.PassportChoices
import com.renvotro.midnightmessenger.passport.PassportChoicesScreen
import com.renvotro.midnightmessenger.passport.ZkPassportBeforeSwitchScreen
import com.renvotro.midnightmessenger.passport.ZkPassportHandoff
import com.renvotro.midnightmessenger.passport.ZkPassportInstallCard
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** "Get verified": loads the current verification record and runs the passport verification flow. */
@Composable
fun GetVerifiedScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not saveable: after recreation this is Loading again and the load effect runs anew.
    var ui by remember { mutableStateOf<VerifyUi>(VerifyUi.Loading) }
    var publishNote by remember { mutableStateOf<String?>(null) }
    var deleteBusy by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Bumping this re-keys the load effect, which fetches the record again.
    var loadAttempt by remember { mutableStateOf(0) }
    // The explainer and passport sub-screens live on this screen, so they survive rotation.
    var choosingChecks by rememberSaveable { mutableStateOf(false) }
    var explainingChecks by rememberSaveable { mutableStateOf(false) }
    var choicesSaved by rememberSaveable {
        mutableStateOf(PassportChoices.DEFAULT.saved())
    }
    var askingSwitch by rememberSaveable { mutableStateOf(false) }
    var handoff by rememberSaveable { mutableStateOf(ZkPassportHandoff.Step.EXPLAIN) }
    val returned by VerificationSignals.returned.collectAsState()

    fun reduce(event: VerifyEvent) {
        ui = VerificationMachine.reduce(ui, event)
    }

    suspend fun publishIfNeeded(record: VerificationRecord) {
        publishNote = CommunityDirectoryApi.publishVerified(context, record)
    }

    fun start() {
        ui = VerifyUi.Starting
        scope.launch {
            // Choices are read at launch time, so a pick saved just before start() is used.
            val choices = PassportChoices.fromSaved(choicesSaved)
            reduce(VerifyEvent.Started(CommunityDirectoryApi.startVerification(choices)))
            // The link opens only if the machine moved to Waiting; any other result, such as a
            // failure, is left on screen as it is.
            val waiting = ui as? VerifyUi.Waiting ?: return@launch
            handoff = ZkPassportHandoff.open(context, waiting)
        }
    }

    BackHandler(onBack = onBack)

    LaunchedEffect(loadAttempt) {
        val result = CommunityDirectoryApi.verificationMe()
        // A failed fetch sets Failed directly instead of going through the machine.
        if (result.isFailure) {
            ui = VerifyUi.Failed(CommunityDirectoryApi.problem(result.exceptionOrNull()))
            return@LaunchedEffect
        }
        val record = result.getOrNull()
        // The record is stored locally before the state is reduced, and only when there is one.
        if (record != null) VerificationPrefs.remember(context, record)
        reduce(VerifyEvent.Loaded(record))
        if (record != null) publishIfNeeded(record)
        if (record != null && record.isVerifiedAdult) {
            // Facts are refreshed here with false, while a verification completed by polling
            // refreshes with true.
            SignalMessaging.refreshVerifiedFacts(context, false)
        }
    }

    // A return from the passport app lands here through VerificationSignals.
    LaunchedEffect(returned) {
        // consumeReturn gates the return so it is handled once even if this effect runs again for
        // the same value.
        if (VerificationSignals.consumeReturn()) {
            // The handoff is marked opened before Returned is reduced.
            handoff = ZkPassportHandoff.Step.OPENED
            reduce(VerifyEvent.Returned)
        }
    }

    // While waiting on the passport app, poll the request status every 3 seconds.
    LaunchedEffect(ui is VerifyUi.Waiting) {
        while (true) {
            val waiting = ui as? VerifyUi.Waiting ?: return@LaunchedEffect
            reduce(VerifyEvent.Progress(CommunityDirectoryApi.requestStatus(waiting.requestId)))
            // When an age bracket was chosen and bracketFailure matches the machine's failure
            // reason, its message is swapped for the bracket-specific text.
            if (ui is VerifyUi.Failed && VerificationMachine.bracketFailure(
                    (ui as VerifyUi.Failed).reason,
                    PassportChoices.fromSaved(choicesSaved).ageBracket != null,
                )
            ) {
                ui = VerifyUi.Failed(context.getString(R.string.pass_failed_bracket))
            }
            // Checked before the delay so the loop ends without a needless 3-second wait.
            if (ui !is VerifyUi.Waiting) return@LaunchedEffect
            delay(3000L)
        }
    }

    // While checking, poll both the record and the request status every 3 seconds.
    LaunchedEffect((ui as? VerifyUi.Checking) != null) {
        while (true) {
            val checking = ui as? VerifyUi.Checking ?: return@LaunchedEffect
            // A failed fetch counts as no record, so one network error does not end the poll.
            val record = CommunityDirectoryApi.verificationMe().getOrNull()
            // With no requestId only the record is polled, and status and failure stay null.
            val status = checking.requestId?.let { CommunityDirectoryApi.requestStatus(it) }
            val failure = status?.failure
            // Progress is reduced first, and Polled only if the state is still Checking, so a
            // failure reported by the request status is not replaced by the record result.
            reduce(VerifyEvent.Progress(status))
            if (ui is VerifyUi.Checking) reduce(VerifyEvent.Polled(record, failure))
            if (ui is VerifyUi.Failed && VerificationMachine.bracketFailure(
                    failure,
                    PassportChoices.fromSaved(choicesSaved).ageBracket != null,
                )
            ) {
                ui = VerifyUi.Failed(context.getString(R.string.pass_failed_bracket))
            }
            val verified = ui as? VerifyUi.Verified
            if (verified != null) {
                // Publishing comes before the refresh; the loop then stops because the state is no
                // longer Checking.
                publishIfNeeded(verified.record)
                SignalMessaging.refreshVerifiedFacts(context, true)
            }
            if (ui !is VerifyUi.Checking) break
            delay(3000L)
        }
    }

    // The explainer is checked first because it can be opened from the choices screen while
    // choosingChecks is still true; closing it falls back to the choices screen.
    if (explainingChecks) {
        PassportChecksExplainScreen({ explainingChecks = false }, modifier)
        return
    }
    if (askingSwitch) {
        // Composed after the screen-level handler, this one takes the back press, so back closes
        // this screen instead of leaving the whole screen.
        BackHandler { askingSwitch = false }
        ZkPassportBeforeSwitchScreen(
            {
                askingSwitch = false
                start()
            },
            { askingSwitch = false },
            modifier,
        )
        return
    }
    if (choosingChecks) {
        PassportChoicesScreen(
            PassportChoices.fromSaved(choicesSaved),
            { choosingChecks = false },
            { explainingChecks = true },
            { picked ->
                choicesSaved = picked.saved()
                // A confirmed pick goes to the switch warning, whose confirm button calls start().
                choosingChecks = false
                askingSwitch = true
            },
            modifier,
        )
        return
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(stringResource(R.string.prof_get_verified), style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.prof_verify_headline), style = MaterialTheme.typography.titleMedium)
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(stringResource(R.string.prof_verify_body), Modifier.padding(14.dp))
            }
            // contentKey is the state class, so the fade runs only when the kind of state changes;
            // step updates within Waiting or Checking redraw without animating.
            AnimatedContent(
                targetState = ui,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "verify-state",
                contentKey = { it::class },
            ) { state ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    when (state) {
                        VerifyUi.Loading -> {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(stringResource(R.string.prof_checking))
                            }
                        }
                        VerifyUi.NotVerified -> {
                            Button(onClick = { choosingChecks = true }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.prof_verify_start))
                            }
                            Text(
                                stringResource(R.string.prof_verify_start_note),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppType.labelMedium,
                            )
                            TextButton(onClick = { explainingChecks = true }) {
                                Text(stringResource(R.string.pass_what_we_check))
                            }
                        }
                        VerifyUi.Starting -> {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(stringResource(R.string.prof_verify_getting_link))
                            }
                        }
                        is VerifyUi.Waiting -> {
                            // A restart asks for a fresh request through start() and hands it off
                            // again.
                            val restart = { start() }
                            if (handoff == ZkPassportHandoff.Step.NEEDS_INSTALL) {
                                ZkPassportInstallCard(
                                    {
                                        ZkPassportHandoff.openInBrowser(
                                            context,
                                            "https://play.google.com/store/search?q=ZKPassport&c=apps",
                                        )
                                    },
                                    restart,
                                    {
                                        // Uses the current ui and the current time; when
                                        // reopenLink returns null, nothing is opened.
                                        val link = VerificationMachine.reopenLink(ui, System.currentTimeMillis())
                                        if (link != null) ZkPassportHandoff.openInBrowser(context, link)
                                    },
                                )
                            }
                            VerifySteps(state.step)
                            Text(
                                stringResource(R.string.ver_flow_waiting_note),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppType.labelMedium,
                            )
                            // Lets the user report the return by hand when no return signal
                            // arrives.
                            Button(onClick = { reduce(VerifyEvent.Returned) }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.ver_flow_done))
                            }
                            TextButton(onClick = restart) {
                                Text(stringResource(R.string.ver_flow_restart))
                            }
                            // The store link is shown here only when the install card, which has
                            // its own, is hidden.
                            if (handoff != ZkPassportHandoff.Step.NEEDS_INSTALL) {
                                TextButton(onClick = {
                                    ZkPassportHandoff.openInBrowser(
                                        context,
                                        "https://play.google.com/store/search?q=ZKPassport&c=apps",
                                    )
                                }) {
                                    Text(stringResource(R.string.ver_flow_get_app))
                                }
                            }
                        }
                        is VerifyUi.Checking -> {
                            VerifySteps(state.step)
                        }
                        is VerifyUi.Verified -> {
                            VerifiedPanel(
                                state.record,
                                publishNote,
                                deleteBusy,
                                { scope.launch { publishIfNeeded(state.record) } },
                                { showDeleteConfirm = true },
                            )
                        }
                        is VerifyUi.TestOnly -> {
                            Text(
                                stringResource(R.string.prof_verify_test_only),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            OutlinedButton(onClick = { showDeleteConfirm = true }) {
                                Text(stringResource(R.string.prof_verify_remove))
                            }
                        }
                        is VerifyUi.Failed -> {
                            Text(
                                verificationFailureRes(state.reason)?.let { stringResource(it) } ?: state.message,
                                color = MaterialTheme.colorScheme.error,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Trying again goes back through the choices screen instead of
                                // reusing the old request.
                                Button(onClick = { choosingChecks = true }) {
                                    Text(stringResource(R.string.prof_verify_try_again))
                                }
                                // Loading is shown first, then the counter bump re-runs the load
                                // effect.
                                OutlinedButton(onClick = {
                                    ui = VerifyUi.Loading
                                    loadAttempt++
                                }) {
                                    Text(stringResource(R.string.prof_verify_refresh))
                                }
                            }
                        }
                        VerifyUi.Unavailable -> {
                            Text(
                                stringResource(R.string.prof_verify_unavailable),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            OutlinedButton(onClick = {
                                ui = VerifyUi.Loading
                                loadAttempt++
                            }) {
                                Text(stringResource(R.string.prof_verify_retry))
                            }
                        }
                    }
                }
            }
            Text(
                stringResource(R.string.prof_verify_self_declared),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }

    if (showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { if (!deleteBusy) showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteBusy = true
                        scope.launch {
                            val deleted = CommunityDirectoryApi.deleteVerification()
                            // Busy is cleared on both outcomes; when the delete fails the dialog
                            // stays open so it can be tried again.
                            deleteBusy = false
                            if (deleted) {
                                // Local data is cleared only after the server confirms the delete.
                                VerificationPrefs.forget(context)
                                publishNote = null
                                showDeleteConfirm = false
                                ui = VerifyUi.NotVerified
                            }
                        }
                    },
                    enabled = !deleteBusy,
                ) {
                    Text(stringResource(R.string.prof_verify_remove_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }, enabled = !deleteBusy) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.prof_verify_remove_title)) },
            text = { Text(stringResource(R.string.prof_verify_remove_body)) },
        )
    }
}
