/*
 * Renders one tile of a lazy media grid: the entry at the given index becomes a clickable surface
 * showing its part kind label, and a click writes that entry's reference into selection state
 * shared with the caller.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renvotro.midnightmessenger.carrier.MmsMediaReference

/**
 * The same instance is invoked once per grid index, reading from the shared entry list.
 */
internal class ConversationMediaItem(
    private val items: List<MessageMediaEntry>,
    private val selected: MutableState<MmsMediaReference?>
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        // The click lambda below is remembered per reference, so it is rebuilt only when this
        // tile's reference changes.
        val reference = entry.reference
        // Clicking a tile marks its media reference as the selected one
        val onOpen = remember(reference) { { selected.value = reference } }
        // The click label is "Open " followed by the same kind label the tile displays.
        Surface(
            modifier = Modifier.clickable(
                onClickLabel = "Open " + reference.part.kind.label,
                onClick = onOpen
            ),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(text = reference.part.kind.label)
            }
        }
    }
}
