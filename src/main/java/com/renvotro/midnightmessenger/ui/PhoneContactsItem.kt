/*
 * Draws one tappable row of a lazy phone contact list: photo, name and trailing chevron. Tapping
 * writes the row's contact into the shared selected state, which the caller observes. A shared
 * refresh counter is forwarded to the photo so that rows can be redrawn on demand.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.contacts.PhoneContact

@Composable
internal fun LazyItemScope.PhoneContactsItem(
    items: List<PhoneContact>,
    selected: MutableState<PhoneContact?>,
    refresh: MutableIntState,
    index: Int,
) {
    // index must be within items, or this throws.
    val contact = items[index]
    // The click lambda is reused across recompositions while the row shows the same contact, and
    // rebuilt when the index points to a different one.
    val onClick = remember(contact) { { selected.value = contact } }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reading refresh.intValue here makes this row recompose whenever the counter changes.
        ContactPhoto(contact, refresh.intValue)
        Text(
            contact.name,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // No content description is set, so accessibility services skip the chevron; the row's
        // click covers the action.
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
