/*
 * Three composables show the "couldn't be sent" state of chat messages: a line under each failed
 * bubble, a bottom sheet for one message, and a pill that resends a whole thread. The sheet and
 * pill ask SignalMessaging which messages failed and whether they can be resent. They run its
 * suspend actions (sendAgain, sendAllAgain, deleteForMe) in a scope from rememberCoroutineScope. A
 * local busy flag disables the controls until the call returns. In the sheet, a failedAgain flag
 * switches the wording after a refused resend.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.ErrorCatalog
import com.renvotro.midnightmessenger.ui.ErrorCode
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.launch

/**
 * Where the “couldn't be sent” state is shown: the red line under a bubble
 * that never arrived, the sheet over it, and the pill above the composer.
 *
 * All three read [SignalMessaging] and nothing else.
 */

/**
 * The line under a failed bubble: its reason label and, where the reason
 * allows it, a resend button that shows a spinner while `busy`.
 */
@Composable
fun NotSentLineRow(reason: NotSentLine.Reason, busy: Boolean, onResend: () -> Unit) {
    // The row keeps no state of its own: the caller owns busy and onResend, and the row only draws
    // them.
    val colors = CherAmi.colors
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(shape = RoundedCornerShape(12.dp), color = colors.surface) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The null content description leaves the icon out of accessibility; the label
                // beside it carries the meaning.
                Icon(Icons.Filled.Error, null, Modifier.size(16.dp), colors.error)
                Text(
                    stringResource(NotSentLine.words(reason)),
                    color = colors.error, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // NotSentLine.offersResend decides whether the button exists at all, while busy only
        // disables it and swaps its content.
        if (NotSentLine.offersResend(reason)) {
            Button(
                onClick = onResend,
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.error,
                    contentColor = colors.surface,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                // While busy, the label is replaced by a 16dp spinner, and the button's 48dp
                // minimum height keeps it a usable touch target.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.surface,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(R.string.nsl_resend), style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/** The sheet's title and body for this entry. */
@Composable
private fun notSentWords(entry: ChatEntry, failedAgain: Boolean): Pair<String, String> = when {
    // A failed resend wins over every archive reason.
    failedAgain -> stringResource(ErrorCode.SEND_FAILED_2.title) to
        stringResource(ErrorCode.SEND_FAILED_2.body)
    // The branches are checked in order, so the reason checks win over canSendAgain. For example,
    // an entry whose reason is "blocked" and which also can't be resent gets retry_blocked, not
    // retry_cant_resend.
    SignalMessaging.notSentReason(entry) == "too_large" -> stringResource(ErrorCode.MEDIA_TOO_BIG.title) to
        stringResource(ErrorCode.MEDIA_TOO_BIG.body)
    SignalMessaging.notSentReason(entry) == "blocked" -> stringResource(R.string.retry_sheet_title) to
        stringResource(R.string.retry_blocked)
    // Reached only when the reason is neither "too_large" nor "blocked"; the final else is left
    // for entries that can still be resent.
    !SignalMessaging.canSendAgain(entry) -> stringResource(R.string.retry_sheet_title) to
        stringResource(R.string.retry_cant_resend)
    else -> stringResource(R.string.retry_sheet_title) to
        stringResource(R.string.retry_sheet_body)
}

/**
 * ModalBottomSheet and its properties need the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotSentSheet(entry: ChatEntry, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = CherAmi.colors
    // busy and failedAgain are remembered per sheet, so they start false each time the sheet is
    // shown again.
    var busy by remember { mutableStateOf(false) }
    // Goes true if the resend press itself fails: the sheet then says why
    // inline instead of quietly going dead.
    var failedAgain by remember { mutableStateOf(false) }
    // Read on each recomposition; it decides whether the resend button is drawn, while
    // notSentWords makes the same check for the body text.
    val mayResend = SignalMessaging.canSendAgain(entry)
    // skipPartiallyExpanded opens the sheet fully. Swiping down or tapping the scrim goes through
    // the same onClose as Cancel.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), containerColor = colors.surface,
        // The sheet is a dialog window of its own, so it carries the app's
        // secure policy too.
        properties = ModalBottomSheetProperties(appSecurePolicy())) {
        // Called first inside the sheet's content, so it runs within the sheet's own dialog
        // window.
        ProtectDialogWindow()
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Passing failedAgain lets one refused resend replace the archive wording with the
            // SEND_FAILED_2 title and body on the next recomposition.
            val (title, body) = notSentWords(entry, failedAgain)
            Text(title, color = colors.text, style = MaterialTheme.typography.titleMedium)
            Text(body, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            // Only while the bubble can actually be resent.
            if (mayResend) {
                // One resend; on success the sheet closes, on failure it
                // says why.
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // A null result means the resend went through; any non-null value is
                            // treated as a refusal, and only its presence is used here.
                            val refusal = SignalMessaging.sendAgain(context, entry)
                            busy = false
                            // On refusal mayResend is unchanged, so the button comes back enabled
                            // and the user can press it again under the new wording.
                            if (refusal == null) onClose() else failedAgain = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(52.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
                ) {
                    // A spinner while the resend runs, so the disabled
                    // button doesn't look dead.
                    if (busy) Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // LocalContentColor inside the button's content follows the button's
                        // content color. The spinner only shows while the button is disabled, so
                        // it takes the disabled content color.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp),
                            color = LocalContentColor.current, strokeWidth = 2.dp)
                        // Shown beside the spinner so the disabled button reads as working rather
                        // than broken.
                        Text(stringResource(ErrorCatalog.TRYING_AGAIN), style = MaterialTheme.typography.labelLarge)
                    } else {
                        Text(stringResource(R.string.retry_send_again), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            // Disabled while busy, so the message can't be deleted while its resend is still
            // running. The sheet closes only after deleteForMe returns.
            TextButton(
                onClick = { scope.launch { SignalMessaging.deleteForMe(context, entry); onClose() } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy,
            ) { Text(stringResource(R.string.retry_delete_for_me), color = colors.error, style = MaterialTheme.typography.labelLarge) }
            // Cancel stays enabled even while busy. Closing removes the sheet from composition and
            // cancels its scope, so a pending resend's busy reset and onClose never run.
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(52.dp))
                { Text(stringResource(R.string.action_cancel), color = colors.text, style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/**
 * "3 didn't arrive" above the composer, with one action under it — resend the
 * lot. Drawn only when more than one resendable message is in the thread:
 * one is the line's job.
 */
@Composable
fun NotSentPill(peerAccountId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = CherAmi.colors
    var busy by remember { mutableStateOf(false) }
    // Only records that can still be resent count toward the pill.
    val sendable = SignalMessaging.notSentIn(peerAccountId).filter(SignalMessaging::canSendAgain)
    val count = sendable.size
    // One resendable message is left to its own line. For example, three failed messages, one of
    // which can't be resent, give a count of 2 and the pill shows; a count of 1 or 0 draws
    // nothing.
    if (count < 2) return
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        contentAlignment = Alignment.Center) {
        // The whole surface is the click target, with Role.Button for accessibility. busy disables
        // it until sendAllAgain returns, so a second tap can't start another batch.
        Surface(
            modifier = Modifier.heightIn(min = 44.dp).clickable(enabled = !busy, role = Role.Button)
                { busy = true; scope.launch { SignalMessaging.sendAllAgain(context, peerAccountId); busy = false } },
            shape = RoundedCornerShape(24.dp), color = colors.raised,
        ) {
            // The 44dp minimum height is repeated on the inner row so the content is vertically
            // centered inside the surface's touch area.
            Row(Modifier.heightIn(min = 44.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.Error, null, Modifier.size(16.dp), colors.error)
                // count is passed twice: the first picks the plural form, and the second fills the
                // number into the text.
                Text(pluralStringResource(R.plurals.retry_pill, count, count), color = colors.text, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
