/*
 * Renders a peer's interest card and runs the send and withdraw actions behind it. InterestSection
 * reads the peer's tier and interest state, shows nothing for blocked peers or your own account,
 * and hands its state holders to interestSectionContent. Sending takes two steps: the card's
 * button raises the confirm flag, the dialog appears, and its confirm button calls
 * onInterestConfirm, which launches setInterestAndReport. Withdrawing skips the dialog.
 * PilotRegistry reuses the same send path outside composition.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import androidx.compose.runtime.rememberCoroutineScope
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.signalpilot.Audience

@Composable
fun InterestSection(
    peerAccountId: String,
    revision: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both lookups are keyed on revision and peerAccountId. They stay cached across recompositions
    // and are read again only when the caller changes revision or the peer, so nothing in this
    // file refreshes them after a send or withdraw.
    val audience = remember(revision, peerAccountId) {
        SignalMessaging.audienceOf(peerAccountId)
    }
    val interested = remember(peerAccountId, revision) {
        SignalMessaging.isInterestedIn(peerAccountId)
    }
    // working disables both action buttons while a request runs. feedback holds the line shown
    // under them, and null shows nothing. confirmE2eRung decides whether the confirmation dialog
    // is open.
    val working = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val confirmE2eRung = remember { mutableStateOf(false) }
    // No interest affordance for blocked peers or for your own account.
    if (SignalMessaging.isBlocked(peerAccountId) ||
        peerAccountId == SignalMessaging.myAccountId()
    ) {
        return
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        interestSectionContent(
            audience, interested, scope, context,
            peerAccountId, working, confirmE2eRung, feedback,
        )
    }
    // Dismissing or cancelling only lowers the flag and sends nothing; only the confirm button
    // reaches onInterestConfirm.
    if (confirmE2eRung.value) {
        AppAlertDialog(
            onDismissRequest = { confirmE2eRung.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onInterestConfirm(
                        scope, confirmE2eRung, working, context, peerAccountId, feedback,
                    )
                }) { Text(stringResource(R.string.interest_e2e_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmE2eRung.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.interest_e2e_title)) },
            text = { Text(stringResource(R.string.interest_e2e_body)) },
        )
    }
}

/**
 * Shows your profile to a peer at the next reveal tier: it sends your interest, which the peer
 * sees once it is mutual. The outcome is the line to show under the button.
 */
internal object PilotRegistry {
    class Outcome(val note: String)

    /**
     * Runs the same send helper as the dialog's confirm button, but with throwaway state holders.
     * working starts true and is never read back here, and note collects whatever line the helper
     * reports. A null note becomes an empty note in the Outcome.
     */
    suspend fun shareWithPilot(context: Context, peerAccountId: String): Outcome {
        val note = mutableStateOf<String?>(null)
        setInterestAndReport(context, peerAccountId, note, mutableStateOf(true))
        return Outcome(note.value.orEmpty())
    }
}

/**
 * The interest card: which tier you and the peer are at, what it allows, and the button to send
 * interest (asking first, through [confirm]) or to withdraw it, with the latest outcome below.
 */
@Composable
private fun interestSectionContent(
    audience: Audience,
    interested: Boolean,
    scope: CoroutineScope,
    context: Context,
    peerAccountId: String,
    working: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    feedback: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The first line names the shared tier through tierNameRes, and the second says what that
        // tier allows.
        Text(
            stringResource(R.string.prof_interest_you_and_them, stringResource(tierNameRes(audience))),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(
                when (audience) {
                    Audience.CONTACTS -> R.string.prof_interest_connected_wallet
                    Audience.MUTUAL -> R.string.prof_interest_mutual
                    else -> R.string.prof_interest_basics
                },
            ),
            fontSize = AppType.bodySmall,
        )
        // When interest is already set, the outlined button withdraws it at once, with no
        // confirmation. working is raised before the launch, so the next recomposition disables
        // the button against a second tap.
        if (interested) {
            OutlinedButton(
                onClick = {
                    working.value = true
                    scope.launch { withdrawInterestAndReport(context, peerAccountId, feedback, working) }
                },
                enabled = !working.value,
                content = ComposableSingletonsRevealTiersUiKt.`lambda$-1439466304`,
            )
        } else {
            // This button only opens the confirmation dialog; the request itself starts in
            // onInterestConfirm.
            Button(
                onClick = { confirm.value = true },
                enabled = !working.value,
                content = ComposableSingletonsRevealTiersUiKt.`lambda$-824756455`,
            )
        }
        feedback.value?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
        }
    }
}

/** The confirm step of sending interest: closes the question and sends it, reporting the outcome. */
private fun onInterestConfirm(
    scope: CoroutineScope,
    confirm: MutableState<Boolean>,
    working: MutableState<Boolean>,
    context: Context,
    peerAccountId: String,
    feedback: MutableState<String?>,
) {
    // The dialog is closed and working raised before the coroutine starts, so the send cannot be
    // confirmed twice and the buttons stay disabled while it is in flight.
    confirm.value = false
    working.value = true
    scope.launch { setInterestAndReport(context, peerAccountId, feedback, working) }
}
