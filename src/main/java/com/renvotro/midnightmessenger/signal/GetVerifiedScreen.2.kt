package com.renvotro.midnightmessenger.signal

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.passport.PassportChoices
import com.renvotro.midnightmessenger.passport.ZkPassportHandoff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
 * Each event is reduced with the current wall-clock time so the machine can judge time-dependent
 * state.
 */
private fun MutableState<VerifyUi>.reduce(event: VerifyEvent) {
    setUi(this, VerificationMachine.reduce(currentUi(this), event, System.currentTimeMillis()))
}

/**
 * Remembers a verified-adult record and publishes it to the directory unless it was already
 * published for this verification; the outcome is left in this status state.
 */
private suspend fun MutableState<String>.publishIfNeeded(
    context: Context,
    record: VerificationRecord,
) {
    if (!record.isVerifiedAdult()) return
    // The record is remembered before the published check, so it is stored even when publishing is
    // skipped or fails.
    VerificationPrefs.remember(context, record)
    // A matching publishedFor value means this exact verification is already published, so any old
    // status is cleared and the network call is skipped.
    if (VerificationPrefs.publishedFor(context) == record.verifiedAt) {
        setPublishStatus(this, null)
        return
    }
    // The in-progress text shows until the outcome replaces it; null means published with nothing
    // to show.
    setPublishStatus(this, context.getString(R.string.prof_verify_adding_badge))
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
    ui.reduce(VerifyEvent.StartPressed)
    // The machine decides whether a start is allowed; anything but Starting (such as a start
    // already in progress) means no request is sent.
    if (currentUi(ui) !is VerifyUi.Starting) return
    val prefs = PassportChoices.fromSaved(choicesSaved(choices))
    scope.launch {
        // A successful call with a null result means verification is not offered, which is
        // reported as a failure with an empty message.
        CommunityDirectoryApi.startVerification(prefs).fold(
            onSuccess = {
                if (it == null) ui.reduce(VerifyEvent.StartFailed("", notOffered = true))
                else {
                    ui.reduce(VerifyEvent.Started(it))
                    // The passport app may be missing; report that instead of crashing.
                    try {
                        setHandoff(handoff, ZkPassportHandoff.open(context, it.url))
                    } catch (_: ActivityNotFoundException) {
                        // This sets Failed directly rather than through the machine, replacing the
                        // state set by Started.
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
    // A null link sends the user through a fresh start instead.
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
    status: MutableState<String>,
) {
    scope.launch {
        // The state passed in is a snapshot; if it is not Verified, nothing is published.
        val record = (ui as? VerifyUi.Verified)?.record ?: return@launch
        status.publishIfNeeded(context, record)
    }
}

private fun remove(
    scope: CoroutineScope,
    removing: MutableState<Boolean>,
    context: Context,
    ui: MutableState<VerifyUi>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
) {
    setRemoving(removing, true)
    scope.launch {
        // Clearing the published flag first means a later publishIfNeeded will publish again
        // rather than treat it as done.
        VerificationPrefs.clearPublishedFlag(context)
        CommunityDirectoryApi.retractAttestation(context)
        VerificationPrefs.forget(context)
        setPublishStatus(status, null)
        setFlagSet(flag, false)
        // The screen returns to Idle only after the local record is forgotten and the status and
        // flag are reset.
        setUi(ui, VerifyUi.Idle)
        setRemoving(removing, false)
    }
}

@Composable
private fun RemoveVerifiedButton(
    scope: CoroutineScope,
    context: Context,
    removing: MutableState<Boolean>,
    ui: MutableState<VerifyUi>,
    status: MutableState<String>,
    flag: MutableState<Boolean>,
) {
    val colors =
        ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    // The button stays disabled while a removal runs, so a second tap cannot start another.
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
