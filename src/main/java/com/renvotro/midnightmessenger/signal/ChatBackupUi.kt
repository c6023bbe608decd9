/*
 * Draws the chat backup controls: a row with create and restore buttons, then a dialog for each
 * flow. Both dialogs are opened and closed only through local booleans in ChatBackupRow, and their
 * buttons stay unavailable until the shared messaging state is ready. The create flow mints a key,
 * shows it as a code and asks for its last group to be typed back. It then hands the key, the
 * snapshot and its own state holders to a save or share action, and records the save time in
 * device preferences. The restore flow reads a picked file first, then turns the typed code into a
 * key and passes both to the restore step.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.keepAboveKeyboard
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * The chat backup row: a short description with buttons that open the
 * create and restore dialogs.
 */
@Composable
fun ChatBackupRow() {
    // Collected as Compose state, so a change in the messaging state recomposes the row and can
    // switch it between ready and not ready.
    val state by SignalMessaging.state.collectAsState()
    // Each flag mounts its dialog only while true; the dialogs report back only through the
    // onClose callbacks, which clear these flags.
    var mintOpen by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Device-only preferences holding the time of the last save, never a key.
    val lastSavePrefs = remember {
        // Private mode keeps the file readable only by this app; remember stops the handle from
        // being fetched again on every recomposition.
        context.getSharedPreferences(CHAT_BACKUP_UI_PREFS, Context.MODE_PRIVATE)
    }
    // Read once when the row enters the composition; a new save updates it
    // directly, since nothing redraws the screen when a preference changes.
    var lastSavedAt by remember {
        // A stored 0 is the default for a missing entry, so takeIf turns "never saved" into null,
        // which hides the status card below.
        mutableStateOf(
            lastSavePrefs.getLong(CHAT_BACKUP_LAST_SAVED, 0L).takeIf { it > 0L }
        )
    }
    // Set once a save completes while this row is shown.
    var saveConfirmed by remember { mutableStateOf(false) }
    // Readiness gates three things: the automatic backup section, the create button's enabled flag
    // and whether the restore button exists at all.
    val ready = state is SignalState.Ready

    if (ready) AutoBackupSection()

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.onb_backup_title))
            Text(
                stringResource(R.string.onb_backup_row_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
    // Once a save has been recorded, its outcome sits under the row.
    lastSavedAt?.let {
        BackupStatusCard(
            BackupRun.Saved(it, saveConfirmed),
            detail = stringResource(R.string.you_bk_file_note),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The create button is always drawn but greyed out until ready, while the restore button
        // below is left out entirely.
        TextButton(onClick = { mintOpen = true }, enabled = ready) {
            Text(stringResource(R.string.onb_backup_row_action))
        }
        if (ready) {
            TextButton(onClick = { restoring = true }) {
                Text(stringResource(R.string.onb_restore))
            }
        }
    }
    if (mintOpen) {
        // onSaved writes the time to preferences and also to the local state, because the
        // preference write alone would not redraw the card.
        CreateBackupFlow(
            onClose = { mintOpen = false },
            onSaved = {
                val now = System.currentTimeMillis()
                lastSavePrefs.edit().putLong(CHAT_BACKUP_LAST_SAVED, now).apply()
                lastSavedAt = now
                saveConfirmed = true
            },
        )
    }
    // Closing sets the flag back to false, which removes RestoreBackupFlow from the composition
    // and drops its in-memory file bytes with it.
    if (restoring) RestoreBackupFlow(onClose = { restoring = false })
}

/**
 * The create dialog as a set of named steps: intro, showing the code,
 * typing its last group back, then saving to a place the person picks.
 * Leaving the dialog discards the minted key.
 */
@Composable
fun CreateBackupFlow(onClose: () -> Unit, onSaved: () -> Unit = {}) {
    // The context is captured here because the save and share actions run in coroutines outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Minted when the dialog opens.
    val code = remember { ChatBackup.newKey() }
    // Both values are remembered, so recomposition never mints a second key; a new key would no
    // longer match the code already shown.
    val spoken = remember { ChatBackup.code(code) }
    // Leaving the dialog discards the minted key.
    DisposableEffect(Unit) { onDispose { code.fill(0) } }

    // Each piece of state is kept both as a holder and as a delegated var, so the composable reads
    // values directly while the action classes receive the holders and can write to them.
    val stepState = remember { mutableStateOf(CreateStep.Intro) }
    var step by stepState
    var typed by remember { mutableStateOf("") }
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    val eventsState = remember { mutableStateOf(0) }
    var events by eventsState
    val wasSharedState = remember { mutableStateOf(false) }
    var wasShared by wasSharedState
    // Taken once when the dialog opens; the same count feeds the intro plural and both actions, so
    // messages that arrive later do not change what is reported.
    val snapshot = remember { SignalMessaging.backupMessageCount() }

    // The system document picker lets the person choose where the file goes.
    val saveFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri == null) {
            // Typed text is kept, so the place choices reappear at once and the person can pick
            // again.
            step = CreateStep.Confirm // back to the confirm step
        } else {
            step = CreateStep.Saving
            // The step is set to Saving before the coroutine starts, which at once hides the
            // confirm controls and blocks dismissal.
            scope.launch {
                // The action is built with all its inputs and then invoked with the trailing (),
                // inside the dialog's coroutine scope.
                SaveBackupAction(
                    context, snapshot, onSaved, saveErrorState, stepState,
                    code, uri, eventsState, wasSharedState,
                )()
            }
        }
    }
    // Computed once, so the name keeps the date on which the dialog opened. Calendar.MONTH counts
    // from zero, hence the +1: a date in March gives 2 + 1 = 3.
    val fileName = remember {
        val cal = Calendar.getInstance()
        ChatBackup.fileName(
            cal[Calendar.YEAR],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.DAY_OF_MONTH],
        )
    }
    // Sharing skips the document picker and goes straight to Saving; it otherwise takes the same
    // inputs as the save path, with the file name in place of a picked URI.
    val onShare: () -> Unit = {
        step = CreateStep.Saving
        scope.launch {
            ShareBackupAction(
                context, snapshot, onSaved, saveErrorState, stepState,
                code, fileName, eventsState, wasSharedState,
            )()
        }
    }
    // A previous save error is cleared before any new attempt. usesSavePicker decides between
    // opening the document picker with the suggested file name and sharing directly.
    val pick: (BackupPlace) -> Unit = { place ->
        saveError = null
        if (place.usesSavePicker) saveFile.launch(fileName) else onShare()
    }

    // Dismissing by tapping outside or pressing back is ignored only while Saving; in every other
    // step it closes, and the DisposableEffect then zeroes the key.
    AppAlertDialog(
        onDismissRequest = { if (step != CreateStep.Saving) onClose() },
        title = {
            Text(
                stringResource(
                    when (step) {
                        // The title tracks the step, so every CreateStep value needs its own
                        // string here; the when is exhaustive and will not compile if a step is
                        // added without one.
                        CreateStep.Intro -> R.string.onb_backup_create_q
                        CreateStep.ShowCode -> R.string.onb_backup_your_code
                        CreateStep.Confirm -> R.string.onb_backup_check_code
                        CreateStep.Saving -> R.string.onb_saving
                        CreateStep.Done -> R.string.onb_backup_saved
                    },
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (step) {
                    CreateStep.Intro -> {
                        // Snapshot is passed twice: once to choose the plural form and once as the
                        // format argument.
                        Text(
                            pluralStringResource(
                                R.plurals.onb_backup_intro, snapshot, snapshot,
                            ),
                        )
                        // The same warning resource appears in the intro, in the code step and
                        // inside both completion texts.
                        Text(stringResource(HONEST_WARNING), fontWeight = FontWeight.SemiBold)
                    }
                    CreateStep.ShowCode -> {
                        Text(stringResource(R.string.onb_backup_write_down))
                        // The code, with spaces in place of hyphens.
                        Text(
                            spoken.replace("-", " "),
                            fontSize = AppType.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 28.sp,
                        )
                        Text(
                            stringResource(HONEST_WARNING),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.bodySmall,
                        )
                    }
                    CreateStep.Confirm -> {
                        // The person types the code's last group back before
                        // any place to save is offered.
                        Text(stringResource(R.string.onb_backup_type_last))
                        // Input is cut to 8 characters. The error outline appears only from 4
                        // characters on, so "AB1" shows no error, while "AB1X" shows one if it
                        // does not match.
                        OutlinedTextField(
                            value = typed,
                            onValueChange = { typed = it.take(8) },
                            modifier = Modifier.fillMaxWidth().keepAboveKeyboard(),
                            label = { Text(stringResource(R.string.onb_backup_code_label)) },
                            isError = typed.length >= 4 && !matches(typed, spoken),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                                imeAction = ImeAction.Done,
                            ),
                            singleLine = true,
                        )
                        // Only a failure that sends the flow back to Confirm can be seen here,
                        // because the Saving and Done steps do not draw this text.
                        saveError?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = AppType.bodySmall,
                            )
                        }
                        // Evaluated on every recomposition, so editing the text into a mismatch
                        // hides the choices again.
                        if (matches(typed, spoken)) {
                            // Offered only once the code has been typed back.
                            BackupPlaceChoices(enabled = true, onPick = pick)
                        }
                    }
                    // No buttons are drawn in this step, and dismissal is blocked, so the dialog
                    // cannot be left until the step changes.
                    CreateStep.Saving -> {
                        Text(stringResource(R.string.onb_backup_encrypting))
                    }
                    CreateStep.Done -> {
                        // wasShared chooses between the two completion texts; events sets the
                        // plural form in both.
                        Text(
                            if (wasShared) {
                                // The shared text gets its place description from BackupPlaces and
                                // the saved text gets the file name, each followed by the warning.
                                pluralStringResource(
                                    R.plurals.onb_backup_done_shared,
                                    events,
                                    events,
                                    BackupPlaces.sharedDoneText(context, fileName),
                                    stringResource(HONEST_WARNING),
                                )
                            } else {
                                pluralStringResource(
                                    R.plurals.onb_backup_done, events, events,
                                    fileName, stringResource(HONEST_WARNING),
                                )
                            },
                        )
                    }
                }
            }
        },
        confirmButton = {
            when (step) {
                // Moving forward changes only the step; the key and the code stay the same for the
                // whole dialog.
                CreateStep.Intro -> Button(onClick = { step = CreateStep.ShowCode }) {
                    Text(stringResource(R.string.onb_backup_got_secure))
                }
                CreateStep.ShowCode -> Button(onClick = { step = CreateStep.Confirm }) {
                    Text(stringResource(R.string.onb_backup_code_saved))
                }
                // Reached only once the file is written or handed over.
                CreateStep.Done -> Button(onClick = onClose) {
                    Text(stringResource(R.string.action_done))
                }
                // Confirm has no confirm button because picking a place starts the save; Saving
                // offers no action at all.
                CreateStep.Confirm, CreateStep.Saving -> Unit
            }
        },
        dismissButton = {
            when (step) {
                // Cancelling here closes the dialog before anything has been written.
                CreateStep.Intro, CreateStep.ShowCode -> TextButton(onClose) {
                    Text(stringResource(R.string.onb_backup_cancel))
                }
                // From the confirm step, go back to showing the code.
                CreateStep.Confirm -> TextButton(onClick = { step = CreateStep.ShowCode }) {
                    // Going back to ShowCode keeps the typed text, so returning to Confirm shows
                    // the earlier entry again.
                    Text(stringResource(R.string.onb_backup_wrong_show_again))
                }
                else -> Unit
            }
        },
        alwaysSecure = true,
    )
}

/** True when the typed text normalizes to the code's four-character last group. */
private fun matches(typed: String, spoken: String): Boolean {
    // Text that normalize rejects counts as no match rather than as an error.
    val norm = ChatBackup.normalize(typed) ?: return false
    // The length check comes first, so a normalized string of any other length fails before it is
    // compared with the last group.
    return norm.length == 4 && norm == ChatBackup.lastGroup(spoken)
}

/**
 * The list of places a backup can go, each with its title and detail
 * (see [BackupPlace]).
 */
@Composable
fun BackupPlaceChoices(
    enabled: Boolean,
    onPick: (BackupPlace) -> Unit,
) {
    // enabled applies to every place button at once; the labels above and below are always drawn.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.onb_backup_where),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.onb_backup_proton_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
        // The buttons follow the order of BackupPlace.shown, and each one passes its own place to
        // onPick.
        for (place in BackupPlace.shown) {
            // A minimum height of 48 dp keeps each button a usable touch target even when its
            // detail text is short.
            OutlinedButton(
                onClick = { onPick(place) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = enabled,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        stringResource(place.titleRes),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        stringResource(place.detailRes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                }
            }
        }
        // Drawn after the list, so this note always comes last, below every place button.
        Text(
            stringResource(R.string.onb_backup_not_automatic),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * Opens straight onto the system file picker, then shows the code
 * question. The chosen file is held in memory as bytes until the code
 * is entered.
 */
@Composable
fun RestoreBackupFlow(onClose: () -> Unit) {
    // As in the create flow, the context and scope are taken here so that coroutines launched from
    // callbacks can use them.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The file is held as a state holder so pickBackupFile and restoreBackup can set or clear it
    // from their coroutines.
    val fileState = remember { mutableStateOf<ByteArray?>(null) }
    var file by fileState
    var typed by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Null means no restore has finished; a number, including 0, switches the dialog to its result
    // view.
    val importedState = remember { mutableStateOf<Int?>(null) }
    var imported by importedState

    // A cancelled picker closes the flow only when no file is held yet; a chosen URI is read in a
    // coroutine rather than on the composition thread.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) {
            // The picker is launched once, from LaunchedEffect(Unit), so it is only reopened if
            // this flow leaves and re-enters the composition.
            if (file == null) onClose() // cancelled the picker: nothing chosen yet
        } else scope.launch { pickBackupFile(context, uri, errorState, fileState) }
    }
    // The picker opens as soon as the flow starts.
    LaunchedEffect(Unit) { pick.launch(arrayOf("*/*")) }
    // Nothing is drawn while the picker is open or the file is being read; the dialog appears once
    // there is either file bytes or an error.
    if (file == null && error == null) return

    // Dismissing is ignored while a restore is running.
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = {
            Text(
                stringResource(
                    if (imported != null) R.string.onb_backup_restored
                    else R.string.onb_backup_restore_title,
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The result view wins over everything else, then a read failure, and only
                // otherwise the code entry form.
                when {
                    imported != null -> Text(
                        if (imported != 0) {
                            pluralStringResource(
                                R.plurals.onb_backup_added, imported ?: 0, imported ?: 0,
                            )
                        } else {
                            stringResource(R.string.onb_backup_nothing_new)
                        },
                    )
                    // No file but an error means reading the file failed, so only the message and
                    // a Close button are shown.
                    file == null -> Text(
                        error ?: "",
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> {
                        Text(stringResource(R.string.onb_backup_enter_code))
                        // Input is capped at 80 characters and may wrap over several lines, unlike
                        // the single-group field in the create flow.
                        OutlinedTextField(
                            value = typed,
                            onValueChange = { typed = it.take(80) },
                            modifier = Modifier.fillMaxWidth().keepAboveKeyboard(),
                            label = { Text(stringResource(R.string.onb_backup_code_label)) },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                            ),
                            singleLine = false,
                            minLines = 2,
                        )
                        Text(
                            stringResource(R.string.onb_backup_groups_note),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.labelMedium,
                        )
                        error?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = AppType.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (imported != null || file == null) {
                Button(onClick = onClose) {
                    Text(
                        stringResource(
                            if (imported != null) R.string.action_done
                            else R.string.action_close,
                        ),
                    )
                }
            } else {
                // Blank text or a running restore disables the button, so a second restore cannot
                // start while one is running.
                val canOpen = !busy && typed.isNotBlank()
                Button(
                    onClick = {
                        val key = ChatBackup.keyFromCode(typed)
                        if (key == null) {
                            // An entry that cannot become a key stays on this step with a message,
                            // and no coroutine is started.
                            error = context.getString(R.string.onb_backup_not_code)
                            return@Button
                        }
                        busy = true
                        scope.launch {
                            // busy was set to true before launch, so the button and Cancel are
                            // already disabled when restoreBackup receives the state holders.
                            restoreBackup(
                                key, context, fileState, errorState, busyState, importedState,
                            )
                        }
                    },
                    enabled = canOpen,
                ) {
                    // The label follows busy, so it switches from restore to restoring while the
                    // coroutine runs.
                    Text(
                        stringResource(
                            if (busy) R.string.onb_restoring else R.string.onb_restore,
                        ),
                    )
                }
            }
        },
        dismissButton = {
            if (imported == null && file != null) {
                // Cancel appears only while a file is held and no result has come back, and it is
                // disabled while a restore is running.
                TextButton(onClick = onClose, enabled = !busy) {
                    Text(stringResource(R.string.onb_backup_cancel))
                }
            }
        },
        alwaysSecure = true,
    )
}

/** Preferences name for this file's device-only state: the time of the
 * last save, never a key. */
private const val CHAT_BACKUP_UI_PREFS = "chat_backup_ui_v1"

/**
 * Key under which the save time is stored, in milliseconds since the epoch, from
 * System.currentTimeMillis.
 */
private const val CHAT_BACKUP_LAST_SAVED = "lastSavedAt"

/** Largest backup file accepted: 64 MiB. */
private const val MAX_BACKUP_FILE = 64L * 1024 * 1024

/**
 * One resource id shared by the create steps and both completion texts, so changing it here
 * changes every place the warning appears.
 */
private val HONEST_WARNING = R.string.onb_backup_warning
