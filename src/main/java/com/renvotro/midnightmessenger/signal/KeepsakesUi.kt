/*
 * Shows the kept-message collection held in KeepsakeStore as a settings row that opens a dialog.
 * The row asks the store to load once, then observes KeepsakeStore.book to show a count. Tapping
 * the row opens a dialog that lists each keepsake with its text, a sender line and a date, plus
 * Copy and Remove actions. Both composables collect the same book state, so a removal made in the
 * dialog also changes the row's count. keepRefusal turns a Keepsakes.Check into the string
 * resource that explains why a message can't be kept.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The string resource explaining why a message can't be kept.
 */
internal fun keepRefusal(check: Keepsakes.Check): Int = when (check) {
    // Three checks have their own message, and every other Check value falls through to
    // keep_no_text.
    Keepsakes.Check.DISAPPEARING -> R.string.keep_no_disappearing
    Keepsakes.Check.VIEW_ONCE -> R.string.keep_no_view_once
    Keepsakes.Check.SEALED -> R.string.keep_no_sealed
    else -> R.string.keep_no_text
}

/**
 * The settings row for the book of kept messages. A tap opens the book.
 */
@Composable
fun KeepsakesRow() {
    val context = LocalContext.current
    // Keying on Unit runs load only when the row enters composition, not on each recomposition.
    // After that, the row shows only what KeepsakeStore.book emits.
    LaunchedEffect(Unit) { KeepsakeStore.load(context) }
    val keepsakes by KeepsakeStore.book.collectAsState()
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var showing by rememberSaveable { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button) { showing = true }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🕊️", fontSize = AppType.titleLarge)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.keep_title),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // An empty book shows keep_row_empty. Otherwise size picks the plural form and is also
            // passed as the format argument, so 3 keepsakes render through the "other" form with 3
            // filled in.
            Text(
                if (keepsakes.isEmpty()) stringResource(R.string.keep_row_empty)
                else pluralStringResource(R.plurals.keep_row_count, keepsakes.size, keepsakes.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // The dialog exists only while showing is true. Its onClose clears the flag for both Done and
    // outside dismissal.
    if (showing) KeepsakesDialog { showing = false }
}

@Composable
fun KeepsakesDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keepsakes by KeepsakeStore.book.collectAsState()
    // A medium date-only format in the default locale is built on each composition, so sentAt is
    // shown without a time.
    val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)

    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
        title = { Text(stringResource(R.string.keep_title)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                Text(
                    stringResource(R.string.keep_about),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
                // The empty notice appears only when the list is empty, and the loop below then
                // draws nothing.
                if (keepsakes.isEmpty()) {
                    Text(
                        stringResource(R.string.keep_empty),
                        Modifier.padding(top = 12.dp),
                    )
                }
                keepsakes.forEach { keepsake ->
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(keepsake.text, color = MaterialTheme.colorScheme.onSurface)
                    // A from value of "me" marks the local user. Otherwise the author is shown,
                    // falling back to chatName when the author is blank.
                    val who = if (keepsake.from == "me") {
                        stringResource(R.string.keep_from_me)
                    } else keepsake.author.ifBlank { keepsake.chatName }
                    // Only chat keys starting with "g:" that also have a non-blank name get the
                    // chat name appended, giving a line like "author · Book club · date".
                    val group = if (keepsake.chat.startsWith("g:") && keepsake.chatName.isNotBlank()) {
                        " · ${keepsake.chatName}"
                    } else ""
                    Text(
                        "$who$group · ${formatter.format(Date(keepsake.sentAt))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        // A null clipboard service makes the safe call skip copying silently. The
                        // clip's label is the keep_title string.
                        TextButton(onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    ClipData.newPlainText(
                                        context.getString(R.string.keep_title), keepsake.text,
                                    ),
                                )
                        }) { Text("Copy") }
                        // Removal runs in the dialog's composition scope, so it is cancelled if
                        // the dialog leaves composition first. The entry disappears when the book
                        // flow emits the updated list.
                        TextButton(onClick = {
                            scope.launch { KeepsakeStore.remove(context, keepsake.key) }
                        }) { Text("Remove") }
                    }
                }
            }
        },
    )
}
