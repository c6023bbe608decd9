package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.contacts.BookContact

/**
 * Row for one eligible contact in the invite picker.
 *
 * @param scope the item scope of the enclosing lazy list
 * @param index entry to render, relative to [items]
 */
internal class InviteFlowItemContent(
    private val items: List<BookContact>,
    private val chosen: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; the caller's item count must match this list.
        val c = items[index]
        // Selection is keyed by lookup, not by position, so it survives list reordering; contacts
        // sharing a lookup toggle together.
        val on = c.lookup in chosen.value
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    // At most 20 contacts can be picked; chosen ones stay clickable to be removed.
                    enabled = on || chosen.value.size < 20,
                    onClick = remember(on, c) {
                        {
                            // Set arithmetic makes the toggle idempotent: adding a key already
                            // present or removing one that is absent leaves the selection
                            // unchanged.
                            chosen.value = if (on) chosen.value - c.lookup else chosen.value + c.lookup
                        }
                    }
                )
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read-only: the Row click owns the toggle.
            Checkbox(
                checked = on,
                onCheckedChange = null,
                modifier = Modifier.semantics { toggleableState = ToggleableState(on) },
            )
            PersonAvatar(c.name, c.lookup, c.photoJpeg, sizeDp = 36)
            // Weight gives the name all leftover width; one ellipsized line keeps every row the
            // same height.
            Text(c.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
