/*
 * Runs the "get verified" screen: it loads the user's verification record, lets the user pick
 * which passport checks to run, starts a request with CommunityDirectoryApi, hands off to the
 * passport app, and polls until the request settles. It then publishes a verified record and
 * offers to remove it. Screen state lives in Compose states, and most transitions go through
 * VerificationMachine.reduce with the current wall-clock time; a few places (load failure,
 * age-bracket failure, removal) write the state directly. The choices, switch-warning and
 * explainer sub-screens replace the whole screen through early returns. Small getters and setters
 * over MutableState let the non-composable flows lower down change the same kinds of state from
 * outside the composable.
 */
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
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.passport.PassportFactRows
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import com.renvotro.midnightmessenger.wallet.VerifiedCore
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/** "Get verified": loads the current verification record and runs the passport verification flow. */
@Composable
fun GetVerifiedScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, unlike the saveable sub-screen flags below, so a recreated screen comes back
    // as Loading and the load effect fetches the record again.
    var ui by remember { mutableStateOf<VerifyUi>(VerifyUi.Loading) }
    // Kept as the state object itself so the publishIfNeeded extension can write the note into it;
    // publishNote is a delegate over the same state.
    val publishNoteState = remember { mutableStateOf<String?>(null) }
    var publishNote by publishNoteState
    var deleteBusy by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Key of the load effect: each increment reruns verificationMe, and the refresh and retry
    // buttons bump it.
    var loadAttempt by remember { mutableStateOf(0) }
    // The explainer and passport sub-screens live on this screen, so they survive rotation.
    var choosingChecks by rememberSaveable { mutableStateOf(false) }
    var explainingChecks by rememberSaveable { mutableStateOf(false) }
    // Held in the saved form from PassportChoices.saved() so rememberSaveable can keep it; every
    // use turns it back into choices with PassportChoices.fromSaved.
    var choicesSaved by rememberSaveable {
        mutableStateOf(PassportChoices.DEFAULT.saved())
    }
    var askingSwitch by rememberSaveable { mutableStateOf(false) }
    // Starts at EXPLAIN, takes the step that ZkPassportHandoff.open returns, and becomes OPENED
    // when a return arrives; NEEDS_INSTALL switches the Waiting view to the install card.
    var handoff by rememberSaveable { mutableStateOf(ZkPassportHandoff.Step.EXPLAIN) }
    // Collected only so that each new value re-keys the return effect below.
    val returned by VerificationSignals.returned.collectAsState()

    // Each call reads the latest ui, so several reduces in a row inside one coroutine see each
    // other's results.
    fun reduce(event: VerifyEvent) {
        ui = VerificationMachine.reduce(ui, event, System.currentTimeMillis())
    }

    // Binds the note state and context so callers only pass the record.
    suspend fun publishIfNeeded(record: VerificationRecord) {
        publishNoteState.publishIfNeeded(context, record)
    }

    // Sets Starting directly rather than through the machine, then requests a verification with
    // the saved choices. A null result becomes StartFailed with notOffered = true and an empty
    // reason, and a failure becomes StartFailed carrying CommunityDirectoryApi.problem's text.
    fun start() {
        ui = VerifyUi.Starting
        scope.launch {
            val choices = PassportChoices.fromSaved(choicesSaved)
            CommunityDirectoryApi.startVerification(choices).fold(
                onSuccess = {
                    reduce(if (it == null) VerifyEvent.StartFailed("", notOffered = true) else VerifyEvent.Started(it))
                },
                onFailure = { reduce(VerifyEvent.StartFailed(CommunityDirectoryApi.problem(it), notOffered = false)) },
            )
            // reduce is synchronous, so ui already holds the machine's answer here; the passport
            // app is opened only if that answer is Waiting, using the URL it carries.
            val waiting = ui as? VerifyUi.Waiting ?: return@launch
            handoff = ZkPassportHandoff.open(context, waiting.url)
        }
    }

    // Registered first, so a BackHandler composed later in a sub-screen takes the back press while
    // it is shown.
    BackHandler(onBack = onBack)

    // Runs on first composition and again for each loadAttempt. A failed fetch sets Failed
    // directly. Otherwise a non-null record is stored locally before the machine sees Loaded, and
    // a null record still goes through Loaded.
    LaunchedEffect(loadAttempt) {
        val result = CommunityDirectoryApi.verificationMe()
        if (result.isFailure) {
            ui = VerifyUi.Failed(CommunityDirectoryApi.problem(result.exceptionOrNull()))
            return@LaunchedEffect
        }
        val record = result.getOrNull()
        if (record != null) VerificationPrefs.remember(context, record)
        reduce(VerifyEvent.Loaded(record))
        // publishIfNeeded returns at once for records that are not verified adults, so only a
        // verified adult can publish here.
        if (record != null) publishIfNeeded(record)
        if (record != null && record.isVerifiedAdult) {
            SignalMessaging.refreshVerifiedFacts(context, false)
        }
    }

    // A return from the passport app lands here through VerificationSignals.
    LaunchedEffect(returned) {
        // Also runs on first composition, so a return flagged while this screen was away is picked
        // up. It acts only when consumeReturn reports a pending return.
        if (VerificationSignals.consumeReturn()) {
            handoff = ZkPassportHandoff.Step.OPENED
            reduce(VerifyEvent.Returned)
        }
    }

    // While waiting on the passport app, poll the request status every 3 seconds.
    LaunchedEffect(ui is VerifyUi.Waiting) {
        // The effect is keyed on whether ui is Waiting, so it starts when Waiting begins and is
        // cancelled when that flips. The loop rereads ui on every pass because reduce can move it
        // on.
        while (true) {
            val waiting = ui as? VerifyUi.Waiting ?: return@LaunchedEffect
            reduce(VerifyEvent.Progress(CommunityDirectoryApi.requestStatus(waiting.requestId)))
            // When a chosen age bracket is in play and the machine's failure reason counts as a
            // bracket failure, the Failed state is replaced by one carrying the dedicated bracket
            // message.
            if (ui is VerifyUi.Failed && VerificationMachine.bracketFailure(
                    (ui as VerifyUi.Failed).reason,
                    PassportChoices.fromSaved(choicesSaved).ageBracket != null,
                )
            ) {
                ui = VerifyUi.Failed(context.getString(R.string.pass_failed_bracket))
            }
            if (ui !is VerifyUi.Waiting) return@LaunchedEffect
            // Each status call waits for its reply before the delay, so polls come about every 3
            // seconds plus the request time: 0 s, then about 3.2 s with a 0.2 s reply, then about
            // 6.4 s.
            delay(3000L)
        }
    }

    // While checking, poll both the record and the request status every 3 seconds.
    LaunchedEffect((ui as? VerifyUi.Checking) != null) {
        // Keyed on whether ui is Checking. Each pass fetches both the record and, when the state
        // has a request id, the request status.
        while (true) {
            val checking = ui as? VerifyUi.Checking ?: return@LaunchedEffect
            // getOrNull turns a failed fetch into a null record for this pass, and the next pass
            // tries again.
            val record = CommunityDirectoryApi.verificationMe().getOrNull()
            val status = checking.requestId?.let { CommunityDirectoryApi.requestStatus(it) }
            // Taken before reducing so the same failure reaches both Polled and the bracket check
            // below.
            val failure = status?.failure
            reduce(VerifyEvent.Progress(status))
            // Progress may already have moved the state out of Checking; Polled is applied only if
            // it has not.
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
                // Launched on the screen's scope rather than this effect's: reaching Verified
                // flips the effect key, which cancels the effect, but the publish and facts
                // refresh keep running.
                scope.launch {
                    publishIfNeeded(verified.record)
                    SignalMessaging.refreshVerifiedFacts(context, true)
                }
            }
            // Leaves the loop for any state other than Checking, including Verified and Failed.
            if (ui !is VerifyUi.Checking) break
            delay(3000L)
        }
    }

    // The sub-screens take over in a fixed order: explainer, then switch warning, then choices.
    // Closing the explainer opened from the choices screen lands back on the choices, because
    // choosingChecks is still true.
    if (explainingChecks) {
        PassportChecksExplainScreen({ explainingChecks = false }, modifier)
        return
    }
    if (askingSwitch) {
        // Registered after the screen-level handler, so back only closes this warning.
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
    // Picking choices saves them, closes this screen and opens the switch warning; confirming that
    // warning is what calls start().
    if (choosingChecks) {
        PassportChoicesScreen(
            PassportChoices.fromSaved(choicesSaved),
            { choosingChecks = false },
            { explainingChecks = true },
            { picked ->
                choicesSaved = picked.saved()
                // The next composition shows the switch warning, because askingSwitch is checked
                // before choosingChecks.
                choosingChecks = false
                askingSwitch = true
            },
            modifier,
        )
        return
    }

    // The main layout is reached only when no sub-screen flag is set.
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
            // contentKey uses the state's class, so the fade runs only when the kind of state
            // changes; a Waiting or Checking state with a new step updates in place.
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
                            // Restarting calls start() directly, reusing the saved choices without
                            // showing the choices or switch screens again.
                            val restart = { start() }
                            // When the handoff reports NEEDS_INSTALL, the card offers the store, a
                            // restart, and reopening the pending link.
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
                                        // Reads the live ui rather than the animated snapshot;
                                        // when reopenLink returns null for the current time, the
                                        // tap does nothing.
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
                            // Applies the same Returned event as the return signal, so the user
                            // can move on by hand.
                            Button(onClick = { reduce(VerifyEvent.Returned) }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.ver_flow_done))
                            }
                            TextButton(onClick = restart) {
                                Text(stringResource(R.string.ver_flow_restart))
                            }
                            // The store link appears here only when the install card, which has
                            // its own, is not shown.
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
                            // Publish-again runs on the screen scope, and busy is deleteBusy, so
                            // the panel's actions are disabled while a removal is in flight.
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
                            // Any non-null reason maps to a resource, unknown ones included, so
                            // the raw message is shown only when the reason is null.
                            Text(
                                verificationFailureRes(state.reason)?.let { stringResource(it) } ?: state.message,
                                color = MaterialTheme.colorScheme.error,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { choosingChecks = true }) {
                                    Text(stringResource(R.string.prof_verify_try_again))
                                }
                                // Setting Loading first shows the spinner at once; bumping
                                // loadAttempt then reruns the load effect.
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

    // While deleteBusy is set, the dialog ignores dismissal and both buttons are disabled.
    if (showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { if (!deleteBusy) showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteBusy = true
                        scope.launch {
                            // On success the local record, note and dialog are cleared and the
                            // state becomes NotVerified; on failure only the busy flag is reset,
                            // leaving the dialog open for another try.
                            val deleted = CommunityDirectoryApi.removeVerification().isSuccess
                            deleteBusy = false
                            if (deleted) {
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

/**
 * Single-line accessors over MutableState, so the non-composable flows below can read and write
 * screen state passed to them as state objects.
 */
private fun currentUi(state: MutableState<VerifyUi>): VerifyUi =
    state.value

private fun currentString(state: MutableState<String>): String =
    state.value

private fun isRemoving(state: MutableState<Boolean>): Boolean =
    state.value

private fun setRemoving(state: MutableState<Boolean>, removing: Boolean) {
    state.value = removing
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlagSet(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun currentIndex(state: MutableState<Int>): Int =
    state.value

private fun setCurrentIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun isBusy(state: MutableState<Boolean>): Boolean =
    state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun isDone(state: MutableState<Boolean>): Boolean =
    state.value

private fun setDone(state: MutableState<Boolean>, done: Boolean) {
    state.value = done
}

private fun choicesSaved(state: MutableState<String>): String =
    state.value

private fun isPending(state: MutableState<Boolean>): Boolean =
    state.value

private fun setPending(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

private fun currentHandoff(state: MutableState<ZkPassportHandoff.Step>): ZkPassportHandoff.Step =
    state.value

/**
 * Works like the screen's reduce, but reads and writes the given state object.
 */
private fun MutableState<VerifyUi>.reduce(event: VerifyEvent) {
    setUi(this, VerificationMachine.reduce(currentUi(this), event, System.currentTimeMillis()))
}

/**
 * Remembers a verified-adult record and publishes it to the directory unless it was already
 * published for this verification; the outcome is left in this status state.
 */
internal suspend fun MutableState<String?>.publishIfNeeded(
    context: Context,
    record: VerificationRecord,
) {
    // Records that are not verified adults return here, leaving both the status and the local
    // store unchanged.
    if (!record.isVerifiedAdult) return
    VerificationPrefs.remember(context, record)
    // The stored published marker is compared with this record's verifiedAt. A record with
    // verifiedAt 5000 and a marker of 5000 is skipped, and its status is cleared; a new
    // verification with verifiedAt 9000 publishes again.
    if (VerificationPrefs.publishedFor(context) == record.verifiedAt) {
        setPublishStatus(this, null)
        return
    }
    // The progress note is set before the suspending call so the UI shows it meanwhile;
    // VerifiedPanel hides its retry button for exactly this text.
    setPublishStatus(this, context.getString(R.string.prof_verify_adding_badge))
    // Done clears the status, NotOffered sets a fixed message, and Problem puts its message into
    // the publish-problem text.
    setPublishStatus(
        this,
        when (val outcome = CommunityDirectoryApi.publishAttestation(context, record)) {
            CommunityDirectoryApi.Publish.Done -> null
            CommunityDirectoryApi.Publish.NotOffered ->
                context.getString(R.string.prof_verify_not_offered)
            is CommunityDirectoryApi.Publish.Problem ->
                context.getString(R.string.prof_verify_publish_problem, outcome.message)
        }
    )
}

private fun start(
    scope: CoroutineScope,
    ui: MutableState<VerifyUi>,
    choices: MutableState<String>,
    context: Context,
    handoff: MutableState<ZkPassportHandoff.Step>,
) {
    // Unlike the screen's start, this goes through StartPressed and continues only when the
    // machine answers with Starting.
    ui.reduce(VerifyEvent.StartPressed)
    // The choices are read once here, before the request is launched.
    if (currentUi(ui) !is VerifyUi.Starting) return
    val prefs = PassportChoices.fromSaved(choicesSaved(choices))
    scope.launch {
        CommunityDirectoryApi.startVerification(prefs).fold(
            onSuccess = {
                if (it == null) ui.reduce(VerifyEvent.StartFailed("", notOffered = true))
                else {
                    ui.reduce(VerifyEvent.Started(it))
                    // The passport app may be missing; report that instead of crashing.
                    try {
                        // A missing passport app throws ActivityNotFoundException on open; the
                        // state then becomes Failed with the no-app message, replacing the Waiting
                        // state set just before.
                        setHandoff(handoff, ZkPassportHandoff.open(context, it.url))
                    } catch (_: ActivityNotFoundException) {
                        setUi(ui, VerifyUi.Failed(context.getString(R.string.prof_verify_no_app)))
                    }
                }
            },
            onFailure = {
                ui.reduce(VerifyEvent.StartFailed(CommunityDirectoryApi.problem(it), notOffered = false))
            },
        )
    }
}

/** Reopens the pending verification link if there still is one, otherwise starts over. */
private fun reopenOrStart(
    context: Context,
    ui: MutableState<VerifyUi>,
    scope: CoroutineScope,
    choices: MutableState<String>,
    handoff: MutableState<ZkPassportHandoff.Step>,
) {
    // A non-null link from the current state and time is reopened in the passport app; a null link
    // starts a fresh request.
    val link = VerificationMachine.reopenLink(currentUi(ui), System.currentTimeMillis())
    if (link == null) start(scope, ui, choices, context, handoff)
    else try {
        setHandoff(handoff, ZkPassportHandoff.open(context, link))
    } catch (_: ActivityNotFoundException) {
        setUi(ui, VerifyUi.Failed(context.getString(R.string.prof_verify_no_app)))
    }
}

private fun retryPublish(
    scope: CoroutineScope,
    context: Context,
    ui: VerifyUi,
    status: MutableState<String?>,
) {
    scope.launch {
        // The record comes from the ui snapshot passed in; any state other than Verified makes
        // this a no-op.
        val record = (ui as? VerifyUi.Verified)?.record ?: return@launch
        status.publishIfNeeded(context, record)
    }
}

private fun remove(
    scope: CoroutineScope,
    removing: MutableState<Boolean>,
    context: Context,
    ui: MutableState<VerifyUi>,
    status: MutableState<String?>,
    flag: MutableState<Boolean>,
) {
    // Set before the coroutine starts, so the button disables on the same frame as the tap.
    setRemoving(removing, true)
    scope.launch {
        VerificationPrefs.clearPublishedFlag(context)
        // The published marker is cleared first; the local record, status, flag and state are
        // reset, in that order, after the server call returns.
        CommunityDirectoryApi.removeVerification()
        VerificationPrefs.forget(context)
        setPublishStatus(status, null)
        setFlagSet(flag, false)
        setUi(ui, VerifyUi.NotVerified)
        setRemoving(removing, false)
    }
}

/**
 * Uses error colours; while the removing flag is set, it is disabled and its label changes to the
 * in-progress text.
 */
@Composable
private fun RemoveVerifiedButton(
    scope: CoroutineScope,
    context: Context,
    removing: MutableState<Boolean>,
    ui: MutableState<VerifyUi>,
    status: MutableState<String?>,
    flag: MutableState<Boolean>,
) {
    val colors =
        ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    Button(
        onClick = { remove(scope, removing, context, ui, status, flag) },
        enabled = !isRemoving(removing),
        colors = colors,
    ) {
        Text(
            stringResource(
                if (isRemoving(removing)) R.string.prof_removing else R.string.action_remove
            )
        )
    }
}

// Lays out an icon text and a body text side by side in a row.
@Composable
internal fun Point(icon: String, text: String) {
    // The fixed 30 dp icon column keeps the body texts of stacked points aligned.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(icon, modifier = Modifier.width(30.dp))
        Text(text, fontSize = AppType.bodyMedium)
    }
}

/**
 * The "you're verified" panel shown once a record exists: the verified header, an optional
 * note (with a publish-again button unless it is the "adding to your profile" note), the
 * proven facts as [com.renvotro.midnightmessenger.passport.PassportFactRows], the private-proof
 * row and a remove button.
 */
@Composable
private fun VerifiedPanel(
    record: VerificationRecord,
    note: String?,
    busy: Boolean,
    onRetryPublish: () -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Verified,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    stringResource(R.string.prof_verified_adult),
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // A verifiedAt of zero or less shows no date; otherwise the timestamp is formatted
                // as a medium date in the device's locale.
                if (record.verifiedAt > 0L) {
                    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(record.verifiedAt))
                    Text(
                        stringResource(R.string.prof_since, date),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
    }

    // Resolved here so the note can be compared, text to text, with the progress note that
    // publishIfNeeded sets.
    val addingBadge = stringResource(R.string.prof_verify_adding_badge)
    note?.let {
        Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The "adding to your profile" note has nothing to retry; other notes offer to publish again.
        if (it != addingBadge) {
            TextButton(onClick = onRetryPublish, enabled = !busy) {
                Text(stringResource(R.string.prof_verify_publish_again))
            }
        }
    }

    // The proven facts, shown as they stand; publishing is disabled while busy.
    val provenFacts = record.provenFacts
    // A counter kept for the panel's lifetime; applyFactAudience receives the state object so it
    // can bump it.
    val lastPublishedState = remember { mutableStateOf(0) }
    val lastPublished by lastPublishedState
    // Keyed on the publish counter so each field's audience is looked up again after a publish.
    val publishCount = lastPublished
    // offerPublish follows the screen's busy flag, so a fact cannot be published while a removal
    // runs.
    PassportFactRows(
        facts = provenFacts,
        audienceOf = remember(publishCount) { { field: String -> SignalMessaging.factAudience(field) } },
        onPublishFact = { field: String, audience: Audience ->
            scope.launch {
                // This coroutine belongs to the composition's scope, so leaving the screen cancels
                // a publish still in flight and the counter is never bumped.
                // The counter is bumped only after the save returns. If it throws, the audiences are
                // not looked up again.
                applyFactAudience(context, field, audience, lastPublishedState)
            }
        },
        offerPublish = !busy,
    )

    PrivateProofRow()

    OutlinedButton(onClick = onRemove, enabled = !busy) {
        Text(stringResource(R.string.get_verified_remove))
    }
}

/** Read-only, local check of what your private credential proves. Nothing is deployed,
 *  signed, or changed — it is derived from VerifiedCore and this phone's test wallet. It
 *  always renders: a missing deployment shows a "not on this network" message instead of
 *  a blank. */
@Composable
private fun PrivateProofRow() {
    val context = LocalContext.current
    // Informational only — never blanks the surface when there is no deployment.
    val deployed = remember { VerifiedCore.deployment(context) != null }
    // The wallet is checked only when a deployment exists, and any exception from the check counts
    // as no credential.
    val proofReady = remember {
        if (deployed) runCatching { MidnightTestWalletStore(context).hasCredential() }.getOrDefault(false)
        else false
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.prof_vc_title), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(
                when {
                    !deployed -> R.string.prof_vc_not_on_network
                    proofReady -> R.string.prof_vc_ready
                    else -> R.string.prof_vc_not_on_phone
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        Text(
            stringResource(R.string.prof_vc_holds),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/** Maps a verifier failure reason to a string resource. Returns null
 *  when there is no reason to show. Unknown reasons map to a generic message. */
fun verificationFailureRes(reason: String?): Int? = when (reason) {
    // Several reasons share one message: "gender_missing", "verify_error" and "proof_not_verified"
    // all give ver_fail_not_completed, while an unlisted reason such as "timeout" gives
    // ver_fail_not_finished.
    null -> null
    "age_not_proven" -> R.string.ver_fail_age
    "facematch_failed" -> R.string.ver_fail_face
    "gender_missing" -> R.string.ver_fail_not_completed
    "expired" -> R.string.ver_fail_expired
    "rejected" -> R.string.ver_fail_rejected
    "already_used" -> R.string.ver_fail_already_used
    "no_unique_identifier" -> R.string.ver_fail_not_completed
    "verify_error" -> R.string.ver_fail_not_completed
    "busy" -> R.string.ver_fail_busy
    "no_answer" -> R.string.ver_fail_no_answer
    "age_bracket_not_proven" -> R.string.ver_fail_bracket
    "cancelled" -> R.string.ver_fail_cancelled
    "nationality_missing" -> R.string.ver_fail_nationality
    "wrong_identifier_type" -> R.string.ver_fail_not_completed
    "proof_not_verified" -> R.string.ver_fail_not_completed
    "app_error" -> R.string.ver_fail_app_error
    else -> R.string.ver_fail_not_finished // unknown / unexpected → generic message
}

// -----------------------------------------------------------------------------------------------
// Shared components
// -----------------------------------------------------------------------------------------------

/** Progress list of the verification flow: finished steps get a check mark, the current one a spinner. */
@Composable
private fun VerifySteps(step: VerifyStep) {
    // The list order sets the display order, and the done check compares enum ordinals, so it
    // depends on VerifyStep declaring these four steps in this order.
    val list = listOf(
        VerifyStep.OPENED to R.string.ver_flow_step_opened,
        VerifyStep.RECEIVED to R.string.ver_flow_step_received,
        VerifyStep.PROVING to R.string.ver_flow_step_proving,
        VerifyStep.CHECKING to R.string.ver_flow_step_checking,
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.ver_flow_title), fontWeight = FontWeight.SemiBold)
            list.forEach { (s, labelRes) ->
                val done = s.ordinal < step.ordinal
                val current = s == step
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                        if (current) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else if (done) {
                            Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        } else {
                            Text("•", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    val label = stringResource(labelRes)
                    Text(
                        text = label,
                        fontWeight = if (current) FontWeight.Medium else FontWeight.Normal,
                        color = if (done || current) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Setters matching the getters above; each write goes through the state, so composables that read
 * it recompose.
 */
private fun setUi(state: MutableState<VerifyUi>, ui: VerifyUi) {
    state.value = ui
}

private fun setPublishStatus(state: MutableState<String?>, status: String?) {
    state.value = status
}

private fun setHandoff(state: MutableState<ZkPassportHandoff.Step>, step: ZkPassportHandoff.Step) {
    state.value = step
}
