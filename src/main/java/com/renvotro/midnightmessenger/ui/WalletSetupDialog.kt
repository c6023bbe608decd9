/*
 * Walks the user through a wallet recovery setup in a dialog, drawing one of four stages: SAFETY,
 * AUTHENTICATE, BACKUP and READY. WalletSetupDialog keeps a RecoveryCeremonyState and an optional
 * notice in remembered Compose state, and draws only the branch for the current stage. Each
 * Continue press asks RecoveryCeremonyPolicy whether to move on, finish, or report what is still
 * missing. Authentication is left to the caller through onAuthenticate, which must run the
 * callback it is given before the state records success. The private helpers draw the stage
 * titles, the round icon badge and the dialog heading.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.RecoveryAdvanceDecision
import com.renvotro.midnightmessenger.wallet.RecoveryCeremonyPolicy
import com.renvotro.midnightmessenger.wallet.RecoveryCeremonyStage
import com.renvotro.midnightmessenger.wallet.RecoveryCeremonyState
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

/**
 * The ceremony state lives only inside this composable, so each time the dialog enters composition
 * it starts again from a fresh RecoveryCeremonyState(). onClose is called from the dismiss
 * request, from Cancel, and when the policy reports completion.
 */
@Composable
fun WalletSetupDialog(
    sdkConnected: Boolean,
    onAuthenticate: (() -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // Every update assigns a new value built with copy or returned by the policy, and that change
    // triggers recomposition of the stage branch below.
    var state by remember { mutableStateOf(RecoveryCeremonyState()) }
    // Holds the last blocking message from the Continue button, and null shows nothing. Each
    // toggle change, a successful authentication and each advance reset it to null, so an old
    // message does not linger after the user acts.
    var notice by remember { mutableStateOf<String?>(null) }
    val colorScheme = MaterialTheme.colorScheme
    // stringResource is composable and cannot be called inside the onClick lambda of the confirm
    // button. Both notices are therefore resolved here during composition and captured by that
    // lambda.
    val needChecklistText = stringResource(R.string.wal_setup_need_checklist)
    val needAuthText = stringResource(R.string.wal_setup_need_auth)

    AppAlertDialog(
        onDismissRequest = onClose,
        icon = {
            DialogIcon(
                contentDescription = stringResource(R.string.wal_setup_icon_description),
                icon = {
                    Icon(Icons.Default.Shield, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                },
            )
        },
        title = { DialogHeading(stringResource(R.string.wal_setup_heading)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The fraction comes from the policy for the current stage. It is passed as a
                // lambda, so the indicator reads it when it draws.
                LinearProgressIndicator(
                    progress = { RecoveryCeremonyPolicy.progress(state.stage) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The step number is the stage ordinal plus one, shown against a fixed total of 4.
                // For example, ordinal 0 shows step 1 of 4 and ordinal 3 shows step 4 of 4. The
                // total is written here as a literal and does not follow the enum.
                Text(
                    stringResource(R.string.wal_setup_step, state.stage.ordinal + 1, 4),
                    style = MaterialTheme.typography.labelMedium,
                    color = colorScheme.onSurfaceVariant,
                )
                when (state.stage) {
                    RecoveryCeremonyStage.SAFETY -> {
                        Text(stringResource(R.string.wal_setup_safety_title), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.wal_setup_safety_body))
                        // Each of the three toggles replaces only its own flag in a copy of the
                        // checklist and leaves the other two unchanged. It also clears the notice,
                        // so a checklist error disappears as soon as the user changes an answer.
                        PreferenceToggle(
                            title = stringResource(R.string.wal_setup_private_place),
                            detail = stringResource(R.string.wal_setup_private_place_help),
                            checked = state.checklist.privatePlace,
                            onCheckedChange = {
                                state = state.copy(checklist = state.checklist.copy(privatePlace = it))
                                notice = null
                            },
                        )
                        PreferenceToggle(
                            title = stringResource(R.string.wal_setup_paper),
                            detail = stringResource(R.string.wal_setup_paper_help),
                            checked = state.checklist.paperReady,
                            onCheckedChange = {
                                state = state.copy(checklist = state.checklist.copy(paperReady = it))
                                notice = null
                            },
                        )
                        PreferenceToggle(
                            title = stringResource(R.string.wal_setup_self_custody),
                            detail = stringResource(R.string.wal_setup_self_custody_help),
                            checked = state.checklist.noDigitalCopy,
                            onCheckedChange = {
                                state = state.copy(checklist = state.checklist.copy(noDigitalCopy = it))
                                notice = null
                            },
                        )
                    }
                    RecoveryCeremonyStage.AUTHENTICATE -> {
                        WalletSetupTitle(Icons.Default.Lock, stringResource(R.string.wal_setup_confirm_title))
                        Text(stringResource(R.string.wal_setup_auth_body))
                        // onAuthenticate receives a callback instead of returning a result.
                        // authenticated becomes true only if the caller invokes that callback, so
                        // a check that never calls back leaves the flag false and the button
                        // enabled for another try.
                        MidnightButton(
                            onClick = { onAuthenticate { state = state.copy(authenticated = true); notice = null } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.authenticated,
                        ) {
                            // After success the button is disabled and its label switches to the
                            // authenticated text. The line below then confirms the result in
                            // primary colour.
                            Text(if (state.authenticated) stringResource(R.string.wal_setup_authenticated) else stringResource(R.string.wal_setup_authenticate))
                        }
                        if (state.authenticated) {
                            Text(
                                stringResource(R.string.wal_setup_auth_complete),
                                color = colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // This stage has no inputs, so the policy alone decides whether Continue may
                    // leave it.
                    RecoveryCeremonyStage.BACKUP -> {
                        WalletSetupTitle(Icons.Default.Shield, stringResource(R.string.wal_setup_backup_title))
                        Text(
                            stringResource(R.string.wal_setup_backup_body),
                        )
                        Text(
                            stringResource(R.string.wal_setup_backup_never_shown),
                            fontWeight = FontWeight.SemiBold,
                            color = colorScheme.primary,
                        )
                        Text(
                            stringResource(R.string.wal_setup_backup_separate),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    RecoveryCeremonyStage.READY -> {
                        WalletSetupTitle(Icons.Default.CheckCircle, stringResource(R.string.wal_setup_ready_title))
                        // The wording here depends on sdkConnected, the only caller input that
                        // changes what a stage shows.
                        Text(
                            if (sdkConnected) {
                                stringResource(R.string.wal_setup_ready_sdk)
                            } else {
                                stringResource(R.string.wal_setup_ready_no_sdk)
                            },
                        )
                        Text(
                            stringResource(R.string.wal_setup_ready_temporary),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Any notice is drawn below the current stage's content in error colour until the
                // next action clears it.
                notice?.let {
                    Text(it, color = colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            MidnightButton(onClick = {
                when (RecoveryCeremonyPolicy.advance(state)) {
                    // ADVANCE replaces the state with the policy's next state. COMPLETE closes the
                    // dialog without changing the state. Both NEED_ outcomes keep the current
                    // stage and only set the matching notice text captured above.
                    RecoveryAdvanceDecision.ADVANCE -> { state = RecoveryCeremonyPolicy.next(state); notice = null }
                    RecoveryAdvanceDecision.COMPLETE -> onClose()
                    RecoveryAdvanceDecision.NEED_CHECKLIST -> notice = needChecklistText
                    RecoveryAdvanceDecision.NEED_AUTHENTICATION -> notice = needAuthText
                }
            }) {
                // The label reads Finish on READY and Continue on every earlier stage. The action
                // itself is still chosen by the policy's decision.
                Text(if (state.stage == RecoveryCeremonyStage.READY) stringResource(R.string.wal_setup_finish) else stringResource(R.string.action_continue))
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                // Cancel calls onClose directly, just as the dismiss request does, so any progress
                // in the ceremony state is dropped with the dialog.
                Text(stringResource(R.string.action_cancel))
            }
        },
        alwaysSecure = true,
    )
}

/**
 * Draws a stage title beside a 24.dp primary-tinted icon. The icon has a null content description
 * because the title text next to it already names the stage.
 */
@Composable
private fun WalletSetupTitle(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** The dialog's round icon badge, described once for screen readers. */
@Composable
private fun DialogIcon(contentDescription: String, icon: @Composable () -> Unit) {
    // Draws a 48.dp circle in primaryContainer with the icon centred inside. The label comes from
    // the Surface's semantics, so callers pass an Icon with a null description, as the dialog does
    // with its shield.
    Surface(
        modifier = Modifier.size(48.dp).semantics { this.contentDescription = contentDescription },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Box(contentAlignment = Alignment.Center) { icon() }
    }
}

/** The dialog's heading, marked as a heading for accessibility. */
@Composable
private fun DialogHeading(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
}
