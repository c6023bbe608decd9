/*
 * Draws one selectable conversation row in the archive batch list, reading and replacing a shared
 * set of selected ids. The list calls it with an index into items. The row shows a checkbox, the
 * name, an address when one is present and a transport label. Tapping anywhere on the row while
 * not busy passes rows, the current set and the id to ArchiveReviewSelection.toggle, then stores
 * the returned set.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.model.Conversation

class ArchiveBatchItem(
    private val items: List<Conversation>,
    private val busy: Boolean,
    private val included: MutableState<Set<String>>,
    private val rows: List<Conversation>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        val checked = conversation.id in included.value
        // Keyed on included, rows and conversation, so the callback is rebuilt when any of them
        // changes; it reads included.value only when called, so the set's current value need not
        // be a key.
        val toggle = remember(included, rows, conversation) { { _: Boolean ->
            included.value = ArchiveReviewSelection.toggle(rows, included.value, conversation.id)
        } }
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(checked, !busy, Role.Checkbox, onValueChange = toggle)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null so the Row's toggleable is the only click target and the
            // checkbox just displays the checked state.
            Checkbox(checked = checked, onCheckedChange = null, enabled = !busy)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(conversation.displayName, style = MaterialTheme.typography.titleSmall)
                if (conversation.address.isNotBlank()) {
                    Text(conversation.address, style = MaterialTheme.typography.bodySmall)
                }
                // first throws NoSuchElementException when no entry's channel equals
                // conversation.security.
                Text(
                    InboxTransport.entries.first { it.channel == conversation.security }.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
