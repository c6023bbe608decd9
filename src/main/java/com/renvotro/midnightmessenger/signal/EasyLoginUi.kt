package com.renvotro.midnightmessenger.signal

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.SettingRow
import kotlinx.coroutines.launch

private val Labels = ComposableSingletonsEasyLoginUiKt

/**
 * The account-setup step that picks an easy way back in: a passkey (with the account backup under
 * it when the phone can) or a password, offered to the password manager.
 */
@Composable
fun SignInMethodStep(onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Card(
            Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
                busy.value = true
                error.value = null
                scope.launch { signInMethodStepCreatePasskey(context, onDone, note, error, busy) }
            },
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, content = Labels.`lambda$260421761`)
        }
        val typed = password
        if (typed == null) {
            TextButton(enabled = !busy.value, onClick = { password = "" }, content = Labels.`lambda$444033513`)
        } else {
            OutlinedTextField(
                typed, { password = it.take(128) }, label = Labels.`lambda$-1293430431`, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    enabled = !busy.value && typed.length >= 8,
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { signInMethodStepSavePassword(context, typed, onDone, busy, error) }
                    },
                    content = Labels.`lambda$1154630389`,
                )
                TextButton(onClick = { password = null }, content = Labels.`lambda$913202502`)
                TextButton(enabled = !busy.value, onClick = { password = null }, content = Labels.`lambda$-399876247`)
            }
        }
        note.value?.let { Text(it, fontSize = AppType.bodySmall) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
    }
}

/** The You page's "Ways to log in" row; it opens [LoginMethodsScreen] in place. */
@Composable
fun LoginMethodsRow() {
    var open by remember { mutableStateOf(false) }
    SettingRow(Icons.Default.Key, stringResource(R.string.login_methods_title), null, onClick = { open = true })
    if (open) {
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { open = false },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) {
            androidx.compose.material3.Surface(Modifier.fillMaxSize()) { LoginMethodsScreen(onBack = { open = false }) }
        }
    }
}

/**
 * Ways to log in: the passkeys on the account (remove one, add one), the password (set or
 * remove) and the authenticator app (set up with its code, or turn off).
 */
@Composable
fun LoginMethodsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    var methods by remember { mutableStateOf<SignInApi.SignInMethods?>(null) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    var settingPassword by remember { mutableStateOf(false) }
    var settingTotp by remember { mutableStateOf(false) }
    LaunchedEffect(reload.intValue) { methods = SignalMessaging.signInMethods(context) }
    fun act(work: suspend () -> String?) {
        busy = true
        scope.launch {
            note = work()
            busy = false
            reload.intValue++
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Labels.`lambda$1647112694`)
            Text(stringResource(R.string.login_methods_title), style = MaterialTheme.typography.titleLarge)
        }
        val m = methods ?: return@Column
        // Moving to a passkey on the current relying party, while an old one remains.
        PasskeyMigrationCard(m.passkeys, busy, onAdd = { act { addCarrierPasskey(context) } }, onRemove = { id -> act { SignalMessaging.removePasskey(context, id) } })
        m.passkeys.forEach { passkey ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(passkey.nickname, Modifier.weight(1f))
                TextButton(enabled = !busy, onClick = { act { removePasskeyOfItem(context, passkey) } }, content = Labels.`lambda$505786275`)
            }
        }
        OutlinedButton(enabled = !busy, onClick = { act { addCarrierPasskey(context) } }, content = Labels.`lambda$-510552847`)
        if (m.passwordSet) {
            TextButton(enabled = !busy, onClick = { act { removePassword(context) } }, content = Labels.`lambda$1319475303`)
        } else {
            OutlinedButton(enabled = !busy, onClick = { settingPassword = true }, content = Labels.`lambda$444033513`)
        }
        if (m.totpEnabled) {
            TextButton(enabled = !busy, onClick = { act { totpRemove(context) } }, content = Labels.`lambda$-795541123`)
        } else {
            OutlinedButton(enabled = !busy, onClick = { settingTotp = true }, content = Labels.`lambda$141616134`)
        }
        note?.let { Text(it, fontSize = AppType.bodySmall) }
        TextButton(onClick = onBack, content = Labels.`lambda$1658043681`)
    }
    if (settingPassword) {
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { settingPassword = false },
            title = Labels.`lambda$-1293430431`,
            text = {
                OutlinedTextField(
                    password, { password = it.take(128) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = password.length >= 8,
                    onClick = { settingPassword = false; act { savePassword(context, password) } },
                    content = Labels.`lambda$1154630389`,
                )
            },
            dismissButton = { TextButton(onClick = { settingPassword = false }, content = Labels.`lambda$913202502`) },
        )
    }
    if (settingTotp) TotpSetupDialog(onClose = { settingTotp = false; reload.intValue++ })
}

/** Setting up the authenticator app: its secret (shown on request, or opened in the app), then a code to confirm. */
@Composable
private fun TotpSetupDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val totp = remember { mutableStateOf<SignInApi.TotpSetup?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    var showSecret by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadTotpSetup(context, totp, message, busy) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.login_methods_totp_setup)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val setup = totp.value
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
                if (setup != null && !done.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(setup.uri))) }
                        }, content = Labels.`lambda$517132574`)
                        TextButton(onClick = { showSecret = true }, content = Labels.`lambda$-1069865841`)
                    }
                    if (showSecret) Text(setup.secret.chunked(4).joinToString(" "), style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        code.value, { code.value = it.filter(Char::isDigit).take(8) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                }
                if (done.value) Text(stringResource(R.string.login_totp_turn_on) + " ✓")
            }
        },
        confirmButton = {
            if (done.value) {
                TextButton(onClick = onClose, content = Labels.`lambda$978210932`)
            } else {
                TextButton(
                    enabled = !busy.value && totp.value != null && code.value.length >= 6,
                    onClick = {
                        busy.value = true
                        problem.value = ""
                        scope.launch { confirmTotp(context, code, done, problem, busy) }
                    },
                    content = Labels.`lambda$-1712895107`,
                )
            }
        },
        dismissButton = { if (!done.value) TextButton(onClick = onClose, content = Labels.`lambda$1382183690`) },
    )
}
