/*
 * Shows what the account has confirmed and lets the user confirm more. The screen loads sign-in
 * methods from SignalMessaging in an effect keyed on a reload counter, then shows email and
 * passkey cards from the result, followed by badges and the age check. Check again, a finished
 * email confirmation and passkeySetup, which receives the counter, can each trigger a new load.
 * EmailVerifyDialog runs two steps, first sending a code and then confirming it, with busy and
 * error states that lock its buttons during each request. emailVerifyDialogSend is the sending
 * step: it needs a signed-in account, then calls startEmail and reveals the code field on success.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Labels = ComposableSingletonsVerificationCenterUiKt

/**
 * Confirmations: what this account has proven about itself — a confirmed email (sent a code,
 * typed back), a passkey on this phone, and the age check ([GetVerifiedScreen]), already open when
 * [openAge] (Get verified, or the return from the check). "How it works" ([onExplain]) explains
 * the passport check; "Check again" asks the relay afresh.
 */
@Composable
fun VerificationCenterScreen(onBack: () -> Unit, onExplain: () -> Unit, openAge: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each increment reruns the loading effect below.
    val reload = remember { mutableIntStateOf(0) }
    // Methods stay null until the first load finishes, and the email and passkey cards are hidden
    // until then.
    var methods by remember { mutableStateOf<SignInApi.SignInMethods?>(null) }
    var loading by remember { mutableStateOf(true) }
    var emailOpen by remember { mutableStateOf(false) }
    // Only the first composition reads openAge, so a later change in openAge does not reopen the
    // age dialog.
    var ageOpen by remember { mutableStateOf(openAge) }
    val passkeyNote = remember { mutableStateOf("") }
    val passkeyBusy = remember { mutableStateOf(false) }
    // Methods keep their old value until the new result arrives, so the cards stay visible during
    // a reload. A null result hides them.
    LaunchedEffect(reload.intValue) {
        loading = true
        methods = SignalMessaging.signInMethods(context)
        loading = false
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Labels.backIconLambda)
            Text(stringResource(R.string.ver_c_title), style = MaterialTheme.typography.titleLarge)
        }
        Text(stringResource(R.string.ver_c_row_detail), fontSize = AppType.bodySmall)
        val m = methods
        // The email card appears only when the relay reports email as available.
        if (m != null && m.emailAvailable) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Labels.emailTitleLambda()
                        val hint = AccountSetupStore.emailHint(context)
                        // The stored address hint shows only once the email is verified; until
                        // then the card shows Verify instead of the badge.
                        if (m.emailVerified && hint != null) Text(hint, fontSize = AppType.bodySmall)
                    }
                    if (m.emailVerified) VerifiedBadge(true)
                    else OutlinedButton(onClick = { emailOpen = true }, content = Labels.verifyLambda)
                }
            }
        }
        if (m != null) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.login_passkey_create), Modifier.weight(1f))
                        // The badge shows once at least one passkey exists, but the add button
                        // stays, so another passkey can be added.
                        if (m.passkeys.isNotEmpty()) VerifiedBadge(true)
                    }
                    Text(stringResource(R.string.login_passkey_detail), fontSize = AppType.bodySmall)
                    // Busy and the old note are reset before the launch. passkeySetup gets the
                    // note, the reload counter and the busy flag.
                    OutlinedButton(
                        enabled = !passkeyBusy.value,
                        onClick = {
                            passkeyBusy.value = true
                            passkeyNote.value = ""
                            scope.launch { passkeySetup(context, passkeyNote, reload, passkeyBusy) }
                        },
                    ) { Text(stringResource(R.string.login_methods_add_passkey)) }
                    if (passkeyNote.value.isNotEmpty()) Text(passkeyNote.value, fontSize = AppType.bodySmall)
                }
            }
        }
        // Your badges and the verified facts behind them, each with who may see it.
        var tier by remember { mutableStateOf<Int?>(null) }
        // The tier is fetched once. It stays null without a username, so rememberMyBadges first
        // runs with null.
        LaunchedEffect(Unit) { tier = SignalMessaging.myUsername()?.let { SignalMessaging.tierOf(it) } }
        val (badges, facts) = rememberMyBadges(tier)
        VerificationBadgesSection(badges, facts)
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.prof_get_verified), Modifier.weight(1f))
                OutlinedButton(onClick = { ageOpen = true }, content = Labels.ageLinkLambda)
            }
            TextButton(onClick = onExplain, modifier = Modifier.padding(start = 8.dp), content = Labels.howButtonLambda)
        }
        // Disabled while a load is running, so a reload is not triggered in the middle of one.
        TextButton(enabled = !loading, onClick = { reload.intValue += 1 }, content = Labels.checkAgainLambda)
    }
    // Only a confirmed email, true from the dialog, triggers a reload so the card switches to its
    // badge.
    if (emailOpen) EmailVerifyDialog(onClose = { done -> emailOpen = false; if (done) reload.intValue += 1 })
    if (ageOpen) {
        // The age check fills the screen, and both dismissing and its back action close it.
        Dialog(onDismissRequest = { ageOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) { GetVerifiedScreen(onBack = { ageOpen = false }) }
        }
    }
}

/** Confirm an email address: send a code to it, then type the code back. [onClose] gets true once confirmed. */
@Composable
fun EmailVerifyDialog(onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The address starts from the stored hint, or empty when there is none.
    val email = remember { mutableStateOf(AccountSetupStore.emailHint(context) ?: "") }
    val sent = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose(false) },
        title = Labels.emailTitleLambda,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The address is capped at 254 characters and locked once a code is sent.
                OutlinedTextField(
                    email.value, { email.value = it.take(254) }, label = Labels.emailLabelLambda,
                    singleLine = true, enabled = !sent.value, modifier = Modifier.fillMaxWidth(),
                )
                if (sent.value) {
                    // Only letters and digits are kept, up to 12, so "ab-12 3" becomes "ab123".
                    OutlinedTextField(
                        code.value, { code.value = it.filter(Char::isLetterOrDigit).take(12) },
                        label = { Text(stringResource(R.string.email_verify_code_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
        confirmButton = {
            if (!sent.value) {
                // Send needs an "@" in the address and no request running.
                TextButton(
                    enabled = !busy.value && email.value.contains('@'),
                    onClick = EmailVerifySendAction(scope, busy, error, context, email, sent, code),
                    content = Labels.sendCodeLambda,
                )
            } else {
                // Busy and the old error are reset before emailVerifyConfirm runs, which receives
                // onClose.
                TextButton(
                    enabled = !busy.value && code.value.isNotBlank(),
                    onClick = {
                        busy.value = true
                        error.value = ""
                        scope.launch { emailVerifyConfirm(context, busy, error, email, code, onClose) }
                    },
                    content = Labels.confirmLambda,
                )
            }
        },
        dismissButton = { TextButton(onClick = { onClose(false) }, enabled = !busy.value, content = Labels.cancelButtonLambda) },
    )
}

/** Asks the relay to email a code to [email]; once sent, the dialog asks for the code. */
internal fun emailVerifyDialogSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // With no signed-in account, the note is set and the function returns before busy is set, so
    // Send stays enabled.
    val account = SignalMessaging.account ?: run { error.value = context.getString(R.string.notif_err_not_signed_in); return }
    busy.value = true
    error.value = ""
    scope.launch {
        // Only the first part of the pair is used, as a problem message that is null on success.
        val (problem, _) = startEmail(account, email.value)
        // Busy is cleared on either outcome, so the buttons come back.
        busy.value = false
        if (problem != null) {
            error.value = problem
        } else {
            // On success the old code is cleared and the code field shows, which also locks the
            // address field.
            code.value = ""
            sent.value = true
        }
    }
}
