package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.PasskeyMigration
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

// Host-side passkey-migration glue: the login-page card, the prompt dialog, the prefs
// bookkeeping, and the old-domain label for a passkey.

/**
 * Runs the shared passkey-creation flow and maps [SignalMessaging.PasskeyResult] to the note the
 * user sees; null means there is nothing to show (done or cancelled).
 */
suspend fun addCarrierPasskey(context: Context): String? =
    when (val result = SignalMessaging.createPasskeyWithBackup(context)) {
        // A cancelled creation is treated like success: there is no note, and the caller's dialog
        // closes.
        SignalMessaging.PasskeyResult.Done, SignalMessaging.PasskeyResult.Cancelled -> null
        SignalMessaging.PasskeyResult.DoneWithoutBackup ->
            context.getString(R.string.login_passkey_no_prf_note)
        is SignalMessaging.PasskeyResult.Failed -> result.message
    }

/**
 * While a new passkey is still needed, the card explains the migration and carries the "add new
 * passkey" action; otherwise it says the new passkeys are in place and offers a removal action per
 * old passkey. Nothing is shown when neither applies.
 */
@Composable
fun PasskeyMigrationCard(
    passkeys: List<SignInApi.Passkey>,
    busy: Boolean,
    onAdd: () -> Unit,
    onRemove: (id: String) -> Unit,
) {
    val needsNew = PasskeyMigration.needsNewPasskey(passkeys)
    val removable = PasskeyMigration.removable(passkeys)
    if (!needsNew && removable.isEmpty()) return
    // Gentle stage stays a quiet note; later stages raise the card's weight, not its content.
    val color = if (PasskeyMigration.stage(System.currentTimeMillis()) == PasskeyMigration.Stage.GENTLE) {
        MaterialTheme.colorScheme.secondaryContainer
    } else if (needsNew) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.secondaryContainer
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = color),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (needsNew) {
                Text(
                    text = stringResource(R.string.login_passkey_migrate_title),
                    fontSize = AppType.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = stringResource(migrationBody(System.currentTimeMillis())),
                    fontSize = AppType.bodyMedium,
                )
                // Without passkey support the card still explains the migration but offers no add
                // action.
                if (Passkeys.supported) {
                    Button(
                        onClick = onAdd,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.login_passkey_migrate_add))
                    }
                }
            } else {
                Text(
                    text = stringResource(R.string.login_passkey_migrate_done),
                    fontSize = AppType.bodyMedium,
                )
                removable.forEach { old ->
                    OutlinedButton(
                        onClick = { onRemove(old.id) },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        // An empty nickname gives a bare "remove old" label. Otherwise the
                        // nickname follows a " · " separator, e.g. "… · Laptop".
                        val nick = old.nickname.ifEmpty { null }
                        Text(stringResource(R.string.login_passkey_migrate_remove_old) + (nick?.let { " \u00b7 $it" } ?: ""))
                    }
                }
            }
        }
    }
}

/**
 * Label for a passkey whose reported creation domain is the old RP id; null for every other
 * passkey, including ones that did not report a domain.
 */
@Composable
fun passkeyDomainNote(passkey: SignInApi.Passkey): String? =
    if (passkey.rpIdReported && passkey.rpId == "rp-legacy.example") {
        stringResource(R.string.login_passkey_migrate_old_label)
    } else {
        null
    }

/**
 * The prompt dialog asking the user to add a new passkey. Each migration stage is shown at most
 * once; it only opens when passkeys are supported, the current stage has not been acknowledged,
 * and the account's sign-in methods say a prompt is due.
 */
@Composable
fun PasskeyMigrationPrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val show = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val outcome = remember { mutableStateOf<String?>(null) }
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    // Stages already acknowledged; unknown names are skipped.
    fun shown(): Set<PasskeyMigration.Stage> =
        (prefs.getStringSet(SHOWN, emptySet()) ?: emptySet()).mapNotNull { name ->
            PasskeyMigration.Stage.values().firstOrNull { it.name == name }
        }.toSet()

    fun markShown() {
        val stage = PasskeyMigration.stage(System.currentTimeMillis())
        // The stage is recomputed when the user acknowledges, not taken from when the dialog
        // opened. The new set is the stored names re-read plus that stage name, so earlier stages
        // stay recorded.
        prefs.edit().putStringSet(SHOWN, shown().map { it.name }.toSet() + stage.name).apply()
    }

    LaunchedEffect(Unit) {
        if (!Passkeys.supported) return@LaunchedEffect
        // This cheap check comes before the sign-in-methods fetch, so an acknowledged stage never
        // costs a network round trip.
        if (PasskeyMigration.stage(System.currentTimeMillis()) in shown()) return@LaunchedEffect
        // If the methods lookup returns null, no dialog opens. LaunchedEffect(Unit) runs once per
        // entry into composition, so there is no retry until the prompt leaves and re-enters
        // composition.
        val methods = SignalMessaging.signInMethods(context) ?: return@LaunchedEffect
        if (PasskeyMigration.shouldPrompt(methods.passkeys, System.currentTimeMillis(), shown())) {
            show.value = true
        }
    }
    if (!show.value) return

    AppAlertDialog(
        onDismissRequest = {
            if (!busy.value) {
                markShown()
                show.value = false
            }
        },
        icon = {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        },
        title = { Text(stringResource(R.string.dialog_passkey_migrate_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(migrationBody(System.currentTimeMillis())))
                outcome.value?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    scope.launch {
                        val result = addCarrierPasskey(context)
                        busy.value = false
                        // The stage is marked even when a note is shown, so a failed or
                        // backup-less attempt still counts as the prompt for this stage.
                        markShown()
                        // Done and Cancelled close the dialog. A failure message or the no-backup
                        // note keeps it open with the text shown under the body.
                        if (result == null) {
                            show.value = false
                        } else {
                            outcome.value = result
                        }
                    }
                },
            ) { Text(stringResource(R.string.dialog_passkey_migrate_add)) }
        },
        dismissButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    markShown()
                    show.value = false
                },
            ) { Text(stringResource(R.string.action_later)) }
        },
    )
}

/**
 * These names identify the stored acknowledgments. Changing either makes every stage look
 * unacknowledged again.
 */
private const val PREFS = "passkey_migration_v1"
private const val SHOWN = "shown_stages"

/**
 * The when is exhaustive over Stage, so adding a stage requires choosing a body string here.
 */
@StringRes
private fun migrationBody(nowMs: Long): Int = when (PasskeyMigration.stage(nowMs)) {
    PasskeyMigration.Stage.GENTLE -> R.string.login_passkey_migrate_body
    PasskeyMigration.Stage.PROMINENT -> R.string.login_passkey_migrate_body_soon
    PasskeyMigration.Stage.ENDED -> R.string.login_passkey_migrate_body_ended
}
