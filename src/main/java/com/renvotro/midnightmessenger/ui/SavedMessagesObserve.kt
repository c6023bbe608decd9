/*
 * Starts the repository's saved-messages flow for the current entries and routes each emission
 * through SavedMessagesRowsCollector. Any non-cancellation exception sets failed and ends loading
 * instead of propagating.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.SavedMessagesState
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository

import java.util.concurrent.CancellationException

suspend fun savedMessagesObserve(
    repository: UnifiedConversationRepository, state: State<SavedMessagesState>,
    rows: MutableState<List<SavedMessageItem>>, rowsEntries: MutableState<Map<SavedMessageRef, Long>>,
    loading: MutableState<Boolean>, failed: MutableState<Boolean>
) {
    // Entries are read once, when collection starts. Cancellation is rethrown so the coroutine
    // still stops rather than being reported as a load failure.
    try { repository.observeSavedMessages(state.value.entries).collect(SavedMessagesRowsCollector(rows, state, rowsEntries, loading)) }
    catch (cancellation: CancellationException) { throw cancellation }
    catch (e: Exception) { failed.value = true; loading.value = false }
}
