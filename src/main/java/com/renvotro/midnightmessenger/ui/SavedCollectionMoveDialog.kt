/*
 * Shows a dialog for moving a set of saved message references into one collection. It works from a
 * snapshot of repository state taken when the user reviewed, not from the live state. Counts, the
 * move and the confirm button all use that snapshot. The live state is compared to the snapshot by
 * reference, and if it has changed the user must review again before saving. The save runs in a
 * coroutine and maps each SavedEdit result to either onMoved or an error message.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.SavedCollection
import com.renvotro.midnightmessenger.data.SavedDetails
import com.renvotro.midnightmessenger.data.SavedEdit
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.SavedMessagesRepository
import kotlinx.coroutines.launch

@Composable
fun SavedCollectionMoveDialog(
    references: Set<SavedMessageRef>,
    initialDestination: SavedCollection,
    repository: SavedMessagesRepository,
    onClose: () -> Unit,
    onMoved: () -> Unit
) {
    // Referential equality makes "reviewed = state" count as a change whenever the object differs,
    // even if it compares equal. The initial value is read once, when the dialog first composes.
    var reviewed by remember { mutableStateOf(repository.state.value, referentialEqualityPolicy()) }
    var selected by remember { mutableStateOf(references.toSet()) }
    var destination by remember { mutableStateOf(initialDestination) }
    val state by repository.state.collectAsStateWithLifecycle()
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Only selected refs present in the snapshot are counted, and a ref with no details falls into
    // the collection of a default SavedDetails. For example, two refs in collection A and one in B
    // give {A=2, B=1}.
    val counts = remember(reviewed, selected) {
        selected
            .asSequence()
            .filter(reviewed.entries::containsKey)
            .groupingBy { (reviewed.details[it] ?: SavedDetails()).collection }
            .eachCount()
    }
    // With {A=2, B=1} and destination A, destinationCount is 2, activeSelected is 3 and
    // movingCount is 1, so refs already in the destination are not counted as moved.
    val destinationCount = counts[destination] ?: 0
    val activeSelected = counts.values.sum()
    val movingCount = activeSelected - destinationCount
    // This uses the live state, so it counts refs removed since the snapshot was taken.
    val missingCount = selected.count { it !in state.entries }
    // This stays false once the repository holds a different state object than the snapshot, until
    // the review button copies it over.
    val current = state === reviewed && state.ready && !state.failed
    // These strings are resolved during composition because stringResource cannot be called from
    // inside the coroutine below.
    val conflictMessage = stringResource(R.string.you_saved_conflict)
    val missingMessage = stringResource(R.string.you_saved_missing_error)
    val failedMessage = stringResource(R.string.you_saved_failed)
    AppAlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        title = { Text(stringResource(R.string.you_saved_move_to)) },
        dismissButton = { TextButton(onClick = onClose, enabled = !saving) { Text(stringResource(android.R.string.cancel)) } },
        confirmButton = {
            MidnightButton(
                enabled = !saving && current && missingCount == 0 && movingCount > 0 && selected.size <= 500,
                onClick = {
                    saving = true
                    saveError = null
                    val pending = repository.moveBatch(selected, destination, reviewed)
                    scope.launch {
                        try {
                            // pending was created before launch with the reviewed snapshot, so the
                            // batch reflects exactly what the user saw.
                            when (pending.await()) {
                                SavedEdit.UPDATED -> onMoved()
                                SavedEdit.CONFLICT -> saveError = conflictMessage
                                SavedEdit.MISSING -> saveError = missingMessage
                                SavedEdit.FAILED -> saveError = failedMessage
                            }
                        } finally {
                            // saving is reset in finally, so the buttons re-enable even if await
                            // throws or the scope is cancelled.
                            saving = false
                        }
                    }
                }
            ) { Text(if (saving) stringResource(R.string.you_saving) else stringResource(R.string.you_saved_move_n, movingCount)) }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This shows the full selection size, including refs that are missing or absent
                // from the snapshot.
                Text(pluralStringResource(R.plurals.you_saved_selected, selected.size, selected.size))
                Text(stringResource(R.string.you_saved_reviewed), style = MaterialTheme.typography.titleSmall)
                // Collections with no selected refs have no key in counts and are skipped.
                SavedCollection.entries.forEach { collection ->
                    val count = counts[collection] ?: return@forEach
                    Text("${collection.label} · $count")
                }
                Text(stringResource(R.string.you_saved_move_to), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is drawn for every collection; choosing one only changes destination
                    // and the derived counts, not the snapshot.
                    SavedCollection.entries.forEach { collection ->
                        FilterChip(selected = destination == collection, onClick = { destination = collection }, label = { Text(collection.label) }, enabled = !saving)
                    }
                }
                Text(stringResource(R.string.you_saved_will_move, movingCount, destinationCount, destination.label), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.you_saved_kept), style = MaterialTheme.typography.bodySmall)
                // The warning and the review button appear when the snapshot is stale or any
                // selected ref has disappeared.
                if (!current || missingCount > 0) {
                    Text(stringResource(R.string.you_saved_changed), color = MaterialTheme.colorScheme.error)
                    if (missingCount > 0) {
                        Text(pluralStringResource(R.plurals.you_saved_missing, missingCount, missingCount))
                    }
                    // Reviewing drops vanished refs from the selection, adopts the live state as
                    // the new snapshot and clears the old error, which can re-enable confirm.
                    TextButton(
                        onClick = {
                            selected = selected.intersect(state.entries.keys)
                            reviewed = state
                            saveError = null
                        },
                        enabled = !saving && state.ready && !state.failed
                    ) { Text(stringResource(if (missingCount > 0) R.string.you_saved_review_remaining else R.string.you_saved_review_current)) }
                }
                // This can happen after a review removes every selected ref.
                if (selected.isEmpty()) Text(stringResource(R.string.you_saved_none_left))
                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}
